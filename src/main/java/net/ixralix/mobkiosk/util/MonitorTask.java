/*
 * Sends a monitoring GET to the URL given as the first execute argument and acts on the JSON
 * reply. doInBackground returns the response body, a "Fail (code)" text or a fixed error text.
 * onPostExecute then reads ResCode, Description and Delay2Fail. Only a non-empty Delay2Fail leads
 * to an action: it is passed to KioskUtil.notifyFailedDelays with the context given at
 * construction.
 */
package net.ixralix.mobkiosk.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class MonitorTask extends AsyncTask<String, Void, String> {
    private Context context;

    public MonitorTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        String result = "";
        try {
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            int ResponseCode = conn.getResponseCode();
            if (ResponseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader textReader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                StringBuffer output = new StringBuffer();
                String line;
                // Lines are joined without separators; for JSON the dropped line breaks were only
                // whitespace between tokens.
                while ((line = textReader.readLine()) != null) {
                    output.append(line);
                }
                textReader.close();
                result = output.toString();
            } else {
                // result is still "" here, so a 503 reply yields exactly "Fail (503)".
                result = result + ("Fail (" + ResponseCode + ")");
            }
        } catch (IOException ex) {
            result = "Unable to retrieve web page. URL may be invalid.";
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        Log.d("monitoring","onPostExecute:"+result);
        int ResCode = -1;
        String Delay2Fail = "";
        String Description = "";
        try
        {
            // A reply that is not a JSON object, including the failure texts from doInBackground,
            // throws here and leaves the values not yet read at their defaults.
            JSONObject json = new JSONObject(result);
            ResCode = -1;
            // optString turns a numeric or string ResCode into text before parsing, so both 0 and
            // "0" give 0.
            if (!json.isNull("ResCode")) {ResCode = Integer.parseInt(json.optString("ResCode",null));}
            Description = "";
            if (!json.isNull("Description")) {Description = json.optString("Description",null);}
            Delay2Fail = "";
            if (!json.isNull("Delay2Fail")) {Delay2Fail = json.optString("Delay2Fail","");}

        }
        catch(JSONException e)
        {
            Log.d("monitoring","Auth JSONException error: "+ e);
            e.printStackTrace();
        }
        Log.d("monitoring", "ResCode: "+ResCode+"\n");
        // Delay2Fail stays empty unless the reply carried it, so failed or malformed replies never
        // reach notifyFailedDelays.
        if (!Delay2Fail.isEmpty()) {
            Log.d("Delay2Fail", "Delay2Fail: " + Delay2Fail);
            KioskUtil.notifyFailedDelays(context, Delay2Fail);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }
}

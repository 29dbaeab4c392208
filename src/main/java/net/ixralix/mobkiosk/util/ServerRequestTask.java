/*
 * Fetches a server URL in the background and applies the JSON reply according to the mode string
 * fixed at construction. doInBackground returns the raw body or a failure text. onPostExecute runs
 * on the UI thread, extracts every known key once, and then a switch branch uses the subset it
 * needs. Branches store the service list in preferences, mark the payment row whose id is saved
 * under the "id" preference, update views of the hosting activity, or start an update download.
 * The context must be an Activity, since it is cast and used to find views.
 */
package net.ixralix.mobkiosk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.ixralix.mobkiosk.IndexForm;
import net.ixralix.mobkiosk.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestTask extends AsyncTask<String, Void, String> {
    public static final String TAG = ServerRequestTask.class.getSimpleName();

    private Context context;
    Activity activity;
    PaymentDatabase repository;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private String mode = "";
    /**
     * Filled only in updateServices mode; it stays null for every other mode.
     */
    List<ServiceInfo> services;


    public ServerRequestTask(Context context, String mode) {
        this.context = context;
        // A non-Activity context throws ClassCastException here.
        this.activity = (Activity) context;
        this.mode = mode;

        preferences = context.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
        editor = preferences.edit();
        repository = PaymentDatabase.getInstance(context);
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
                BufferedReader textReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer output = new StringBuffer();
                String line;
                while ((line = textReader.readLine()) != null) {
                    output.append(line);
                }
                textReader.close();
                result = output.toString();
            } else {
                // A non-200 reply becomes "Fail (code)", e.g. "Fail (404)", and an IOException
                // becomes a fixed message. Neither parses as JSON, so onPostExecute keeps its
                // defaults and no success branch runs.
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
    protected void onPostExecute(String result) {
        String description = "";
        // Looked up for every mode but written only in the check branch's error path.
        TextView tv1 = activity.findViewById(R.id.myError);


        Log.d(TAG, "onPostExecute:" + result + " myMode:" + mode);
        // These defaults hold when a key is missing or null: -1 for both result codes and PayId,
        // 0.0 for the fees, 0 for Update and Version, and empty text or an empty array otherwise.
        int ResCode = -1;
        Double feeRate = 0.0;
        Double Fee = 0.0;
        JSONArray Services = new JSONArray();
        String CheckSum = "";
        String Rest = "";
        int PayId = -1;

        int Update = 0;
        int Version = 0;
        int ResultCode = -1;

        // One try covers all keys, so if one throws, for example when Services is not an array,
        // every key after it keeps its default while earlier ones stay set.
        try {
            JSONObject json = new JSONObject(result);
            ResCode = -1;
            if (!json.isNull("ResCode")) {
                // ResCode and ResultCode are separate keys: updateServices and askSMS test
                // ResCode, while check, pay and checkUpdate test ResultCode.
                ResCode = Integer.parseInt(json.optString("ResCode", null));
            }
            ResultCode = -1;
            if (!json.isNull("ResultCode")) {
                ResultCode = Integer.parseInt(json.optString("ResultCode", null));
            }
            if (!json.isNull("Services")) {
                Services = json.getJSONArray("Services");
            }
            description = "";
            if (!json.isNull("Description")) {
                description = json.optString("Description", null);
            }
            if (!json.isNull("PayId")) {
                // Because of the isNull guards, the optInt and optDouble fallbacks apply only when
                // the value exists but is not numeric.
                PayId = json.optInt("PayId", 0);
            }
            if (!json.isNull("feeRate")) {
                feeRate = json.optDouble("feeRate", 0.0);
            }
            if (!json.isNull("Fee")) {
                Fee = json.optDouble("Fee", 0.0);
            }
            if (!json.isNull("Update")) {
                Update = json.optInt("Update", 0);
            }
            if (!json.isNull("Version")) {
                Version = json.optInt("Version", 0);
            }
            CheckSum = "";
            if (!json.isNull("CheckSum")) {
                CheckSum = json.optString("CheckSum", null);
            }
            Rest = "";
            if (!json.isNull("Rest")) {
                Rest = json.optString("Rest", null);
            }
        } catch (JSONException e) {
            Log.d(TAG, "Auth JSONException error: " + e);
            e.printStackTrace();
        }
        Log.d(TAG, "ResCode: " + ResCode + "\n");
        String sql = "";
        switch (mode) {
            case "updateServices":
                if (ResCode == 0) {
                    services = new ArrayList<ServiceInfo>();
                    // Each entry is built in its own try, so an entry missing a key, e.g. no
                    // minAmount, is logged and skipped while the rest are kept.
                    for (int s = 0; s < Services.length(); s++) {
                        try {
                            ServiceInfo serviceInfo = new ServiceInfo(Services.getJSONObject(s).getInt("id")
                                    , Services.getJSONObject(s).getString("name")
                                    , Services.getJSONObject(s).getString("ar")
                                    , Services.getJSONObject(s).getString("fr")
                                    , Services.getJSONObject(s).getDouble("minAmount")
                                    , Services.getJSONObject(s).getDouble("maxAmount")
                                    , Services.getJSONObject(s).getString("par1")
                            );
                            services.add(serviceInfo);
                        } catch (Exception e) {
                            Log.d(TAG, "updateServices JSON: " + e.toString());
                        }
                    }
                    // The new list replaces whatever was stored under myServices; an empty
                    // Services array still stores "[]" when ResCode is 0.
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(services);
                    editor.putString("myServices", jsonStr);
                    editor.apply();

                    Log.d(TAG, "updateServices:" + Services.length());
                }
                break;
            case "mon":
                Log.d(TAG, "Description:" + description);
                break;
            case "check":
                if (ResultCode == 0) {
                    // Targets the row whose id was saved under the "id" preference, or id 0 if
                    // that preference is missing, and writes the reply's PayId alongside State=1.
                    sql = "UPDATE Payments SET State=1, PayId=" + PayId + " WHERE id=" + preferences.getLong("id", 0);
                    repository.execute(sql);
                    Log.d(TAG, "check: " + description);
                    Log.d(TAG, "check: " + "Ay hima verj");
                } else {
                    Log.d(TAG, "Description:" + description);
                    tv1.setText("Erreur: " + description + "!");
                }
                break;
            case "pay":
                TextView tvReceipt = (TextView) activity.findViewById(R.id.response);
                // The description is shown before the result is checked, so the receipt view gets
                // it for success and failure alike.
                tvReceipt.setText(description);
                // ResultCode 0 stores state 3 with the fee and Rest text; 90 stores state 90; any
                // other code, including the default -1 after a failed request, stores state -3.
                // Only 0 and 90 set Confirmed and save Rest.
                if (ResultCode == 0) {
                    // quotes in the server text are doubled so they stay inside the SQL literal
                    sql = "UPDATE Payments SET State=3, Fee=" + Fee + ", Description='" + Rest.replace("'", "''") + "' WHERE id=" + preferences.getLong("id", 0);
                    repository.execute(sql);
                    Log.d(TAG, "ResultCode:0 " + sql);
                    editor.putBoolean("Confirmed", true);
                    editor.putString("Rest", Rest);
                    editor.apply();
                } else if (ResultCode == 90) {
                    repository.updateState(preferences.getLong("id", 0), 90);
                    editor.putBoolean("Confirmed", true);
                    editor.putString("Rest", Rest);
                    editor.apply();
                } else {
                    repository.updateState(preferences.getLong("id", 0), -3);
                    Log.d(TAG, "Description:" + description);
                }

                // The listener is attached in all three outcomes, so the menu button always closes
                // this activity and opens IndexForm.
                Button btnToMenu = (Button) activity.findViewById(R.id.toMenu);
                btnToMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                        activity.startActivity(new Intent(context, IndexForm.class));
                    }
                });
                break;
            case "checkUpdate":
                Log.d(TAG, "checkUpdate result: " + "ResultCode: " + ResultCode + " Update: " + Update + " Version: " + Version + " CheckSum: " + CheckSum + " Description:" + description);
                if (ResultCode == 0) {
                    try {
                        // Compares against the installed build number: server Version 12 with
                        // Update 1 against an installed 11 starts a download, while Version 11 or
                        // Update 0 does nothing.
                        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        if (Update == 1 && Version > versionCode) {
                            UpdateDownloader down = new UpdateDownloader();
                            // The server CheckSum lets the downloader reuse an already saved
                            // update file that matches it instead of downloading again.
                            down.configure(context, CheckSum);
                            down.execute("http://updates.example/fdroid/repo/app-release.apk");
                        }
                    } catch (Exception e) {
                        // Errors here, including a failed package lookup, are only logged.
                        Log.e("UpdateApp", "UpdateApp Error! " + e.getMessage());
                    }
                }
                break;
            case "askSMS":
                if (ResCode == 0) {
                    Log.d(TAG, "askSMS: " + "ok");
                } else {
                    Log.d(TAG, "askSMS: " + "Error");
                }
                break;
            // Unknown modes do nothing beyond the log line above.
            default:
        }

        super.onPostExecute(result);
    }
}

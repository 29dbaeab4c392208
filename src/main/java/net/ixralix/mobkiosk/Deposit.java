/*
 * Fetches the transfer list for the agent and point stored in the ICANAPP preferences from a
 * remote endpoint. It shows the list as a table with a header row, one row per transfer and a
 * footer holding the sum of their amounts. onCreate builds the request URL and starts
 * TransfersTask. The task shows a blocking progress dialog, reads the response on a background
 * thread and records the URL's Mode parameter in the mode field. Back on the UI thread it parses
 * the JSON and fills the table. Both the back key and the toMenu button close this screen and
 * start IndexForm.
 */
package net.ixralix.mobkiosk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Deposit extends Activity {
    public static final String TAG = Deposit.class.getSimpleName();
    /**
     * Shared between onPreExecute, which creates and shows the dialog, and onPostExecute, which
     * dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Written in doInBackground from the request URL and read in onPostExecute to decide whether
     * the response is rendered; AsyncTask makes fields set in doInBackground visible to
     * onPostExecute.
     */
    private String mode = "";
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getApplicationContext(), IndexForm.class));
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit);
        final SharedPreferences mPrefs = getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
        TextView txt = (TextView) findViewById(R.id.Rule);
        // Appends the stored PointId to the label's existing text; it shows 0 when no PointId has
        // been saved.
        txt.setText(txt.getText() + " " + mPrefs.getInt("PointId", 0));
        final Activity activity = this;

        Button btn    = (Button) this.findViewById(R.id.toMenu);
        btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
                Intent intent = new Intent(activity, IndexForm.class);
                activity.startActivity(intent);
            }
        });

        // AgentId and PointId default to 0 when they are absent from preferences, so the request
        // is still sent, carrying zeros.
        String url = "http://pc.kiosk.example/ref.php?Mode=Transfers&AgentId=" + mPrefs.getInt("AgentId", 0) +
                "&PointId=" + mPrefs.getInt("PointId", 0);

        Log.d(TAG, "Transfers  url: " + url);
        AsyncTask ht = new TransfersTask();
        try {
            // The URL is the only argument, and doInBackground reads it as strings[0].
            ht.execute(new String[]{url});
        }catch (Exception e){
            Log.d(TAG, "Transfers  HttpTask error: " + e);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    class TransfersTask extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute(){
            // Created on the UI thread before the background work starts; back presses and outside
            // taps cannot dismiss it, so the screen stays blocked until onPostExecute runs.
            progressDialog = new ProgressDialog(Deposit.this);
            progressDialog.setMessage("Il est en train de charger....");
            progressDialog.setTitle(R.string.wait);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                URL pageAddress = new URL(strings[0]);

                // Mode is taken from the same URL that is fetched, so for the URL built in
                // onCreate it is Transfers.
                Uri uri = Uri.parse(pageAddress.toString());
                mode = uri.getQueryParameter("Mode");

                HttpURLConnection conn = (HttpURLConnection) pageAddress.openConnection();
                // getResponseCode performs the request; only a 200 response leads to reading the
                // body.
                int responseCode = conn.getResponseCode();

                if(responseCode == HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer stringBuffer = new StringBuffer();
                    String line;
                    // readLine strips line terminators, so the lines are concatenated without any
                    // separator.
                    while ( (line = reader.readLine()) != null){
                        stringBuffer.append(line);
                    }
                    reader.close();
                    return stringBuffer.toString();
                }else{
                    // Non-200 codes and IOException return plain text instead of JSON;
                    // onPostExecute then fails to parse it, rc stays -1 and the table is left as
                    // it was.
                    return "Fail ("+ responseCode +")";
                }
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Log.d(TAG, "onPostExecute:" + result + " myMode:" + mode);
            // rc starts at -1 and jArray starts empty, so a failed parse leaves values that skip
            // the rendering branch.
            int rc = -1;
            JSONArray jArray = new JSONArray();

            try{
                JSONObject jsonObj = new JSONObject(result);
                // ResCode is read as a string and then parsed, so both "0" and 0 in the JSON give
                // rc 0; a missing or null ResCode gives -1.
                rc = (!jsonObj.isNull("ResCode")) ? Integer.parseInt(jsonObj.optString("ResCode", null)) : -1;
                // A missing or null Transfers key gives an empty array, which still renders the
                // header and a footer total of 0.0.
                jArray = (!jsonObj.isNull("Transfers")) ? jsonObj.getJSONArray("Transfers") : new JSONArray();
            }catch(JSONException e) {
                Log.d(TAG, "Auth JSONException error: " + e);
                e.printStackTrace();
            }

            Log.d(TAG, "ResCode: " + rc + "\n");
            int modeAsInt = 0;

            // Only the Transfers mode is rendered; any other value maps to -1 and the table is not
            // touched.
            switch (mode) {
                case "Transfers":
                    modeAsInt = 0;
                    break;
                default:
                    modeAsInt = -1;
            }

            // Rendering needs both the expected mode and a ResCode of 0.
            if (modeAsInt == 0 && rc == 0) {
                Log.d(TAG, "Transfers length: " + jArray.length() + "\n");
                Double sum = 0.0;
                Double amount = 0.0;
                TableLayout table =(TableLayout)findViewById(R.id.displayLinear);
                // Earlier rows are removed first, so a repeated load does not stack a second table
                // under the first.
                table.removeAllViews();

                //Header
                TextView id = new TextView(Deposit.this);
                id.setText("Id");
                id.setTextColor(Color.BLACK);
                // The header minimum widths 70, 100, 70, 100 and 150 are repeated for each body
                // cell so the columns line up.
                id.setMinimumWidth(70);

                TextView credit = new TextView(Deposit.this);
                credit.setText("Credit");
                credit.setTextColor(Color.BLACK);
                credit.setMinimumWidth(100);

                TextView rate = new TextView(Deposit.this);
                rate.setText("Rate");
                rate.setTextColor(Color.BLACK);
                rate.setMinimumWidth(70);

                TextView money = new TextView(Deposit.this);
                money.setText("Money");
                money.setTextColor(Color.BLACK);
                money.setMinimumWidth(100);

                TextView date = new TextView(Deposit.this);
                date.setText("Date");
                date.setTextColor(Color.BLACK);
                date.setMinimumWidth(150);

                TableRow rowHead = new TableRow(Deposit.this);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT);
                rowHead.setLayoutParams(lp);

                rowHead.addView(id);
                rowHead.addView(credit);
                rowHead.addView(rate);
                rowHead.addView(money);
                rowHead.addView(date);

                // The header is inserted at index 0, and the body rows and the footer are appended
                // after it in order.
                table.addView(rowHead, 0);

                //Body
                for (int i = 0; i < jArray.length(); i++) {
                    // Each record is handled on its own. A record missing id, Amount, Rate, Money
                    // or regDate is logged and the loop moves on, and a row is attached only after
                    // all five fields have been read.
                    try {
                        Log.d(TAG, "Transfers: " + jArray.getJSONObject(i).getInt("id") + "\n");
                        TableRow row = new TableRow(Deposit.this);
                        TableRow.LayoutParams lpRow = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT);
                        lpRow.setMargins(3, 3, 3, 3);
                        row.setLayoutParams(lpRow);
                        // Even indexes are shaded, so the first, third, fifth and later
                        // odd-numbered rows get the light grey background.
                        if (i % 2 == 0) {
                            row.setBackgroundColor(Color.rgb(238, 233, 233));
                        }


                        TextView tId = new TextView(Deposit.this);
                        tId.setText("" + jArray.getJSONObject(i).getInt("id"));
                        tId.setTextColor(Color.BLACK);
                        tId.setMinimumWidth(70);

                        TextView tCredit = new TextView(Deposit.this);
                        tCredit.setText("" + jArray.getJSONObject(i).getString("Amount"));
                        tCredit.setTextColor(Color.BLACK);
                        tCredit.setMinimumWidth(100);

                        TextView tRate = new TextView(Deposit.this);
                        tRate.setText("" + jArray.getJSONObject(i).getString("Rate"));
                        tRate.setTextColor(Color.BLACK);
                        tRate.setMinimumWidth(70);

                        TextView tMoney = new TextView(Deposit.this);
                        tMoney.setText("" + jArray.getJSONObject(i).getString("Money"));
                        tMoney.setTextColor(Color.BLACK);
                        tMoney.setMinimumWidth(100);

                        TextView tDate = new TextView(Deposit.this);
                        tDate.setText("" + jArray.getJSONObject(i).getString("regDate"));
                        tDate.setTextColor(Color.BLACK);
                        tDate.setMinimumWidth(150);

                        row.addView(tId);
                        row.addView(tCredit);
                        row.addView(tRate);
                        row.addView(tMoney);
                        row.addView(tDate);
                        table.addView(row, lpRow);
                        // Amount is read a second time, as a number, after the row is already on
                        // screen, so a row whose Amount text is not numeric is displayed but left
                        // out of the sum.
                        amount = jArray.getJSONObject(i).getDouble("Amount");
                        sum += amount;
                    } catch (Exception e) {
                        Log.d(TAG, "Transfers JSON: " + e.toString());
                    }
                }

                //Footer
                TextView total = new TextView(Deposit.this);
                total.setText("Total");
                total.setTextColor(Color.BLACK);
                total.setMinimumWidth(70);

                TextView tAmount = new TextView(Deposit.this);
                // Concatenating the Double gives its default text, so Amount values 10.5 and 4.5
                // show as 15.0, and an empty list shows 0.0.
                tAmount.setText("" + sum);
                tAmount.setTextColor(Color.BLACK);
                tAmount.setMinimumWidth(100);

                TableRow rowFoot = new TableRow(Deposit.this);
                TableRow.LayoutParams lpFoot = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT);
                rowFoot.setLayoutParams(lpFoot);

                // Total and the sum are the first two cells, so they sit under the Id and Credit
                // columns with the same widths of 70 and 100.
                rowFoot.addView(total);
                rowFoot.addView(tAmount);

                // Added without an index, so the footer lands after all body rows.
                table.addView(rowFoot);

                Log.d(TAG, "getTransfers:" + jArray.length());
            }
            super.onPostExecute(result);
        }
    }
}

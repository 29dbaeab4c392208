/*
 * Shows the cassette's contents grouped by value and submits them as an encashment. onCreate reads
 * the cassette entries from shared preferences, tallies counts and a sum per value, and fills a
 * table plus totals. Submit inserts an encash row into PaymentDatabase and builds a GET URL from
 * the counts, which EncashRequestTask sends off the main thread. On a ResCode of 0, that row is
 * marked State=1, the Cassette preference is cleared and the Settings screen opens. The screen
 * also lists earlier State=1 rows and shows a door alert when the OpenDoor extra is "1". The click
 * and the task share encashId, mode and database, and the click must run first.
 */
package net.ixralix.mobkiosk.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import net.ixralix.mobkiosk.IndexForm;
import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.PaymentDatabase;
import net.ixralix.mobkiosk.util.EncashRecord;
import net.ixralix.mobkiosk.util.Reading;

import org.json.JSONException;
import org.json.JSONObject;

public class Encashment extends Activity {
    ProgressDialog progressDialog;
    PaymentDatabase database;
    ArrayList<Reading> bills;
    SortedSet<Double> distinctValues;
    HashMap<Double, Double> sumByValue;
    /**
     * Set by the submit click and read again in onPostExecute, so the success path marks the same
     * row that was inserted.
     */
    Long encashId;
    /**
     * Set by the request task from the Mode query parameter and used to choose the response
     * branch.
     */
    private String mode = "";
    /**
     * Filled once in onCreate and sent unchanged with every request.
     */
    int billCount = 0,rejectCount = 0,returnCount = 0,okCount = 0;
    Double totalAmount = 0.0;
    private TextView responseText;
    private SharedPreferences prefs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("PM Recharger"+" -> Encashment");

        prefs = getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);

        setContentView(R.layout.encash);

        // May return null, in which case every count stays 0 and the table is empty.
        bills = KioskUtil.getCassetteEntries(prefs);

        sumByValue= new HashMap<Double, Double>();
        if (bills!=null) {
            for (Reading x : bills) {
                // An index of 0 counts as both a reject and ok, -1 counts only as a return, and
                // any other index counts only as ok.
                Integer type=x.getIndex();
                if (type== 0) rejectCount++;
                if (type==-1) returnCount++;
                if (type!=-1) okCount++;
                Double w = x.getWeight();
                Double accumulator = sumByValue.get(w);
                // Only index-0 entries with non-zero weight feed the sums, so billCount can be
                // less than rejectCount. Weights 5.0, 5.0 and 10.0 give {5.0: 10.0, 10.0: 10.0},
                // totalAmount 20.0 and billCount 3. On the first entry of a value, accumulator is
                // null and the sum starts at w.
                if (w!=0 && type==0) {
                    if (accumulator == null) {
                        sumByValue.put(w, w);
                    } else {
                        sumByValue.put(w, accumulator + w);
                    }
                    totalAmount=totalAmount+w;
                    billCount++;
                }
            }
        }




        // TreeSet orders the values ascending, so the table and the request both list them
        // smallest first.
        distinctValues = new TreeSet <Double>(sumByValue.keySet());

        responseText = (TextView) findViewById(R.id.txtResponseId);


        // Local time when the screen was built; it is not refreshed afterwards.
        String currentDateTimeString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        final TextView header = (TextView) findViewById(R.id.headCassetteInfo);
        // A missing preference shows 0 or an empty string.
        header.setText("Point Id: "+prefs.getInt("PointId",0)+" "+prefs.getString("AgentName","")+"\n"+prefs.getString("Footer","")+"\n"+currentDateTimeString+"\n-------------------------------------------");

        final TableLayout tl = (TableLayout) findViewById(R.id.displayLinear);

        TableRow tr;
        // One LayoutParams object, margins included, is shared by every row of the value table.
        TableRow.LayoutParams tLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT);
        tLayout.setMargins(3,3,3,3);

        TextView col1, col2, col3, col4;
        for(Double key :distinctValues) {
            tr = new TableRow(this);
            tr.setLayoutParams(tLayout);
            // Never null here, because every key comes from sumByValue.
            Double res=sumByValue.get(key);

            col1 = new TextView(this);
            // %.2f follows the default locale, so the decimal separator may be a comma.
            col1.setText(""+String.format("%.2f",key));
            col1.setTextColor(Color.BLACK);
            col1.setGravity(Gravity.RIGHT);
            col1.setMinimumWidth(30);

            col2 = new TextView(this);
            col2.setText("   -   ");
            col2.setTextColor(Color.BLACK);
            col2.setGravity(Gravity.CENTER);
            col2.setMinimumWidth(20);

            col3 = new TextView(this);
            // The count is derived back from the sum: 15.0 / 5.0 = 3, rounded to the nearest whole
            // count, since ten 0.1 coins sum to 0.9999999999999999.
            col3.setText(""+(int) Math.round(res/key));
            col3.setTextColor(Color.BLACK);
            col3.setGravity(Gravity.RIGHT);
            col3.setMinimumWidth(20);

            col4 = new TextView(this);
            col4.setText(""+String.format("%.2f",res));
            col4.setTextColor(Color.BLACK);
            col4.setGravity(Gravity.RIGHT);
            col4.setMinimumWidth(50);

            tr.addView(col1);
            tr.addView(col2);
            tr.addView(col3);
            tr.addView(col4);

            tl.addView(tr, tLayout);

        }

        TextView footer = (TextView) findViewById(R.id.footCassetteInfo);
        // totalAmount is printed with Double's own toString, not %.2f, so 20.0 shows as "20.0".
        footer.setText("-------------------------------------------"+"\n"+"Total Bill/Coins: "+billCount+"\n"+"Total Amount: "+totalAmount+"\n");

        final Activity activity=this;
        Button btnSubmit = (Button) findViewById(R.id.submitEncash);

        // Submit is disabled when no entry qualified, so nothing is posted for an empty cassette.
        if (distinctValues.size()==0) {
            btnSubmit.setEnabled(false);
        }

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inserts a new encash row. Only a positive id leads on to the request;
                // otherwise the click ends without any message.
                database = PaymentDatabase.getInstance(activity);
                encashId=database.insertEncash(billCount, totalAmount, prefs.getString("Cassette", ""));

                if (encashId>0) {

                    // For the example sums, the query ends with
                    // &Bills[5][qty]=2&Bills[10][qty]=1&Total=20.0.
                    String uriStr = "https://payments.example/encash.w2b" + "?Mode=encash"+"&AgentId="+prefs.getInt("AgentId", 0);
                    uriStr = uriStr + "&PointId="+prefs.getInt("PointId", 0);
                    uriStr = uriStr + "&Id="+encashId;
                    // bills is non-null here, because the button is only enabled when some entry
                    // was counted. Processed counts every entry, while the per-value quantities
                    // come only from the index-0 entries.
                    uriStr = uriStr + "&Processed="+bills.size();
                    uriStr = uriStr + "&Reject="+rejectCount;
                    uriStr = uriStr + "&Ret="+returnCount;
                    uriStr = uriStr + "&Ok="+okCount;

                    for(Double key :distinctValues) {
                        Double res=sumByValue.get(key);
                        // The value without trailing zeros: 20.0 gives Bills[20], 0.5 gives Bills[0.5].
                        String value=BigDecimal.valueOf(key).stripTrailingZeros().toPlainString();
                        // Uses the same rounding as the table, so the request and the screen
                        // agree.
                        Integer qty=(int) Math.round(res/key);
                        uriStr=uriStr+"&Bills["+value+"][qty]="+qty;
                    }

                    uriStr=uriStr+"&Total="+totalAmount;


                    Log.d("Encashment", "Encash Request ... "+uriStr);
                    // A new task is made per click because an AsyncTask can run only once.
                    AsyncTask<String, Void, String> runner = new EncashRequestTask();
                    try {
                        runner.execute(uriStr);
                    }catch (Exception ex) {
                        Log.d("Encashment", "Encash error: "+ex);
                    }
                }
            }
        });


        final TableLayout listEncashHistory = (TableLayout) findViewById(R.id.encashHistory);
        TableRow trr;
        TableRow.LayoutParams trLayout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT);

        database = PaymentDatabase.getInstance(this);
        // Lists only rows marked by an earlier successful response. A success on this screen does
        // not add its row to this list until the screen is built again.
        List<EncashRecord> encashRecords = database.queryEncash("State=1");

        TextView cas_id, cas_date, cas_qty, cas_sum;
        cas_id = new TextView(this);
        cas_id.setText("Id");
        cas_id.setTextColor(Color.BLACK);
        cas_id.setMinimumWidth(50);

        cas_date = new TextView(this);
        cas_date.setText("Date");
        cas_date.setTextColor(Color.BLACK);
        cas_date.setMinimumWidth(140);

        cas_qty = new TextView(this);
        cas_qty.setText("Qty");
        cas_qty.setTextColor(Color.BLACK);
        cas_qty.setMinimumWidth(50);

        cas_sum = new TextView(this);
        cas_sum.setText("Amount");
        cas_sum.setTextColor(Color.BLACK);
        cas_sum.setMinimumWidth(50);

        trr = new TableRow(this);
        trr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT));
        trr.addView(cas_id);
        trr.addView(cas_date);
        trr.addView(cas_qty);
        trr.addView(cas_sum);
        trr.setBackgroundColor(Color.rgb(171, 171, 171));
        // add head
        listEncashHistory.addView(trr, 0);

        int i = 0;
        for (EncashRecord cas : encashRecords) {

            trr = new TableRow(this);

            trr.setLayoutParams(trLayout);
            // The margins land on the shared trLayout, so every history row gets them, the first
            // one included.
            trLayout.setMargins(3,3,3,3);
            // Shading starts with the first data row, just under the header.
            if (i % 2 == 0) {
                trr.setBackgroundColor(Color.rgb(238, 233, 233));
            }


            cas_id = new TextView(this);
            cas_id.setText(""+cas.getId());
            cas_id.setTextColor(Color.BLACK);

            cas_date = new TextView(this);
            cas_date.setText(""+cas.getRegDate());
            cas_date.setTextColor(Color.BLACK);

            cas_qty = new TextView(this);
            cas_qty.setText(""+cas.getQty());
            cas_qty.setTextColor(Color.BLACK);

            cas_sum = new TextView(this);
            cas_sum.setText(cas.getTotal()+"");
            cas_sum.setTextColor(Color.BLACK);

            trr.addView(cas_id);
            trr.addView(cas_date);
            trr.addView(cas_qty);
            trr.addView(cas_sum);
            trr.setClickable(true);

            // Tapping a history row only shows a toast.
            trr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Toast.makeText(getApplicationContext(), "test",
                            Toast.LENGTH_LONG).show();

                }
            });


            listEncashHistory.addView(trr, trLayout);

            i++;
        }



        final Button btnReturn = (Button) findViewById(R.id.toMenu);

        // Opens IndexForm without finishing this screen, unlike the home item, which only
        // finishes.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // return to main page
                Intent intent = new Intent(getApplicationContext(), IndexForm.class);
                startActivity(intent);
            }
        });

        // The alert shows only when the extra is exactly "1", and tapping its image dismisses it.
        if (getIntent().getStringExtra("OpenDoor") != null && getIntent().getStringExtra("OpenDoor").equals("1")) {

            final Dialog dialog = new Dialog(Encashment.this);
            dialog.setContentView(R.layout.caution);
            dialog.setTitle(getResources().getString(R.string.DoorLockAlert));

            ImageView image = (ImageView) dialog.findViewById(R.id.caution);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    /**
     * Sends the built URL as a plain request and returns the body on HTTP 200, "Fail (code)" on
     * any other status, or a fixed message on IOException. onPostExecute then reads whichever
     * string came back.
     */
    public class EncashRequestTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            try {
                URL url = new URL(urls[0]);

                Uri uri = Uri.parse(url.toString());
                // Every URL built here carries Mode=encash, so the "encash" branch of
                // onPostExecute always applies.
                mode=uri.getQueryParameter("Mode");

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // No request method is set, so HttpURLConnection uses GET.
                int HttpResult = urlConnection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // readLine drops line breaks, so a multi-line body is joined into one string.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();

                    return response.toString();


                } else {

                    return "Fail ("+HttpResult+")";

                }

            } catch (IOException e) {

                return "Unable to retrieve web page. URL may be invalid.";

            }
        }

        @Override
        protected void onPreExecute() {

            // Shown before the request starts and made non-cancelable, so the user cannot submit
            // again while it runs.
            progressDialog = new ProgressDialog(Encashment.this);
            progressDialog.setMessage("Il est en train de charger....");
            progressDialog.setTitle(R.string.wait);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPostExecute(String result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            Log.d("Encashment", "onPostExecute:" + result + " myMode:" +mode);

            // Stays -1 unless the response parses as JSON with a numeric ResCode. Else the response
            // itself is shown as the error Description instead of the success path.
            int ResCode = -1;
            int txId=0;
            JSONObject jsonRes;
            String Description="";

            try {
                jsonRes = new JSONObject(result);


                // A missing ResCode gives "", which parseInt rejects. The catch then keeps ResCode
                // at -1 and shows the whole response, even when it is valid JSON.
                ResCode = Integer.parseInt(jsonRes.optString("ResCode"));
                if (!jsonRes.isNull("id")){
                    txId=jsonRes.optInt("id",0);
                }

                if (!jsonRes.isNull("Description")){
                    // The null fallback is never reached, because isNull has just ruled out a
                    // missing value.
                    Description = jsonRes.optString("Description",null);
                }

            } catch (JSONException | NumberFormatException je) {
                Log.d("Encashment", "Auth JSONException error: " + je);
                je.printStackTrace();
                Description = result;
            }

            Log.d("Encashment", "ResCode: " + ResCode + "\n");


            switch (mode) {


                case "encash":
                    Log.d("Encashment", "ResCode: " + ResCode + "Description:" + Description);
                    if (ResCode == 0) { // success

                        // Uses the id from this click's insert, so only that row is marked sent.
                        String sql="UPDATE Encash SET State=1, Sended=1 WHERE id="+encashId;
                        database.execute(sql);

                        SharedPreferences.Editor editor = prefs.edit();
                        // Putting null removes the key, so the next insertEncash reads "" for the
                        // cassette.
                        editor.putString("Cassette", null);
                        editor.apply();



                        Toast toast = Toast.makeText(getApplicationContext(),"The Encashment is successfully completed!", Toast.LENGTH_SHORT);
                        toast.show();

                        // return to Settings
                        Intent i=new Intent(getApplicationContext(), Settings.class);

                        Encashment.this.startActivity(i);
                    }else{
                        // Shows the server's Description, or the raw response, the fail status or
                        // the error message when parsing failed.
                        responseText.setText(Description);
                    }

                    break;
            }
            super.onPostExecute(result);
        }
    }
}

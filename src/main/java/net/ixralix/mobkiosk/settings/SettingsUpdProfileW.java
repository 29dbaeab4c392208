/*
 * Lets a wallet holder view and edit their wallet profile. On creation it sends a getWallet
 * request through WalletRequestTask, and the reply fills the name, passport, email and address
 * fields. The submit button checks the two name fields, builds an updateWallet query from the
 * form, the device id and a signature, and runs a fresh task. The task copies the URL's Mode
 * parameter into the shared lastMode field on the background thread. onPostExecute then reads it
 * on the UI thread to decide whether to fill the form or report the update result.
 */
package net.ixralix.mobkiosk.settings;

import android.app.ActionBar;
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.TextChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUpdProfileW extends Activity {
    private SharedPreferences prefs;
    /**
     * Replaced by a new dialog in every onPreExecute and dismissed in onPostExecute, so it always
     * refers to the latest request's dialog.
     */
    ProgressDialog progressDialog;
    private TextView responseText;
    /**
     * Set only when a successful JSON reply carries a non-null PointId, so otherwise it keeps the
     * value from an earlier reply.
     */
    public int pointId;
    private String deviceId;
    /**
     * Set by doInBackground and read by onPostExecute; it starts empty, which matches neither
     * switch case, so nothing is shown until a request sets it.
     */
    private String lastMode = "";

    /**
     * Shared by the click handler and the text listeners; each click clears it first, then any
     * failing check sets it, and a set flag stops the request.
     */
    boolean validationFailed = false;
    /**
     * Keeps the name listeners from being attached again on later clicks, which would stack
     * duplicate listeners on the same fields.
     */
    boolean validatorsAdded = false;

    // Loads or updates the wallet profile
    public class WalletRequestTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the UI thread and returns either the raw response body or a short error text.
         * onPostExecute then tries to parse that text as JSON.
         */
        @Override
        protected String doInBackground(String... uri) {
            String responseString;
            try {
                URL myURI = new URL(uri[0]);

                final Uri sUri = Uri.parse(myURI.toString());
                // Only the Mode parameter is used, to pick the branch in onPostExecute. A
                // malformed URL throws before this line, so lastMode keeps its previous value.
                lastMode = sUri.getQueryParameter("Mode");


                HttpURLConnection myURLConnect = (HttpURLConnection) myURI.openConnection();
                int responseCode = myURLConnect.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(myURLConnect.getInputStream()));  //Read input stream data
                    String line;
                    StringBuffer stringBuffer = new StringBuffer();
                    // readLine drops line breaks, so the lines are joined without separators; JSON
                    // still parses because breaks between tokens carry no meaning.
                    while ((line = reader.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    reader.close();
                    responseString = stringBuffer.toString();
                } else {
                    // Not JSON, so parsing fails and ResCode stays -1; for example, a 500 reply
                    // becomes "Fail (500)" and the form shows an empty description.
                    responseString = "Fail (" + responseCode + ")";
                }
            } catch (IOException e) {
                responseString = "Unable to retrieve web page. URL may be invalid.";
            }
            return responseString;
        }

        //Update GUI
        @Override
        protected void onPostExecute(String result) {
            // Dismisses the dialog before the reply is parsed, so a parse failure below still
            // leaves the screen usable.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            String  description="", FName="",LName="",Address="";
            String Email="",Passport="";

            Log.d("Settings", "onPostExecute:" + result+ " myMode:"+lastMode);

            // Stays -1 when the body isn't JSON or ResCode is missing or not a number; either way
            // the else branches run with an empty description.
            int ResCode = -1;
            try {
                JSONObject jo = new JSONObject(result);
                // Parsed first, so if this throws, none of the fields below are read and they keep
                // their empty defaults.
                ResCode = Integer.parseInt(jo.optString("ResCode"));
                // isNull skips keys that are absent or JSON null, so the empty defaults are never
                // replaced by null.
                if (!jo.isNull("PointId")) { pointId = jo.optInt("PointId", 0);}
                if (!jo.isNull("Description")) { description = jo.optString("Description", null);}
                if (!jo.isNull("FName")) {FName = jo.optString("FName", null);}
                if (!jo.isNull("LName")) {LName = jo.optString("LName", null);}
                if (!jo.isNull("Passport")) {Passport = jo.optString("Passport", null);}
                if (!jo.isNull("Email")) {Email = jo.optString("Email", null);}
                if (!jo.isNull("Address")) {Address = jo.optString("Address", null);}

            } catch (JSONException | NumberFormatException e) {

                Log.d("Settings", "Auth JSONException error: " + e);
                e.printStackTrace();
            }
            Log.d("Settings", "ResCode: " + ResCode + "\n");
            switch (lastMode) {
                case "getWallet": {
                    if(ResCode==0) {
                        Log.d("Settings", "ResCode: " + ResCode + "\nPointId:" + pointId);
                        EditText efname = (EditText) findViewById(R.id.FName);
                        EditText elname = (EditText) findViewById(R.id.LName);
                        EditText epassport = (EditText) findViewById(R.id.Passport);
                        EditText eemail = (EditText) findViewById(R.id.Email);
                        EditText eaddress = (EditText) findViewById(R.id.Address);
                        efname.setText(FName);
                        elname.setText(LName);
                        epassport.setText(Passport);
                        eemail.setText(Email);
                        eaddress.setText(Address);
                        SharedPreferences.Editor ed = prefs.edit();
                        // Stores the holder's name for use elsewhere under "Footer"; with FName
                        // "Ana" and LName "Diaz" it saves "Ana Diaz".
                        ed.putString("Footer", FName+" "+LName);
                        ed.apply();
                    } else {
                        // On failure the server's Description is shown as is; it is empty when the
                        // reply couldn't be parsed.
                        responseText.setText(description);
                        Log.d("Settings", "Description:" + description);
                    }
                    break;
                }
                case "updateWallet": {
                    if(ResCode==0) {
                        Log.d("Settings", "ResCode: " + ResCode + "\nPointId:" + pointId);
                        responseText.setTextColor(Color.BLUE);
                        responseText.setText(R.string.updated);
                    } else {
                        responseText.setText(description);
                        Log.d("Settings", "Description:" + description);
                    }
                    break;
                }
            }
            super.onPostExecute(result);
        }

        // Show a progress dialog while the request runs
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute(), so the dialog is already showing before the
            // background work starts.
            progressDialog=new ProgressDialog(SettingsUpdProfileW.this);
            progressDialog.setMessage("Il est en train de charger....");
            progressDialog.setTitle(R.string.wait);
            progressDialog.show();
            // Neither the back key nor an outside touch can close the dialog; only onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Closes this screen and opens the Settings screen, unlike the Up button, which only
        // finishes.
        finish();
        startActivity(new Intent(getApplicationContext(), Settings.class));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("PM Recharger -> Settings");

        this.deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        prefs = getSharedPreferences("ICANAPP", MODE_PRIVATE);
        String myhash = prefs.getString("Hash", "");
        int Demo = prefs.getInt("Demo", 0);
        // In demo mode, the stored hash is replaced by the MD5 hex of a fixed value.
        if(Demo==1) { myhash = KioskUtil.md5Hex("1234"); }
        String infoUrl = "http://api.mobile-wallet.example/jsonregw.php?Mode=getWallet&WalletId=" +
                    prefs.getString("WalletId", "") + "&pin=" + myhash;
        Log.d("Settings", "getWallet Request ...");

        final WalletRequestTask task = new WalletRequestTask();
        try {
            // Started before setContentView. onPostExecute is posted to the main thread and can't
            // run until onCreate returns, so responseText and the form fields exist by then.
            task.execute(infoUrl);
        } catch (Exception e) {
            Log.d("Settings", "getWallet error: " + e);
        }

        setContentView(R.layout.regwallet);
        // Assigned after the task starts; this is fine because the reply is only handled once
        // onCreate has returned.
        responseText = (TextView) findViewById(R.id.txtResponseId);

        TextView walletInfo = (TextView) findViewById(R.id.AgentInfo);
        walletInfo.setText("Wallet Id: " + prefs.getString("WalletId", ""));

        Button button = (Button) findViewById(R.id.submitPoint);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the result of the previous click, so each submit is judged only by this
                // click's checks.
                validationFailed=false;
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                                getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                final EditText edFName = (EditText) findViewById(R.id.FName);
                final EditText edLName = (EditText) findViewById(R.id.LName);
                final EditText edPassport = (EditText) findViewById(R.id.Passport);
                final EditText edEmail = (EditText) findViewById(R.id.Email);
                final EditText edAddress = (EditText) findViewById(R.id.Address);
                //types of validation while the user edits, added at the first click only
                if (!validatorsAdded) edFName.addTextChangedListener(new TextChangeListener(edFName) {
                    @Override
                    public void onValueChanged(TextView target, String s) {
                        // Trimmed length under 3 fails; for example, " Al " trims to "Al", whose
                        // length is 2, so the field shows an error and the flag is set.
                        if(s.trim().length()<3) {
                            target.setError("Le prénom est obligatoire!");
                            validationFailed = true;
                        }
                    }
                });
                if (!validatorsAdded) edLName.addTextChangedListener(new TextChangeListener(edLName) {
                    @Override
                    public void onValueChanged(TextView target, String s) {
                        if(s.trim().length()<3) {
                            target.setError("Le nom de famille est obligatoire!");
                            validationFailed = true;
                        }
                    }
                });
                validatorsAdded = true;
                // A WalletId containing this digit run always blocks submission; the request is
                // never sent, and no message is shown for it.
                if (prefs.getString("WalletId", "").contains("0600000000")) {
                    validationFailed=true;
                }
                final int AgentId = prefs.getInt("AgentId", 0);
                final String FName = edFName.getText().toString();
                final String LName= edLName.getText().toString();
                final String Passport = edPassport.getText().toString();
                final String Email = edEmail.getText().toString();
                final String Address = edAddress.getText().toString();
                // Checks the current text directly, because the listeners only fire on edits and
                // an untouched field would otherwise pass.
                if (FName.trim().length()<3) {
                    edFName.setError("Le prénom est obligatoire!");
                    validationFailed = true;
                }
                if (LName.trim().length()<3) {
                    edLName.setError("Le nom de famille est obligatoire!");
                    validationFailed = true;
                }
                String data="";
                // Every value except AgentId is URL-encoded, so spaces or "&" in a name can't
                // split the query.
                if(!validationFailed) {
                    data += "&FName=" + KioskUtil.urlEncode(FName);
                    data += "&LName=" + KioskUtil.urlEncode(LName);
                    data += "&Passport=" + KioskUtil.urlEncode(Passport);
                    data += "&Email=" + KioskUtil.urlEncode(Email);
                    data += "&Address=" + KioskUtil.urlEncode(Address);
                    // deviceId is the ANDROID_ID read in onCreate; it is sent as the serial
                    // parameter.
                    data += "&serial=" + KioskUtil.urlEncode(deviceId);
                    data += "&AgentId=" + AgentId;
                    String myhash = prefs.getString("Hash", "");
                    // An empty stored hash is replaced by the MD5 hex of a fixed value; the demo
                    // flag isn't checked here.
                    if(prefs.getString("Hash", "").equals("")) { myhash = KioskUtil.md5Hex("1234"); }

                    // Sign is computed by KioskUtil.hmacSha256 from the pin hash and the WalletId
                    // only, not from the form fields.
                    String newUrl = "http://api.mobile-wallet.example/jsonregw.php?Mode=updateWallet&WalletId=" +
                            prefs.getString("WalletId", "") +"&pin=" + myhash +
                             "&"+data + "&Sign=" + KioskUtil.hmacSha256(myhash,("" + prefs.getString("WalletId", "")) );

                    Log.d("Settings", "updateWallet Request ...");

                    final WalletRequestTask task = new WalletRequestTask();
                    try {

                        // Each submit needs a new task, because an AsyncTask instance can be
                        // executed only once.
                        task.execute(newUrl);
                    } catch (Exception e) {
                        Log.d("Settings", "updateWallet error: " + e);
                    }
                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar only finishes this screen and returns to whatever is below it; any
        // other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}

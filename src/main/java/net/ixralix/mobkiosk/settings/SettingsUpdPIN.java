/*
 * Lets a user change the four-digit kiosk PIN in three keypad stages: check the current PIN
 * against the hash kept in shared preferences, take a new PIN, then take it again to confirm.
 * setupPinView installs keypad listeners for one mode, and the listener moves to the next stage by
 * calling setupPinView again with the next mode. A matching confirmation sends an HTTP request
 * through HttpTask. When the server reports success, its result handler stores the new hash and
 * other returned values and swaps the keypad for a return button. A wrong entry locks the keypad
 * while ResetTask waits about two seconds and then clears it.
 */
package net.ixralix.mobkiosk.settings;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.util.KioskUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keypad listeners and both tasks' onPostExecute callbacks read and write these fields on the
 * main thread; HttpTask also writes requestMode from its background thread.
 */
public class SettingsUpdPIN extends Activity {
    TextView pinBox0;
    TextView pinBox1;
    TextView pinBox2;
    TextView pinBox3;
    /**
     * Display boxes indexed by digit position: box i shows the mask character once digit i+1 has
     * been entered.
     */
    TextView[] pinBoxes;
    Button exitButton;
    Button deleteButton;
    Button button0;
    Button button1;
    Button button2;
    Button button3;
    Button button4;
    Button button5;
    Button button6;
    Button button7;
    Button button8;
    Button button9;

    TextView statusView;
    TextView titleView;
    /**
     * Digits typed in the current stage, 0 to 4 characters; its length also selects which box to
     * fill or clear.
     */
    String enteredPin;
    Context context;
    /**
     * Set after a wrong or mismatched PIN so digit and delete taps are ignored until ResetTask
     * clears it.
     */
    boolean locked = false;
    ProgressDialog progressDialog ;

    private TextView descriptionView;
    private SharedPreferences prefs;

    /**
     * Hash of the confirmed new PIN, computed before the request and written to preferences only
     * when the server replies with ResCode 0.
     */
    private String newHash = "";
    /**
     * PIN taken in the 'new' stage and compared with the 'repeat' entry; it is kept after a
     * mismatch, so a retry in 'repeat' is checked against the same value.
     */
    private String newPin = "";
    /**
     * Mode query parameter of the last request, set in doInBackground and used in onPostExecute to
     * choose how the reply is handled.
     */
    private String requestMode = "";
    public int pointId;

    /**
     * Looks up the views and installs fresh listeners whose behavior depends on mode ('auth',
     * 'new' or 'repeat'); each call replaces the earlier listeners, so the captured mode is how
     * the keypad advances. It resets enteredPin but not the boxes, so callers clear the boxes
     * first.
     */
    private void
    setupPinView( final String mode )
    {
        Log.v("PinView", "mode="+mode);
        context = this;
        enteredPin = "";

        exitButton = (Button)findViewById( R.id.buttonExit );
        // Starts the home screen and closes this screen.
        exitButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void
            onClick(View view)
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                context.startActivity(intent);
                finish();
            }
        } );
        deleteButton = (Button)findViewById( R.id.buttonDeleteBack );
        deleteButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void
            onClick(View view)
            {
                if ( locked ){
                    return;
                }
                // Drops the last digit and clears the box it filled: "123" becomes "12" and box
                // index 2 is cleared.
                if ( enteredPin.length() > 0 ) {
                    enteredPin = enteredPin.substring(0, enteredPin.length()-1);
                    pinBoxes[enteredPin.length()].setText("");
                }
            }
        } );

        titleView = (TextView)findViewById(R.id.titleBox );
        // Any mode other than 'new' or 'repeat', that is 'auth', gets the generic enter-PIN
        // prompt.
        if ( mode.equals( "new" ) ) {
            titleView.setText(R.string.enterNewPIN);
        }else if ( mode.equals( "repeat" ) ) {
            titleView.setText(R.string.enterRepeatPIN);
        }else{
            titleView.setText(R.string.enterPIN);
        }

        pinBox0 = (TextView) findViewById(R.id.pinBox0);
        pinBox1 = (TextView) findViewById(R.id.pinBox1);
        pinBox2 = (TextView) findViewById(R.id.pinBox2);
        pinBox3 = (TextView) findViewById(R.id.pinBox3);
        pinBoxes = new TextView[4];
        pinBoxes[0]=pinBox0;
        pinBoxes[1]=pinBox1;
        pinBoxes[2]=pinBox2;
        pinBoxes[3]=pinBox3;
        statusView = (TextView) findViewById(R.id.statusMessage);

        View.OnClickListener numbListener = new View.OnClickListener()
        {
            @Override
            public void
            onClick(View view)
            {
                if ( locked ){
                    return;
                }

                Button button = ((Button)view);

                // Below four digits a tap appends its button text, and box (new length minus 1)
                // gets the mask "8", so the third digit fills box 2.
                if ( enteredPin.length() < 4 ) {
                    enteredPin += button.getText();

                    Log.v("PinView", "User entered digits=" + enteredPin.length());

                    pinBoxes[enteredPin.length()-1].setText("8");
                    // The fourth digit triggers the stage's check without a separate confirm
                    // button.
                    if ( enteredPin.length() == 4 ) {
                        String userPin = enteredPin;

                        if ( mode.equals( "auth" ) ) {
                            // Defaults to an empty string when no hash has been saved.
                            String storedHash = prefs.getString( "Hash", "" );
                            String enteredHash = KioskUtil.md5Hex( userPin );

                            // On a match the boxes are cleared and the keypad is rebound for the
                            // 'new' stage, which also resets enteredPin.
                            if (storedHash.equals( enteredHash ) ){
                                pinBoxes[0].setText("");
                                pinBoxes[1].setText("");
                                pinBoxes[2].setText("");
                                pinBoxes[3].setText("");
                                setupPinView("new");
                            }else{
                                // On a mismatch the mode stays 'auth', so after ResetTask unlocks
                                // the keypad the user retries the current PIN.
                                statusView.setTextColor(Color.RED);
                                statusView.setText(getResources().getString(R.string.WrongPIN));
                                locked = true;
                                Log.v("PinView", "Wrong PIN");
                                new ResetTask().execute("");
                            }
                        }else if ( mode.equals( "new" ) ) {
                            // Only stored here; the next stage compares against it.
                            newPin=userPin;
                            pinBoxes[0].setText("");
                            pinBoxes[1].setText("");
                            pinBoxes[2].setText("");
                            pinBoxes[3].setText("");
                            setupPinView("repeat");
                        }else if ( mode.equals( "repeat" ) ) {
                            // A mismatch locks and resets like a wrong PIN but stays in 'repeat',
                            // so only the confirmation is retyped.
                            if ( userPin.equals(newPin) ){
                                Log.d("Settings", "HttpTask Request ... " );
                                newHash = KioskUtil.md5Hex( userPin );
                                // The query carries the stored point id and the currently stored
                                // hash along with the new PIN; Mode=updateGG is what routes the
                                // reply in onPostExecute.
                                String url = "http://pc.kiosk.example/jsonreg.php?" +
                                        "Mode=updateGG&PointId=" +
                                        prefs.getInt( "PointId", 0 ) +
                                        "&pin=" +
                                        prefs.getString( "Hash", "" ) +
                                        "&new=" +
                                        userPin;
                                // Logs only the part before '?', so no query parameters reach the
                                // log.
                                Log.d("PinView", "url: "+url.substring(0, url.indexOf('?')));
                                HttpTask ht = new HttpTask();
                                try {
                                    ht.execute(url);
                                }catch(Exception e){
                                    Log.d("Settings", "ht.execute(url) error: "+e );
                                }
                            }else{
                                statusView.setTextColor(Color.RED);
                                statusView.setText(getResources().getString(R.string.WrongPIN));
                                locked = true;
                                Log.v("PinView", "Wrong PIN");
                                new ResetTask().execute("");
                            }
                        }
                    }
                }else{
                    pinBoxes[0].setText("");
                    pinBoxes[1].setText("");
                    pinBoxes[2].setText("");
                    pinBoxes[3].setText("");
                    enteredPin = "";
                    statusView.setText("");
                    enteredPin += button.getText();

                    Log.v("PinView", "User entered digits=" + enteredPin.length());

                    pinBoxes[enteredPin.length()-1].setText("8");
                }
            }
        };
        // All ten digit buttons share one listener, which reads the digit from the button's text.
        button0 = (Button) findViewById( R.id.button0 );
        button0.setOnClickListener( numbListener );
        button1 = (Button) findViewById( R.id.button1 );
        button1.setOnClickListener( numbListener );
        button2 = (Button) findViewById( R.id.button2 );
        button2.setOnClickListener( numbListener );
        button3 = (Button) findViewById( R.id.button3 );
        button3.setOnClickListener( numbListener );
        button4 = (Button) findViewById( R.id.button4 );
        button4.setOnClickListener( numbListener );
        button5 = (Button) findViewById( R.id.button5 );
        button5.setOnClickListener( numbListener );
        button6 = (Button) findViewById( R.id.button6 );
        button6.setOnClickListener( numbListener );
        button7 = (Button) findViewById( R.id.button7 );
        button7.setOnClickListener( numbListener );
        button8 = (Button) findViewById( R.id.button8 );
        button8.setOnClickListener( numbListener );
        button9 = (Button) findViewById( R.id.button9 );
        button9.setOnClickListener( numbListener );
        deleteButton = (Button)findViewById( R.id.buttonDeleteBack );

        Button returnButton = (Button)findViewById( R.id.toMenu );
        // Opens Settings on top of this screen without finishing it.
        returnButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void
            onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(), Settings.class );

                startActivity(intent);

            }
        } );
    }


    /**
     * Closes this screen and opens Settings instead of just returning to the previous one.
     */
    @Override
    public void
    onBackPressed()
    {
        finish();
        startActivity(new Intent(getApplicationContext(), Settings.class));
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle( "PM Recharger -> Settings" );
        // These preferences hold Hash, PointId, AgentId and Rest; setContentView must come before
        // setupPinView because setupPinView calls findViewById, and the flow always starts in
        // 'auth'.
        prefs = getSharedPreferences("ICANAPP",Context.MODE_PRIVATE);
        setContentView(R.layout.settingsupdpin);
        setupPinView( "auth" );
    }


    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        // The action-bar home button only closes this screen, unlike the back key, which also
        // opens Settings.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Sleeps two one-second intervals off the main thread, then onPostExecute, on the main thread,
     * clears the boxes, status text and entry and unlocks the keypad.
     */
    private class ResetTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String
        doInBackground(String... params)
        {
            for (int i=0; i<2; ++i) {
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
            return "Executed";
        }

        @Override
        protected void
        onPostExecute(String result)
        {
            statusView.setText("");
            pinBoxes[0].setText("");
            pinBoxes[1].setText("");
            pinBoxes[2].setText("");
            pinBoxes[3].setText("");
            enteredPin = "";
            locked = false;

            return;
        }

        @Override
        protected void
        onPreExecute() {}

        @Override
        protected void
        onProgressUpdate(Void... values) {}
    }

    /**
     * Performs one GET and returns the body with its lines joined without separators, or a plain
     * error string.
     */
    public class HttpTask extends AsyncTask<String, Void, String> {
        @Override
        protected String
        doInBackground( String... params )
        {
            URL url = null;

            try {
                url = new URL(params[0]);
                Uri uri = Uri.parse(url.toString());
                // Kept so onPostExecute knows which request this reply belongs to.
                requestMode = uri.getQueryParameter("Mode");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                int responseCode = connection.getResponseCode();
                // A non-200 code yields "Fail (code)" and an IOException yields a message; neither
                // parses as JSON, so onPostExecute keeps ResCode at -1.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer sb = new StringBuffer();
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                    in.close();
                    return sb.toString();
                }else {
                    return "Fail (" +  responseCode + ")";
                }
            } catch(IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        @Override
        protected void
        onPostExecute(String result)
        {
            // The dialog is created in onPreExecute, which runs before this, so it is non-null
            // here.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            JSONObject j = null;
            JSONArray s = null;
            // the server description is shown in the error view
            descriptionView = (TextView) findViewById(R.id.myError);

            Log.d("Settings", "onPostExecute:" + result+" myMode:"+requestMode);

            int ResCode=-1;
            String jsDescription="";
            int jsAgentId=0;
            String jsAgentName="";
            String jsRest="";

            try {
                j = new JSONObject( result );
                // ResCode is parsed first; a missing or non-numeric value throws
                // NumberFormatException, skipping every field below and leaving all defaults. For
                // a missing key optString returns "" rather than null, so each following branch
                // runs, and optInt or optJSONArray supply 0 or null.
                ResCode = Integer.parseInt( j.optString("ResCode") );
                if ( j.optString("Services") != null ) {
                    s = j.optJSONArray("Services");
                }
                if ( j.optString("Description") != null ) {
                    jsDescription = j.optString("Description");
                }
                if ( j.optString("AgentId") != null ) {
                    jsAgentId = j.optInt("AgentId");
                }
                if ( j.optString("AgentName") != null ) {
                    jsAgentName = j.optString("AgentName");
                }
                if ( j.optString("PointId") != null ) {
                    pointId = j.optInt("PointId");
                }
                if ( j.optString("Rest") != null ) {
                    jsRest = j.optString("Rest");
                }
            }catch (JSONException | NumberFormatException e) {
                Log.d("Settings", "Auth JSONException error: " + e);
                e.printStackTrace();
            }
            Log.d("Settings", "ResCode: " + ResCode+"\n");

            // Only an updateGG reply changes state; any other mode is ignored.
            switch ( requestMode ) {
                case "auth": break ;
                case "updateGG":
                    if ( ResCode == 0 ) {
                        Log.d("Settings", "ResCode: " + ResCode + "\nPointId:" + pointId);
                        SharedPreferences.Editor editor = prefs.edit();

                        // AgentId and PointId are written only while the stored value is 0, so an
                        // existing id is kept: stored PointId 17 with reply PointId 5 stays 17.
                        // Rest and Hash are always replaced on success.
                        int myAgentId = prefs.getInt("AgentId", 0);
                        int myPointId = prefs.getInt("PointId", 0);
                        if ( myAgentId == 0 ) {
                            editor.putInt("AgentId", jsAgentId);
                            editor.apply();
                        }
                        if ( myPointId == 0 ) {
                            editor.putInt("PointId", pointId);
                            editor.apply();
                        }
                        editor.putString( "Rest", jsRest );
                        editor.putString( "Hash", newHash );
                        editor.apply();

                        Button returnButton = (Button)findViewById( R.id.toMenu );
                        LinearLayout pinBox = (LinearLayout) findViewById(R.id.pinBox);
                        TableLayout numericPad = (TableLayout) findViewById(R.id.numericPad);

                        // On success the PIN boxes and keypad are hidden and only the return
                        // button remains; on failure the keypad stays so the user can enter a PIN
                        // again.
                        pinBox.setVisibility(View.GONE);
                        numericPad.setVisibility(View.GONE);

                        returnButton.setVisibility(View.VISIBLE);
                        descriptionView.setText(jsDescription);
                    }else {
                        descriptionView.setText(jsDescription);
                    }
                    Log.d("Settings", "Description:" + jsDescription);
                    break;
                default: break ;
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; the dialog cannot be cancelled, so it
            // blocks input until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(SettingsUpdPIN.this);
            progressDialog.setMessage("Il est en train de charger....");
            progressDialog.setTitle(R.string.wait);
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }
}

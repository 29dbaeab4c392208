/*
 * Lets an agent view and edit a point's profile on a remote JSON service. On creation it reads
 * PointId and Hash from the ICANAPP preferences and starts a getPoint request, whose reply fills
 * the region picker, the city autocomplete and the address fields. The submit button checks those
 * fields and, if they pass, sends an updatePoint request with the values URL-encoded. Both
 * requests go through RequestTask, which fetches the URL off the main thread and then, back on it,
 * uses the Mode stored in lastMode to either fill the form or show the update result. The
 * progressDialog and lastMode fields are shared between the activity and its tasks.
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
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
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

public class SettingsUpdProfile extends Activity {
	private SharedPreferences prefs;
	private	TextView	responseText;	
	private String deviceSerial;
	
	/**
	 * RequestTask.doInBackground sets this from the request's Mode query parameter, and
	 * onPostExecute reads it to decide how to handle the reply. It starts empty, so a reply
	 * without a recorded mode matches no case.
	 */
	private String lastMode = "";
	/**
	 * Set from the PointId of the latest reply when present. It is only logged; both requests read
	 * PointId from the preferences instead.
	 */
	public int pointId;
	ProgressDialog	progressDialog;
	/**
	 * Reset at each submit click and set by both the click-time checks and the text-change
	 * validators. The updatePoint request is sent only while this stays false.
	 */
	boolean hasErrors = false;
	/**
	 * Keeps each click from attaching another set of text-change validators to the same fields.
	 */
	boolean validatorsAdded = false;
	
	@Override
	public void onBackPressed()
	{
			// Back closes this screen and then starts the Settings activity directly, instead of
			// relying on the back stack.
			finish();  
		startActivity( new Intent(getApplicationContext(), Settings.class));
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	setTitle("PM Recharger -> Settings");
    	// The Android ID is later sent as the serial parameter of updatePoint.
    	deviceSerial = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
    	prefs = getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
		RequestTask myReq;
		String	myUrl;
		String myMode = "getPoint";
		int PointId = prefs.getInt("PointId", 0);
		final String hash = prefs.getString("Hash", "");
		// PointId defaults to 0 and Hash to an empty string when the preferences lack them. The
		// hash is sent as the pin parameter.
		myUrl="http://pc.mobile-recharge.example/jsonreg.php?Mode="+myMode+"&PointId="+PointId+"&pin="+hash;
	    // the pin is masked so it does not end up in the log
	    Log.d("Settings", "getPoint Request ... " + myUrl.replace("&pin="+hash, "&pin=***"));
			// The task starts before setContentView. This works because onPostExecute runs on the
			// main thread only after onCreate has returned, so the views it looks up already
			// exist.
			myReq = new RequestTask();
			try {	myReq.execute	(myUrl);	}
			catch (Exception e) { 				
				Log.d("Settings", "getPoint error: "+e);
			};

	    setContentView(R.layout.regpoint);
		responseText = (TextView) findViewById(R.id.txtResponseId);
        NumberPicker np;

        np = (NumberPicker) findViewById(R.id.region);
        np.setMinValue(0);
        // The picker's values 0 to regions.length-1 index KioskUtil.regions. The server and the
        // city arrays count regions from 1.
        np.setMaxValue(KioskUtil.regions.length-1);
        np.setDisplayedValues(KioskUtil.regions);
        KioskUtil.setPickerTextColor(np,Color.BLACK);
        TextView agentInfo = (TextView) findViewById(R.id.AgentInfo);
        agentInfo.setText("Agent Id: "+prefs.getInt("AgentId", 0)+" "+prefs.getString("AgentName", ""));
        
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		        AutoCompleteTextView textView;
		        // load the city list of the selected region
		        int resid = getResources().getIdentifier("r" + (newVal+1), "array", getPackageName());
		        String[] myResArray = getResources().getStringArray(resid);
		        
		        textView = (AutoCompleteTextView) findViewById(R.id.city);
		         ArrayAdapter<String> adapter = new 
		           ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1,myResArray);
		        textView.setAdapter(adapter);
		        textView.setThreshold(1);
			}
		});
		// Until a region is chosen, the city list defaults to r1, which matches picker value 0.
		String[] r1 = getResources().getStringArray(R.array.r1);
		AutoCompleteTextView textView;
        textView = (AutoCompleteTextView) findViewById(R.id.city);
         ArrayAdapter<String> adapterDef = new 
           ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,r1);
        textView.setAdapter(adapterDef);
        // Suggestions appear after the first typed character.
        textView.setThreshold(1);
        Log.d("AutoComplete", "AutoComplete ... " + r1.length);
		Button	b;
		b= (Button) findViewById(R.id.submitPoint);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     hasErrors = false;
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS); 

				NumberPicker np3 = (NumberPicker) findViewById(R.id.region); 
				EditText city = (EditText) findViewById(R.id.city);
				EditText street = (EditText) findViewById(R.id.street);
				EditText house = (EditText) findViewById(R.id.house);
				EditText phone = (EditText) findViewById(R.id.phone);
				EditText contact = (EditText) findViewById(R.id.contact);
				// These validators run on later edits and set hasErrors as the user types. The
				// house check, which needs at least one character, exists only here and not among
				// the click-time checks below.
				if (!validatorsAdded) city.addTextChangedListener(new TextChangeListener(city) {
					@Override
						public void onValueChanged(TextView myView, String myText) {  
							if (myText.trim().length() < 3)
							{
								myView.setError("Le nom de la ville est obligatoire!");
								hasErrors = true;
							}
					}  
				}  
				);	
				if (!validatorsAdded) street.addTextChangedListener(new TextChangeListener(street) {
					@Override
						public void onValueChanged(TextView myView, String myText) {  
							if (myText.trim().length() < 3)
							{
								myView.setError("Le nom de la rue est obligatoire!");
								hasErrors = true;
							}
					}  
				}  
				);	
				if (!validatorsAdded) house.addTextChangedListener(new TextChangeListener(house) {
					@Override
						public void onValueChanged(TextView myView, String myText) {  
							if (myText.trim().length() < 1)
							{
							myView.setError("Le nom de la maison est obligatoire!");
							hasErrors = true;
							}
					}  
				}  
				);	
				if (!validatorsAdded) phone.addTextChangedListener(new TextChangeListener(phone) {
					@Override
						public void onValueChanged(TextView myView, String myText) {  
							// Accepts an optional leading plus followed by 10 to 13 digits and
							// nothing else. For example, 0612345678 passes with ten digits,
							// +33612345678 passes with eleven, and 06 12 34 56 78 fails because of
							// the spaces.
							if (!myText.trim().matches("^[+]?[0-9]{10,13}$"))
							{
							    myView.setError("Le numéro de téléphone entré n'est pas correct!\n" +
							    		"Utilisez s'il vous plaît 06xxxxxxxx format");
							    hasErrors = true;
							}
					}  
				}  
				);	
				if (!validatorsAdded) contact.addTextChangedListener(new TextChangeListener(contact) {
					@Override
						public void onValueChanged(TextView myView, String myText) {  
							if (myText.trim().length() < 3)
							{
							myView.setError("Le nom du contact est obligatoire!");
							hasErrors = true;
							}
					}  
				}  
				);	
				validatorsAdded = true; // the listeners above are added at the first click only

				int AgentId = prefs.getInt("AgentId", 0);
                // Converts the zero-based picker value to the server's one-based region, so picker
                // value 0 sends region 1.
                int 	regionindex = np3.getValue()+1;
                String 	cityvalue = city.getText().toString(); 
                String 	streetvalue = street.getText().toString();
                String 	housevalue = house.getText().toString();
                String 	phonevalue = phone.getText().toString();
                String 	contactvalue = contact.getText().toString();
                
				if (cityvalue.trim().length() < 3)
				{
				    city.setError("Le nom de la ville est obligatoire!");
				    hasErrors = true;
				}
				if (streetvalue.trim().length() < 3)
				{
				    street.setError("Le nom de la rue est obligatoire!");
				    hasErrors = true;
				}
				if (!phonevalue.trim().matches("^[+]?[0-9]{10,13}$"))
				{
				    phone.setError("Le numéro de téléphone entré n'est pas correct!\n" +
				    		"Utilisez s'il vous plaît 06xxxxxxxx format!");
				    hasErrors = true;
				}
				if (contactvalue.trim().length() < 3)
				{
				    contact.setError("Le nom du contact est obligatoire!");
				    hasErrors = true;
				}
				// Send requests if no errors are aware of
				if (!hasErrors){
					// Every text value is URL-encoded before it is appended. AgentId is an int and
					// is appended directly.
					String data = "&region="+KioskUtil.urlEncode(""+regionindex+"");
					data = data + "&city="+KioskUtil.urlEncode(cityvalue);
					data = data + "&street="+KioskUtil.urlEncode(streetvalue);
					data = data + "&house="+KioskUtil.urlEncode(housevalue);
					data = data + "&phone="+KioskUtil.urlEncode(phonevalue);
					data = data + "&contact="+KioskUtil.urlEncode(contactvalue);
					data = data + "&serial="+KioskUtil.urlEncode(deviceSerial);
					data = data + "&AgentId="+AgentId;
					final String hash = prefs.getString("Hash", "");
					int PointId = prefs.getInt("PointId", 0);
					RequestTask myReq;
					String	myUrl;
					String myMode = "updatePoint";
					// The Sign parameter is the result of KioskUtil.hmacSha256 applied to the
					// stored hash and the agent id as a string.
					myUrl="http://pc.mobile-recharge.example/jsonreg.php?Mode="+myMode+"&PointId="+PointId+"&pin="+hash+"&"+data+"&Sign="+KioskUtil.hmacSha256(hash, ""+AgentId);
				    // the pin is masked so it does not end up in the log
				    Log.d("Settings", "updatePoint Request ... " + myUrl.replace("&pin="+hash, "&pin=***"));
						myReq = new RequestTask();
						try {	myReq.execute	(myUrl);	}
						catch (Exception e) { 				
							Log.d("Settings", "updatePoint error: "+e);
						};
						
				}
		    }
		});
    }

	/**
	 * Performs one GET per execution. doInBackground returns the response body or an error text,
	 * and onPostExecute parses it as JSON on the main thread according to lastMode.
	 */
	public class RequestTask extends AsyncTask<String, Void, String>	{

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;
			try {
			    URL url = new URL(uri[0]);
			    Uri myU = Uri.parse(url.toString());
			    // The mode is recorded before connecting, so a failed connection still knows its
			    // mode. Only a malformed URL, which throws at the URL constructor first, leaves
			    // the previous value in place.
			    lastMode = myU.getQueryParameter("Mode");
			    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			    int responseCode = urlConnection.getResponseCode();
			    // Only status 200 returns the body. Any other status returns text such as Fail
			    // (404), which then fails JSON parsing in onPostExecute.
			    if(responseCode == HttpURLConnection.HTTP_OK){
			        BufferedReader reader =
			        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			 
			        // Reading response
			        StringBuffer sb = new StringBuffer();
			        String line;
			        // readLine drops line terminators, so a multi-line body is joined without
			        // breaks. JSON parsing is unaffected.
			        while ((line = reader.readLine()) != null)
			            sb.append(line);
			        reader.close();
			        responseString = sb.toString();
			    } else responseString = "Fail ("+responseCode+")";
			} catch (IOException e) {
				responseString = "Unable to retrieve web page. URL may be invalid.";
			}
		    return responseString;
		}
		@Override
		protected void onPostExecute(String result) {
		    // Closes the dialog opened in onPreExecute before the reply is handled.
		    if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		    Log.d("Settings", "onPostExecute:"+result+" myMode:"+lastMode);

    		int		regionIndex = 0;
		      	String  cityStr = "";
		    	String  streetStr = "";
		    	String  houseStr = "";
		    	String  phoneStr = "";
		    	String  contactStr = "";
		    	String  description = "";
    		// -1 marks a reply that could not be read. If the body is not JSON, or ResCode is
    		// missing so parseInt gets an empty string, the exception is caught and ResCode stays
    		// -1. The mode's else branch then shows description, which is still empty at that
    		// point.
    		int ResCode = -1;
    		try {
	            JSONObject jsonObj = new JSONObject(result);
	            ResCode    	  = Integer.parseInt( jsonObj.optString("ResCode"));
				// Each field is read only when it is present and not JSON null; otherwise the
				// default above stays. Contact keeps its empty default without an else branch.
				if (!jsonObj.isNull("PointId")) pointId = jsonObj.optInt("PointId",0);
				if (!jsonObj.isNull("Description")) description = jsonObj.optString("Description",null);
				else description = "";
				if (!jsonObj.isNull("region")) regionIndex = jsonObj.optInt("region",0);
				if (!jsonObj.isNull("city")) cityStr = jsonObj.optString("city",null);
				else cityStr = "";
				if (!jsonObj.isNull("street")) streetStr = jsonObj.optString("street",null);
				else streetStr = "";
				if (!jsonObj.isNull("house")) houseStr = jsonObj.optString("house",null);
				else houseStr = "";
				if (!jsonObj.isNull("phone")) phoneStr = jsonObj.optString("phone",null);
				else phoneStr = "";
				if (!jsonObj.isNull("contact")) contactStr = jsonObj.optString("contact",null);
            }
            catch (JSONException | NumberFormatException e)
            {
                Log.d("Settings", "Auth JSONException error: "+e);
                e.printStackTrace();
			}
		    Log.d("Settings", "ResCode: "+ResCode+"\n");
		    switch (lastMode){
		    case "updatePoint":{
			    // ResCode 0 means success in both modes; any other value shows the server's
			    // description instead.
			    if (ResCode == 0){
					Log.d("Settings", "ResCode: "+ResCode+"\nPointId:"+pointId);
					responseText.setTextColor(Color.BLUE);  
					responseText.setText(R.string.updated);
				} else {
					responseText.setText(description);
					Log.d("Settings", "Description:"+description);
				}
		    	break;
		    }
		    case "getPoint":{
			    if (ResCode == 0){
					Log.d("Settings", "ResCode: "+ResCode+"\nPointId:"+pointId);
					NumberPicker np3 = (NumberPicker) findViewById(R.id.region); 
					// Converts the server's one-based region back to the picker's zero-based
					// value, so region 3 selects picker value 2.
					np3.setValue(regionIndex-1);
					EditText city = (EditText) findViewById(R.id.city);
					city.setText(cityStr);
					EditText street = (EditText) findViewById(R.id.street);
					street.setText(streetStr);
					EditText house = (EditText) findViewById(R.id.house);
					house.setText(houseStr);
					EditText phone = (EditText) findViewById(R.id.phone);
					phone.setText(phoneStr);
					EditText contact = (EditText) findViewById(R.id.contact);
					contact.setText(contactStr);
				    SharedPreferences.Editor edit = prefs.edit();
					// Stores the address as street, house and city. For example, street Main,
					// house 5 and city Lyon give Main 5, Lyon. apply writes it asynchronously.
					edit.putString("Footer", streetStr+" "+houseStr+", "+cityStr);		    	
				    edit.apply();
				} else {
					responseText.setText(description);
					Log.d("Settings", "Description:"+description);
				}
		    	break;
		    }
		    }
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
		    		// Every request shows a new non-cancelable dialog and stores it in the shared
		    		// field that onPostExecute dismisses.
		    		progressDialog = new ProgressDialog(SettingsUpdProfile.this); 
		            progressDialog.setMessage("Il est en train de charger....");  
		            progressDialog.setTitle(R.string.wait);  
		            progressDialog.show();  
		            progressDialog.setCancelable(false);  
		            progressDialog.setCanceledOnTouchOutside(false);
		}		
		
	}
	 
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button only closes this screen and does not start Settings the way
        // onBackPressed does.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
}

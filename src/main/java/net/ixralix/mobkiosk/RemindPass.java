/*
 * Asks the server to send a password reminder to a phone number the user types in. While the user
 * types, the phone field formats itself as pairs of digits separated by dashes, and the keyboard
 * hides once the number is complete. The reminder button strips the dashes, checks that the field
 * is not empty and sends a remind request through a ServerRequestTask whose onPostExecute shows
 * the server's Description. On ResCode 0 the form is hidden and MainActivity is started; back
 * starts IndexForm instead.
 */
package net.ixralix.mobkiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.ixralix.mobkiosk.util.ServerRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindPass extends Activity{
    private TextView responseView;
    public String baseUrl = "http://kiosk.example";
    /**
     * Holds the last character of the field before the current edit; the watcher checks it so that
     * a deleted dash is not put back.
     */
    String lastChar = "";
    InputMethodManager inputMethodManager;

    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getApplicationContext(),IndexForm.class));
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remindpass);

        final Activity activity = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        responseView = (TextView) findViewById(R.id.txtResponseId);
        Button reminderButton = (Button) findViewById(R.id.reminder);
        final EditText phoneEditText   = (EditText) findViewById(R.id.phone);
        // Forces the soft keyboard open when the screen appears, so the user can start typing the
        // number at once.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        phoneEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // lastChar is recorded only when the text has at least two characters; with
                // shorter text the earlier value stays.
                int pos = phoneEditText.getText().toString().length();
                if (pos > 1){
                    lastChar = phoneEditText.getText().toString().substring(pos -1);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                int pos = phoneEditText.getText().toString().length();
                // When a dash is deleted, lastChar is "-" before the edit, so backspace turning
                // 12-34- into 12-34 leaves length 5 without adding the dash again.
                if (!lastChar.equals("-")){
                    // Lengths 2, 5, 8 and 11 add a dash after each pair, so typing 1234567890
                    // gives 12-34-56-78-90, which is 14 characters.
                    if (pos == 2 || pos == 5 || pos == 8 || pos == 11) {

                        // append changes the text and fires this watcher again; the new length of
                        // 3, 6, 9 or 12 is not in the list, so the nested call adds nothing.
                        phoneEditText.append("-");
                    }
                    // At 14 characters the number is complete, and the keyboard is hidden.
                    if (pos == 14) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        //Find the currently focused view, so we can grab the correct window token from it.
                        View view = activity.getCurrentFocus();
                        if (view == null) {
                            // getCurrentFocus can return null, so a new View is used to give
                            // getWindowToken an object to be called on.
                            view = new View(activity);
                        }
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });

        // Puts the cursor after any existing text, so new digits and dashes are added at the end.
        phoneEditText.setSelection(phoneEditText.getText().length());

        reminderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean cancel = false;
                // The response text is cleared before each attempt, so an old message does not
                // stay on screen while the new request runs.
                responseView = (TextView) findViewById(R.id.txtResponseId);
                responseView.setText("");

                // Dashes are removed, so 12-34-56-78-90 is sent as 1234567890; a field holding
                // only dashes counts as empty.
                String phone = phoneEditText.getText().toString().replace("-", "");

                if (TextUtils.isEmpty(phone)) {
                    phoneEditText.setError(getString(R.string.error_field_required));
                    cancel = true;
                }

                if (!cancel) {
                    System.out.println("Send Remind Pass request");
                    String url = baseUrl + "/jsonreg.php?mode=remind&Phone=" + phone;
                    // the answer is handled when the task ends, so the UI thread is not held
                    AsyncTask<String, Void, String> ht = new ServerRequestTask(activity, "remind") {
                        @Override
                        protected void onPostExecute(String result) {
                            // The base ServerRequestTask handling runs before the response is
                            // interpreted here.
                            super.onPostExecute(result);
                            try{
                                JSONObject jsonObj = new JSONObject(result);
                                // A missing ResCode makes optString return an empty string, so
                                // parseInt throws NumberFormatException and the no-connection
                                // message is shown; the same happens when the result is not JSON.
                                int responseCode = Integer.parseInt(jsonObj.optString("ResCode"));
                                String description = jsonObj.optString("Description");
                                // On success the input, its prompt and the button are hidden, so
                                // the request cannot be repeated from this screen, and
                                // MainActivity is started.
                                if (responseCode == 0) {
                                    findViewById(R.id.phone).setVisibility(View.GONE);
                                    findViewById(R.id.enterPhone).setVisibility(View.GONE);
                                    findViewById(R.id.reminder).setVisibility(View.GONE);
                                    responseView.setText(description + getResources().getString(R.string.receiveSMS));
                                    Intent intent = new Intent(activity, MainActivity.class);
                                    startActivity(intent);
                                }else{
                                    responseView.setText(description);
                                    System.out.println("Description:" + description);
                                }
                            }catch(JSONException | NumberFormatException e) {
                                e.printStackTrace();
                                responseView.setText(R.string.noConnection);
                            }
                        }
                    };

                    try {
                        // An AsyncTask can run only once, and a new one is created on every click,
                        // so each click sends its own request.
                        ht.execute(url);
                    } catch (Exception e) {
                        System.out.println("ht.execute(url) error: " + e);

                    }

                }

            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}

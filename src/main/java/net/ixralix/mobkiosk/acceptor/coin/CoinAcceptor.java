/*
 * Drives a ccTalk coin acceptor over USB from a test screen. It opens the device, reads its
 * identity, sends single commands picked from a list, polls for inserted coins against a stored
 * order amount, and writes new firmware to the device. Single commands run on the UI thread from
 * the Run button. Polling runs in PollTask on a pool thread until the shared polling flag is
 * cleared by the confirm dialog's cancel button, and credits arrive through onCoinEvent. Firmware
 * text comes from a server list, a typed URL or a local file, and reaches flashFirmware on a new
 * thread, which sends a header packet and then each data block as command 100. The download
 * dialog's views must be bound by the update button before the fetch and flash code touches them,
 * and all paths reuse the connection and ccTalk objects once they exist.
 */
package net.ixralix.mobkiosk.acceptor.coin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.ConfirmDialog;
import net.ixralix.mobkiosk.util.FileChooserDialog;
import net.ixralix.mobkiosk.util.KioskUtil;

public class CoinAcceptor extends FragmentActivity implements CoinListener {

    /**
     * Header text for the screen; scanUsbDevices replaces it with the fixed header followed by the
     * device's serial number, revision and firmware date.
     */
    TextView titleText;

    /**
     * Static reference to this activity, set in onCreate. It is used as the Context for toasts,
     * alerts, USB lookup and ccTalk construction.
     */
    static Context appContext;

    public static final String TAG = CoinAcceptor.class.getSimpleName();
    private UsbManager usbManager;
    /**
     * USB link to the acceptor. It is opened in onCreate, scanUsbDevices or the Run button, each
     * only while it is still null, and closed in onDestroy.
     */
    SspUsbConnection connection;
    /**
     * Protocol wrapper over connection, created on first need by the scan, Run or Poll paths and
     * then reused. Its static commandSpecs map is changed in place by flashing and scanning.
     */
    private CcTalkCoinAcceptor ccTalk;

    /**
     * errorText and the other download-dialog fields below are bound only when the update button
     * opens that dialog; the fetch task and flashFirmware write to them afterwards.
     */
    TextView errorText;
    private TextView newUpdateText;
    /**
     * Poll dialog labels, looked up by PollTask from the current dialog and written by
     * onCoinEvent.
     */
    TextView insertedText, remainText, outputText;
    LinearLayout updateBlock, serverLayout, urlLayout;
    EditText urlEdit;
    Button flashButton;                                 //Dialog Flash button

    ListView fileList;
    FileChooserDialog fileBrowser;
    ImageView updateImage;
    RadioGroup sourceGroup;                             //Dialog Radio Group

    /**
     * Last percentage computed by flashFirmware. The runnable posted to handler reads this field
     * when it runs, so it shows the value current at that moment rather than at posting time.
     */
    private int progress = 0;
    /**
     * Progress dialog for one flash run. It is created on the UI thread before the flashing thread
     * starts, and it is dismissed by whichever of flashFirmware or the thread wrapper finds it
     * still showing.
     */
    ProgressDialog flashDialog;
    ProgressDialog loadingDialog;
    /**
     * Set in FirmwareFetchTask.doInBackground from the URL's Mode query parameter, and read in
     * onPostExecute to choose between listing versions and flashing.
     */
    private String mode = ""; // Request mode
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the flashing thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Last ccTalk reply, shared by scanUsbDevices and the polling loop.
     */
    byte[] response = null;
    /**
     * Loop condition for PollTask. buttonPoll sets it to true before starting the task, and the
     * dialog's cancel button clears it.
     */
    boolean polling = true;
    /**
     * Running total of credited coin values; onCoinEvent is the only place that changes it.
     */
    Double amount = 0.0;

    /**
     * Preferences file ICANAPP. buttonPoll stores the order there, and onCoinEvent reads Amount
     * back to show what remains.
     */
    private SharedPreferences prefs;                    //Shared preferences
    /**
     * Holds either the poll ConfirmDialog or the firmware download dialog, whichever was opened
     * last. PollTask and the flash button look up views through it.
     */
    private Dialog dialog;
    private TextView logView;

    //~ Methods ----------------------------------------------------------------------------------
    private boolean  flashFirmware(String hexSrc) {
        // Parses a firmware text and writes it to the device as command 100. It sends a header
        // packet built from the [Source] and [CompBlock] sections, then one packet per numbered
        // block section. On any parse error or rejected packet it closes the dialog, shows an
        // error and returns false.
        int days =  daysSinceDate(); // days since reference date
        int date =  encodeDate(); // current date

        // DOTALL lets each group span lines: group 1 is the text between [Source] and [CompBlock],
        // and group 2 is the text between [CompBlock] and [Block0000].
        Matcher mainPack = Pattern.compile("\\[Source\\](.*)\\[CompBlock\\](.*)\\[Block0000\\]", Pattern.DOTALL).matcher(hexSrc);
        // These defaults remain when the header pattern is not found: zero blocks, no extra
        // payload length and no comp-block data.
        Integer blocks = 0;
        Integer length = 0;
        String dataStr = "";

        if (  mainPack.find( ) ) {
            String[] blck = mainPack.group(1).split("\n");
            for(String b_item : blck) {
                // Only key=value lines are examined; the key is the text before the first '='.
                if (Pattern.compile("=").matcher (b_item).find() ) {
                    String[] b_data = b_item.split("=");
                    if (b_data[0].equals("Blocks")) {
                        try {
                            // The substring drops the last character. That character is the
                            // carriage return left on each line, because both the fetch task and
                            // the local reader join lines with \r\n while this code splits on \n.
                            // For example, "Blocks=12\r" gives 12.
                            blocks = Integer.parseInt(b_data[1].substring(0, b_data[1].length()-1));
                        }
                        catch (Exception e ) {
                            Log.d("usb","Integer.parseInt error:"+e.toString());
                            if (flashDialog.isShowing()) {
                                flashDialog.dismiss();
                            }
                            runOnUiThread(() -> errorText.setText("Flashing Error!\nTry again"));
                            return  false;
                        }
                    }
                }
            }
            // The compression block supplies the payload length and the comma-separated byte
            // values carried inside the header packet.
            String[] c_block = mainPack.group(2).split("\n");

            for(String d_item : c_block) {
                if (Pattern.compile("=").matcher (d_item).find() ) {
                    String[] d_data = d_item.split("=");

                    if (d_data[0].equals("Length")) {
                        try {
                            length = Integer.parseInt(d_data[1].substring(0, d_data[1].length() - 1));
                        }
                        catch (Exception e ) {
                            Log.d("usb","Integer.parseInt error:"+e.toString());
                            if (flashDialog.isShowing()) {
                                flashDialog.dismiss();
                            }
                            runOnUiThread(() -> errorText.setText("Flashing Error!\nTry again"));
                            return  false;
                        }
                    }
                    if (d_data[0].equals("Data")) {
                        // Kept as text here; it is converted to bytes only after the header fields
                        // are filled.
                        dataStr = d_data[1].substring(0, d_data[1].length()-1);
                    }
                }
            }
        }
        // Seven header bytes come before the payload: the key, two bytes for the block count, two
        // for days and two for the packed date. For example, Length=20 gives a 27-byte packet.
        length += 7;
        byte[] reqStr = new byte[length]; // flashing start key

        reqStr[0] = 0x01; // key
        // Two-byte fields are written high byte first, so 300 blocks gives 0x01 then 0x2C.
        reqStr[1] = (byte) ((blocks >> 8) & 0xFF); // count blocks of firmware
        reqStr[2] = (byte) (blocks & 0xFF);
        reqStr[3] = (byte) ((days >> 8) & 0xFF); // days
        reqStr[4] = (byte) (days & 0xFF);
        reqStr[5] = (byte) ((date >> 8) & 0xFF); // date
        reqStr[6] = (byte) (date & 0xFF);

        // Each comma-separated decimal value fills one payload byte, starting at index 7 right
        // after the header.
        String[] bytesData = dataStr.split(",");

        for (int i=0; i < bytesData.length; i++) {
            try {
                // Values above 127 wrap when cast; for example, 200 is stored as -56. The & 0xFF
                // used when logging recovers 200.
                reqStr[7 + i] = (byte) Integer.parseInt(bytesData[i]);
            }
            catch (Exception e ) {
                Log.d("usb","Integer.parseInt error:"+e.toString());
                if (flashDialog.isShowing()) {
                    flashDialog.dismiss();
                }
                runOnUiThread(() -> errorText.setText("Flashing Error!\nTry again"));
                return  false;
            }
        }

        // Builds one "index value" line per byte, shown unsigned, for the debug log only.
        int i = 0;
        String reqText = "";
        for (byte b: reqStr) {
            reqText += i + " " + (b & 0xFF ) + "\n";
            i++;
        }
        Log.d("usb", "update reqStr\n" + reqText);

        // Sets the spec entry for command 100 in the shared static map before its first use, so
        // both the header reply and every block reply in this method are read with it.
        CcTalkCoinAcceptor.commandSpecs.put(100, new Integer[]{0, 1, 0}); // 1 버퍼 길이 1 더미 데이터
        // Short pauses around the send give the device time before the header reply is read.
        ccTalk.sleepMs(50);
        ccTalk.sendCommand(100,reqStr);
        ccTalk.sleepMs(10);
        byte[] response = ccTalk.readResponse(100);

        // A reply whose first byte is 0 means the header was accepted. A null reply or any other
        // first byte ends the run as a failure.
        if (response != null && response[0] == 0) {
            if (response != null && response[0] == 0) {
                // Walks every numbered block section in file order, capturing address, length,
                // checksum and data. The digits required after "Block" keep [CompBlock] from
                // matching.
                Matcher mInfo = Pattern.compile("Block\\d+\\].*?Address=(\\d+).*?Length=(\\d+).*?Checksum=(\\d+).*?Data=([0-9,]+)", Pattern.DOTALL).matcher(hexSrc);
                while (mInfo.find()) {
                    Integer _address = Integer.parseInt(mInfo.group(1));
                    // Integer division by 45, so address 2250 gives 50 percent.
                    progress = Math.round(_address/45);
                    // UI changes must happen on the main thread, so the progress update is posted
                    // through handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            flashDialog.setProgress(0);
                            flashDialog.setMax(100);
                            flashDialog.setProgress(progress);
                        }
                    });

                    Integer _length = Integer.parseInt(mInfo.group(2));
                    int i2 = 4;
                    // The packet is the 0x02 key, two address bytes, one length byte, then the
                    // data bytes.
                    byte[] buff = new byte[4 + _length];

                    buff[0] =  0x02; // key
                    // Addresses below 0xFF are written low byte first, and larger ones high byte
                    // first. For example, 0x1234 gives 0x12, 0x34, while 0x40 gives 0x40, 0x00.
                    if (_address<0xFF){
                        buff[1] = (byte)( _address & 0xFF );
                        buff[2] = (byte)((_address >> 8) & 0xFF );
                    }
                    else
                    {
                        buff[1] = (byte)((_address >> 8) & 0xFF );
                        buff[2] = (byte)( _address & 0xFF );
                    }
                    // Only the low 8 bits of the block length are sent, so a length of 300 would
                    // appear as 44.
                    buff[3] = (byte)(_length & 0xFF);
                    // The data bytes are parsed one by one after the 4-byte packet header; a bad
                    // value aborts the whole run.
                    String[] bytes3 = mInfo.group(4).split(",");
                    for (int j=0; j < bytes3.length; j++) {
                        try {
                            buff[i2] = (byte) Integer.parseInt(bytes3[j]);
                            i2++;
                        }
                        catch (Exception e ) {
                            Log.d("usb","Integer.parseInt error:"+e.toString());
                            if (flashDialog.isShowing()) {
                                flashDialog.dismiss();
                            }
                            runOnUiThread(() -> errorText.setText("Flashing Error!\nTry again"));
                            return false;
                        }
                    }
                  String a="";
                    for (byte b: buff) {
                        a += (b & 0xFF ) + " ";
                    }
                    Log.d("usb","update Address["+_address+"] mProgressStatus "+progress+"% Data Block: "+a);
                    ccTalk.sendCommand(100,buff);
                    // The 150 ms pause gives the device time to take the block before its reply is
                    // read. A null reply or a nonzero status aborts the remaining blocks.
                    ccTalk.sleepMs(150);
                    response = ccTalk.readResponse(100);
                    if (response == null || response[0] != 0)
                    {
                        Log.d("usb", "update error ");
                        if (flashDialog.isShowing()) {
                            flashDialog.dismiss();
                        }
                        runOnUiThread(() -> errorText.setText("Flashing Error!\nTry again"));
                        return false;
                    }
                }
                // All blocks were accepted, so the dialog is closed and the method returns true.
                Log.d("usb", "update end!");
                if (flashDialog.isShowing()) {
                    flashDialog.dismiss();
                }
            }
        }
        else
        {
            Log.d("usb", "update error ");
            if (flashDialog.isShowing()) {
                flashDialog.dismiss();
            }
            runOnUiThread(() -> errorText.setText("Flashing Error!\nTry again"));
            return false;
        }
        return true;
    }

    /**
     * Downloads a text over HTTP off the UI thread and then, depending on the request mode, shows
     * it as a version list or hands it to flashFirmware. A loading dialog is shown from
     * onPreExecute until onPostExecute.
     */
    public class FirmwareFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected  String doInBackground(String... urls) {

            URL url;
            HttpURLConnection urlConnection = null;
            String result = "";
            try {
                url = new URL(urls[0]);

                // Get the request parameters
                Uri uri = Uri.parse(url.toString());
                // mode is a field rather than a local, so it is still available to onPostExecute,
                // which runs on the UI thread after this method returns.
                mode = uri.getQueryParameter("Mode") != null ? uri.getQueryParameter("Mode") : "getFirmware"; // a typed URL names a firmware

                urlConnection = (HttpURLConnection) url.openConnection();

                // Any status other than 200 yields an empty result. An empty result lists nothing
                // in getVersion mode and is rejected as invalid in getFirmware mode.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    StringBuffer strBuff = new StringBuffer();
                    while ((line = rd.readLine()) != null) {
                        // Each line is rejoined with \r\n, which is the ending flashFirmware trims
                        // from its key=value lines.
                        strBuff.append(line + "\r\n");
                    }
                    rd.close();
                    result = strBuff.toString();

                }
                else
                    result = "";
            }
            catch (IOException e) {
                // On an I/O failure this message becomes the result. It does not start with
                // [Source], so getFirmware mode reports an invalid firmware.
                return "Unable to retrieve web page. URL may be invalid.";
            }

            return result;
        }

        // onPostExecute displays the results of the AsyncTask
        @Override
        protected void onPostExecute(final String result) {
            // Closes the dialog opened in onPreExecute before acting on the result.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            Log.d(TAG,"onPostExecute:"+result+" myMode:"+mode);

            switch (mode ) {
                case "getVersion":
                    if (!result.equals("")) {
                        serverLayout.setVisibility(View.VISIBLE);
                        // The version list reply is colon-separated, and each piece becomes one
                        // list row.
                        String[] parts = result.split(":");
                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<String>(
                                        CoinAcceptor.this,
                                        android.R.layout.simple_list_item_1, android.R.id.text1, parts);

                        fileList.setAdapter(adapter);
                        // Tapping a row copies its name into newUpdateText, which the flash button
                        // later appends to the server download path. The tap also swaps the list
                        // for the update block.
                        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                //탭한 항목의 데이터 가져오기
                                String selectedItem = (String)fileList.getItemAtPosition(pos);
                                newUpdateText.setText(selectedItem);
                                updateBlock.setVisibility(View.VISIBLE);
                                serverLayout.setVisibility(View.GONE);
                                urlLayout.setVisibility(View.GONE);
                            }
                        });

                    }
                    break;
                case "getFirmware":
                    // Only text that starts with the [Source] header is flashed.
                    if (result.startsWith("[Source]")) {
                        flashDialog = new ProgressDialog(CoinAcceptor.this);
                        flashDialog.setMessage("Firmware Updating...");
                        flashDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        flashDialog.setIndeterminate(false);
                        flashDialog.setProgress(0);
                        flashDialog.setMax(100);
                        flashDialog.show();
                        flashDialog.setCancelable(false);
                        flashDialog.setCanceledOnTouchOutside(false);

                        // Flashing blocks on USB waits, so it runs on its own thread. The wrapper
                        // dismisses the dialog again if it is still showing when flashFirmware
                        // returns.
                        Thread mThread = new Thread () {
                            public void run() {
                                flashFirmware(result);
                                if (flashDialog.isShowing()) {
                                    flashDialog.dismiss();
                                }
                            }
                        };
                        mThread.start();

                    } else
                        errorText.setText("Invalid Firmware!\nTry to enter location of correct firmware." );

                    break;
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            // Blocks the screen until onPostExecute dismisses it; it cannot be cancelled by a
            // touch or the back key.
            loadingDialog = new ProgressDialog(CoinAcceptor.this);
            loadingDialog.setMessage("Il est en train de charger....");
            loadingDialog.setTitle(R.string.wait);
            loadingDialog.show();
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

    }

    /**
     * Runs the coin polling loop off the UI thread. It enables the acceptor, then every 500 ms
     * sends command 229 and hands each reply to handleStatus until polling is cleared or a reply
     * is missing.
     */
    private class PollTask extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute to decide whether to show an alert with
         * errorMessage.
         */
        boolean failed = false;
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // Looks up the labels in the dialog that buttonPoll opened just before starting this
            // task; onCoinEvent writes to these labels.
            outputText = (TextView) dialog.findViewById(R.id.outputStr);

            insertedText = (TextView) dialog.findViewById(R.id.inserted);
            remainText = (TextView) dialog.findViewById(R.id.remain);

            Log.d("usb", "cctalk CoinAcceptor.observers.size():" + ccTalk.coinListeners.size());

            // If enabling fails, no polling happens and the task reports an initialization error.
            if (ccTalk.enable(true)) {

                while ( polling ) {

                    try {
                        // The 500 ms pause also bounds how long after a cancel the loop takes to
                        // notice that polling is false.
                        ccTalk.sleepMs(500);
                        ccTalk.sendCommand(229,null);
                        response = ccTalk.readResponse(229);
                        if (response != null) {
                            if (response != null) {
                                ccTalk.handleStatus(response);
                            }
                        }
                        else {
                            // A null reply counts as lost contact: the loop stops and the error is
                            // reported once the task finishes.
                            failed = true;
                            errorMessage = "Bill Validator polling failure!";
                            break;
                        }
                    }
                    catch (Exception e) {
                        // Other exceptions are only logged, and the loop keeps polling.
                        Log.d("usb", "cctalk Error Warning " + e.toString());
                    }
                }
                // Acceptance is switched off whether the loop ended by cancel or by failure.
                ccTalk.setAccepting(false);
            }
            else
            {
                failed = true;
                errorMessage = "Coin Acceptor initialization error!";
            }

            // onPostExecute ignores this value and relies on failed and errorMessage instead.
            return "0";
        }

        @Override
        protected void onPostExecute(String _result) {

            // Closes the poll dialog; on failure an alert also offers a way to the Settings
            // screen.
            if (dialog != null) {
                dialog.dismiss();
            }

            if (failed) {
                KioskUtil.showAlert(appContext, "Error", errorMessage, new Intent(getApplicationContext(), Settings.class));
            }

        }
        @Override
        protected void onProgressUpdate(Void... _values) {
        }
    }

    /**
     * Packs today's date into one int: the day goes in bits 0–4, the month (1–12) in bits 5–8, and
     * the years since 2000 from bit 9 up. For example, day 15 and month 3 give 15 + 96 = 111, and
     * the year term adds its offset times 512. flashFirmware sends the low 16 bits as reqStr[5]
     * and reqStr[6].
     */
    private int encodeDate() {

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH)+1;
        int year = calendar.get(Calendar.YEAR)-2000;

        Log.d("usb", day + ""+month+""+year );
        // The day is added as is, the month is shifted left by 5 and the year offset by 9, so the
        // fields do not overlap while the month stays within 4 bits.
        int i = (byte)day + ((byte)month << 5) + ((byte)year << 9);
        Log.d("usb", "return: " + i);
        return  i;
    }

    /**
     * Counts whole days from the date parsed with the dd.MM.yyyy pattern up to now, dropping
     * partial days. For example, 3 days and 5 hours is 277200 seconds, and 277200 / 86400 gives 3.
     */
    private int daysSinceDate() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        int  diffInDays = 0;

        try {
            Date date = dateFormat.parse("");

            long diffInMs = System.currentTimeMillis() - date.getTime();
            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            diffInDays = (int) (diffInSec / (24 * 60 * 60));

            Log.d("usb", "date " + date + " diffInSec: " + diffInSec+ " days: "+diffInDays );
        }
        catch (Exception e) {
            Log.d("usb", "date error "+e.toString());
        }
        return diffInDays;
    }

    /**
     * Looks through attached USB devices for vendor ID 1027 and product ID 24577. When such a
     * device is present, it shows the device picture, opens the connection and ccTalk if they are
     * still null, reads the device's identity and writes it to the title.
     */
    private void scanUsbDevices() {
        Boolean found = false;

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device != null && (device.getVendorId()==1027) && (device.getProductId()==24577) ) {
                found = true;
            }

            if (found) {
                Toast toast = new Toast(appContext);
                ImageView view = new ImageView(appContext);
                view.setImageResource(R.drawable.emp800);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(view);
                toast.show();

                ImageView imageView = (ImageView) findViewById(R.id.emp800);
                imageView.setVisibility(View.VISIBLE);

                titleText = (TextView)findViewById(R.id.title);

                // The link is opened only when none exists, so a rescan from the attach receiver
                // reuses it.
                if (connection == null) {
                    UsbDevice usb = KioskUtil.findUsbDevice("CA", appContext);
                    if (usb != null) {
                        if (connection == null) {
                            connection = SspUsbConnection.create(usb, usbManager.openDevice(usb));
                        }
                        if (connection != null) {
                            Log.d("usb", "myCA.outEndpoint: " + connection.outEndpoint + "" + connection.inEndpoint);
                        }
                    }
                }
                if (ccTalk == null) {
                    ccTalk = new CcTalkCoinAcceptor(appContext, connection);
                }
                if (ccTalk != null) {
                    // getSerialNumber
                    ccTalk.sleepMs(200);
                    // Command 242 asks for the serial number; the short pause before it gives the
                    // new connection time to settle.
                    ccTalk.sendCommand(242, null);
                    response = ccTalk.readResponse(242);

                    // Only a reply longer than one byte goes on to the remaining identity queries
                    // and enables polling.
                    if (response != null && response.length > 1) {
                        // Byte 0 and the last byte are skipped, and the bytes between them are
                        // read with index 1 as the lowest byte. For example, {0, 0x01, 0x02, 0x03,
                        // x} gives 0x030201 = 197121.
                        long SerialNumber = 000000;
                        for (int i=response.length-2;i>=1;i--)
                            SerialNumber = SerialNumber << 8 | (0xFF & (long)response[i]);

                        // software revision
                        ccTalk.sendCommand(241, null);
                        response = ccTalk.readResponse(241);

                        // The revision text is the reply's bytes from index 1 onward, taken as
                        // characters; a null reply leaves it empty.
                        String softwareRevision = "";
                        for (int i=1;response != null && i<response.length;i++)
                            softwareRevision += (char)(response[i]);

                        ccTalk.sleepMs(100);
                        ccTalk.sendCommand(255, new byte[]{});
                        ccTalk.sleepMs(10);
                        response = ccTalk.readResponse(255);

                        // getDate
                        ccTalk.sleepMs(10);
                        // The shared spec entry for 255 is rewritten before each variant of that
                        // command, so the entry left in place after scanning is the last one set
                        // here, {0, 201, 0}.
                        CcTalkCoinAcceptor.commandSpecs.put(255, new Integer[]{0, 22, 0});
                        byte[] data = new byte[]{12};
                        ccTalk.sendCommand(255, data);
                        response = ccTalk.readResponse(255);

                        String FileDate = "";
                        for (int i=1;response != null && i<response.length;i++)
                            FileDate += (char)(response[i]);

                        // getRev
                        ccTalk.sleepMs(10);
                        CcTalkCoinAcceptor.commandSpecs.put(255, new Integer[]{0, 201, 0});
                        ccTalk.sendCommand(255, new byte[]{});
                        ccTalk.sleepMs(200);
                        response = ccTalk.readResponse(255);

                        // Rev is the two bytes at 157 and 158 written as decimal numbers side by
                        // side; for example, 1 and 5 give "15". A shorter or missing reply gives
                        // an empty string.
                        String Rev = response == null || response.length < 159 ? "" : ""+response[157]+response[158];
                        String myText = "Serial Number: " + SerialNumber + " Revision:"+softwareRevision+"\nFirmware Date: "+FileDate+""+Rev;
                        Log.d("usb", myText);
                        // Replaces the title with the fixed header plus the identity line, then
                        // enables Poll, which onCreate left disabled.
                        titleText.setText("SSP Bill Validator\n1.015(c) Acme - 2017\n\r-------------------------------------------------\n\r" + myText);
                        ((Button) findViewById(R.id.buttonPoll)).setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Subscribes to USB attach and detach broadcasts, then scans at once so a device already
     * plugged in is found without waiting for an attach event. onDestroy unregisters both
     * receivers.
     */
    private void registerUsbReceivers() {
        IntentFilter filterAttach = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(attachReceiver, filterAttach);

        IntentFilter filterDetach = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(detachReceiver, filterDetach);

        scanUsbDevices();
    }

    /**
     * Field initializers run before onCreate, so both receivers exist by the time
     * registerUsbReceivers registers them.
     */
    BroadcastReceiver detachReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            }
        }
    };

    /**
     * Each attach broadcast repeats the full scan, which reuses connection and ccTalk if they
     * already exist.
     */
    BroadcastReceiver attachReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                scanUsbDevices();
            }
        }
    };

    /**
     * CoinListener callback that switches to the UI thread to update the poll dialog. The text is
     * always shown. A credit adds coinValues for the channel to amount, shows the total and what
     * remains of the stored Amount, and colours the text green; other events turn the text red.
     * For example, with Amount "10.00", coins worth 2 and 5 show 7.00 DH inserted and 3.00 DH
     * remaining.
     */
    @Override public void onCoinEvent(Boolean credit, String text, int counter, final int channel) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputText.setText(text);
                if (credit) {
                    amount += ccTalk.coinValues.get(channel);
                    insertedText.setText(String.format("%.2f DH", amount));
                    // Reads the order amount that buttonPoll saved before polling started.
                    Double orderAmount = Double.parseDouble(prefs.getString("Amount", ""));

                    // The remaining amount is underlined through Html.fromHtml, and it goes
                    // negative once more than the order amount has been inserted.
                    String htmlConverted = "<u>" + String.format("%.2f DH",(orderAmount-amount)) + "</u>";
                    Spanned result = Html.fromHtml(htmlConverted) ;
                    remainText.setText(result);
                    outputText.setTextColor(Color.parseColor("#1f5326"));
                    }
                else
                    outputText.setTextColor(Color.RED);

            }
        });

        // This log line runs on the calling thread, so it can appear before the UI update above
        // has run.
        Log.d("cctalk","cctalk Observ update(): "+text+" eventCounter:"+counter+" code:"+channel);
    }

    /**
     * Back finishes this screen and starts the Settings activity.
     */
    @Override
    public void onBackPressed () {
        this.finish();
        Intent intent = new Intent(getApplicationContext(), Settings.class);
        startActivity(intent);
    }

    /**
     * Builds the screen. It stores the static context, starts USB monitoring with an initial scan,
     * opens the connection, fills the command picker and wires the Run, Poll and firmware update
     * buttons. Without a connection the buttons stay disabled and an alert points back to
     * Settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coin);

        // appContext must be set before registerUsbReceivers, because the scan it triggers uses
        // appContext for toasts and device lookup.
        appContext = this;
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        registerUsbReceivers();

        prefs = appContext.getSharedPreferences("ICANAPP", MODE_PRIVATE);

        // A second lookup through KioskUtil; the connection is only created here if the scan did
        // not already open it.
        UsbDevice usb = KioskUtil.findUsbDevice("CA", appContext);
        if (usb != null) {
            if (connection == null) {
                connection = SspUsbConnection.create(usb, usbManager.openDevice(usb));
            }
            if (connection != null) {
                Log.d("usb", "myCA.outEndpoint: " + connection.outEndpoint + "" + connection.inEndpoint);
            }
        }

        updateImage = (ImageView) findViewById(R.id.buttonUpdate);

        titleText = (TextView)findViewById(R.id.title);

        // The scan may already have filled the title, so the bare header is set only when the
        // title is still empty.
        if (titleText.getText().equals(""))
            titleText.setText("SSP Bill Validator\n1.015(c) Acme - 2017\n\r-------------------------------------------------\n\r");

        logView = (TextView)findViewById(R.id.textView1);
        logView.setMovementMethod(new ScrollingMovementMethod());


        final NumberPicker np = (NumberPicker) findViewById(R.id.np);
        final Button buttonPoll = (Button) findViewById(R.id.buttonPoll);
        // Poll stays off until a scan reads the device identity or a Run command succeeds.
        buttonPoll.setEnabled(false);

        final Button buttonRun = (Button) findViewById(R.id.buttonRun);

        if (connection == null) {
            updateImage.setEnabled(false);
            buttonRun.setEnabled(false);
            buttonPoll.setEnabled(false);
            KioskUtil.showAlert(appContext, "Error", "Device was not found!\nCheck cable connection and try it again!", new Intent(getApplicationContext(), Settings.class));
        }

        // Each entry starts with a three-digit command number that the Run button parses; leading
        // zeros are fine, so "004" and "001" parse to 4 and 1. The 331 entry is sent as command
        // 231 with the disable mask.
        final String[] myValues = {
                "254 Simple poll","246 Request manufacturer id","245 Request equipment category id",
                "244 Request product code","242 Request serial number","241 Request software revision",
                "232 Perform self-check","231 Modify inhibit status enable","331 Modify inhibit status disable","230 Request inhibit status",
                "229 Read buffered credit or error codes","228 Modify master inhibit status","227 Request master inhibit status",
                "216 Request data storage availability","197 Calculate ROM checksum",
                "192 Request build code","184 Request coin id",
                "004 Request comms revision","001 Reset device"
        };
        // Blocking descendant focus stops the picker's text field from taking typed input, so only
        // the displayed labels can be chosen.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np.setMinValue(0);
        np.setMaxValue(myValues.length-1);
        np.setDisplayedValues(myValues);
        np.setWrapSelectorWheel(true);

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
            }
        });



        // Sends the selected command once on the UI thread, waits briefly and reads the reply. It
        // then shows the command's description, the ccTalk debug log and the inhibit state. Any
        // exception is logged and swallowed.
        buttonRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    final TextView myDescription = (TextView) findViewById(R.id.Descr);
                    final TextView myCurrent = (TextView) findViewById(R.id.current);
                    myCurrent.setVisibility(View.VISIBLE);

                    NumberPicker picker = (NumberPicker) findViewById(R.id.np);
                    final int index = picker.getValue();

                    // For example, "229 Read buffered credit or error codes" gives 229.
                    int commandId = Integer.parseInt(myValues[index].substring(0 ,3));

                    // Commands other than 231 and 331 send these two zero bytes as their data.
                    byte[] sendData = new byte[2];

                    if (commandId == 231)
                        sendData = CcTalkCoinAcceptor.buildInhibitMask(true);
                    else
                    if (commandId == 331) {
                        sendData = CcTalkCoinAcceptor.buildInhibitMask(false);
                        commandId = 231;
                    }
                    else
                    if (commandId == 4) {
                        updateBlock.setVisibility(View.VISIBLE);
                    }

                    Log.d("usb", "cctalk sendData.length: "+sendData.length+" "+(sendData[0] & 0xFF)+" "+(sendData[1] & 0xFF));

                    // Reopens the link on demand if onCreate found no device, so plugging the
                    // device in later and pressing Run can still work.
                    if (connection == null) {
                        usbManager = (UsbManager) getSystemService(USB_SERVICE);
                        UsbDevice usb = KioskUtil.findUsbDevice("CA", appContext);
                        connection = SspUsbConnection.create(usb, usbManager.openDevice(usb));
                    }

                    if (connection != null) {

                        if (ccTalk == null)
                            ccTalk = new CcTalkCoinAcceptor(appContext, connection);

                        if (ccTalk != null) {

                            ccTalk.sendCommand(commandId, sendData);

                            // Reset gets 200 ms before its reply is read; other commands get 10
                            // ms.
                            if (commandId == 1) // reset device
                                ccTalk.sleepMs(200);
                            else
                                ccTalk.sleepMs(10);
                            byte[] reply = ccTalk.readResponse(commandId);

                            myDescription.setText(CcTalkCoinAcceptor.commandDescriptions.get(commandId));
                            myCurrent.setText(ccTalk.debugLog);
                            // New log text is put in front of the old, so the newest exchange is
                            // shown at the top.
                            logView.setText(ccTalk.debugLog+"\r\n"+logView.getText());

                            // Only a 229 reply goes to handleStatus, the same path the polling
                            // loop uses for credit and error codes.
                            if (commandId == 229)
                                ccTalk.handleStatus(reply);
                            // Inhibit Status
                            TextView InhibitStatus = (TextView)findViewById(R.id.InhibitStatus);
                            // Green means the acceptor reports it is not inhibited, and grey means
                            // it is inhibited.
                            if (!ccTalk.isInhibited())
                                InhibitStatus.setBackgroundColor(Color.GREEN);
                            else
                                InhibitStatus.setBackgroundColor(Color.GRAY);

                            buttonPoll.setEnabled(true);
                        }
                    }
                    else{
                        Log.d("usb", "");
                    }
                }
                catch (Exception e) {
                    Log.d("usb", "cctalk error: " + e.toString());
                }
            }
        });

        // Starts a payment session. It saves an order to prefs, opens the ConfirmDialog, wires the
        // dialog's cancel button to stop polling, registers this activity as the coin listener and
        // starts PollTask.
        buttonPoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();

                // onCoinEvent reads Amount back from here, and ConfirmDialog receives the same
                // prefs object holding the other keys.
                editor.putString("Amount","10.00"); // Storing order amount
                editor.putString("Params","");
                editor.putString("Par1","");
                editor.putString("Par2","02");
                editor.putInt("Service", 100);
                editor.putInt("ProductCode", 2);
                editor.putString("ProductName", "*2 Heures Jawal");
                editor.apply();

                // polling must be true before the task starts; a previous cancel leaves it false,
                // which would end the new loop at once.
                polling = true; // loop to read status of Bill Verificator

                // Only one dialog is kept in the shared field, so any previous one is closed
                // first.
                if (dialog != null) {dialog.dismiss();}
                dialog = new ConfirmDialog(appContext, prefs, "Title", "Description", new Intent(getApplicationContext(), Settings.class));
                dialog.show();

                Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);
                cancelBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View _view) {
                        dialog.dismiss();
                        Log.d("usb", "dismiss");

                        // Clearing polling lets PollTask leave its loop within one 500 ms cycle.
                        // setAccepting(false) is also called here, and the task calls it again
                        // when the loop ends.
                        if (polling) {
                            polling = false;
                        }
                        if (ccTalk != null)
                            ccTalk.setAccepting(false);
                    }
                });


                if (connection != null) {

                    if (ccTalk == null)
                        ccTalk = new CcTalkCoinAcceptor(appContext, connection);

                    if (ccTalk != null) {

                        // Adding the listener only when the list is empty keeps repeated polls
                        // from delivering each coin event twice.
                        if (ccTalk.coinListeners.size()==0) {
                            ccTalk.addListener(CoinAcceptor.this);
                        }

                        PollTask pollTask = new PollTask();
                        // The pool executor keeps this long loop off AsyncTask's default serial
                        // executor, where it would hold back a FirmwareFetchTask started with
                        // execute().
                        pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                }
            }
        });


        // Opens the firmware download dialog and binds its views into the fields that
        // FirmwareFetchTask and flashFirmware use. The radio group picks the firmware source, and
        // the flash button starts the download or the local read.
        updateImage.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {

                                              dialog = new Dialog(CoinAcceptor.this);
                                              dialog.setContentView(R.layout.download);
                                              dialog.setTitle("Firmware Location");
                                              dialog.show();
                                              fileList = (ListView) dialog.findViewById(R.id.filelist);
                                              updateBlock = (LinearLayout) dialog.findViewById(R.id.UpdateBlock);
                                              newUpdateText = (TextView) dialog.findViewById(R.id.NewUpdate);
                                              serverLayout = (LinearLayout) dialog.findViewById(R.id.fromServer);
                                              urlLayout = (LinearLayout) dialog.findViewById(R.id.fromUrl);
                                              urlEdit = (EditText) dialog.findViewById(R.id.Url);
                                              errorText = (TextView)dialog.findViewById(R.id.myError);
                                              flashButton = (Button) dialog.findViewById(R.id.buttonFlash);

                                              sourceGroup = (RadioGroup) dialog.findViewById(R.id.radioSource);

                                              // No source is selected at first, so the first tap
                                              // on any option triggers the listener below.
                                              sourceGroup.clearCheck();

                                              sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                  @Override
                                                  public void onCheckedChanged(RadioGroup radioGroupSource, int checkedId) {
                                                      RadioButton rb = (RadioButton) radioGroupSource.findViewById(checkedId);
                                                      if (null != rb) {
                                                          // checkedId is the RadioButton selected
                                                          switch (rb.getId()) {
                                                              // Requests the version list; the Mode=getVersion
                                                              // parameter makes onPostExecute fill the list
                                                              // instead of flashing.
                                                              case R.id.radioServer:
                                                                  String myUrl = "http://update.example/download/ver.php?Mode=getVersion&device=EMP800&list=1";

                                                                  updateBlock.setVisibility(View.GONE);
                                                                  serverLayout.setVisibility(View.GONE);
                                                                  urlLayout.setVisibility(View.GONE);

                                                                  // getVersion - as list of Version files
                                                                  Log.d(TAG, "getVersion Request ... " + myUrl);

                                                                  FirmwareFetchTask st = new FirmwareFetchTask();
                                                                  try {
                                                                      st.execute(myUrl);
                                                                  } catch (Exception e) {
                                                                      Log.d(TAG, "getVersion error: " + e);
                                                                  }
                                                                  break;
                                                              // The Flash button stays disabled until the typed
                                                              // text matches a web URL.
                                                              case R.id.radioInternet:
                                                                  serverLayout.setVisibility(View.GONE);
                                                                  urlLayout.setVisibility(View.VISIBLE);
                                                                  updateBlock.setVisibility(View.VISIBLE);
                                                                  flashButton.setEnabled(false);
                                                                  newUpdateText.setText("");

                                                                  urlEdit.addTextChangedListener(new TextWatcher() {

                                                                      @Override
                                                                      public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                                      }

                                                                      @Override
                                                                      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                                      }

                                                                      @Override
                                                                      public void afterTextChanged(Editable s) {
                                                                          final String str_Filename;
                                                                          str_Filename = urlEdit.getText().toString().trim();

                                                                          // The trimmed text is checked against the platform's
                                                                          // web URL pattern on each edit; a match enables
                                                                          // Flash and shows a toast.
                                                                          if (Patterns.WEB_URL.matcher(str_Filename).matches() ) {
                                                                              if (s.length() > 0) {
                                                                                  Toast.makeText(getApplicationContext(), "valid url address", Toast.LENGTH_SHORT).show();
                                                                                  flashButton.setEnabled(true);
                                                                              }
                                                                          }
                                                                      }
                                                                  });
                                                                  break;
                                                              // Browses from the external storage root. The chosen
                                                              // path is shown in newUpdateText, which the flash
                                                              // button reads as the file to flash.
                                                              case R.id.radioLocal:
                                                                  updateBlock.setVisibility(View.GONE);
                                                                  serverLayout.setVisibility(View.GONE);
                                                                  urlLayout.setVisibility(View.GONE);

                                                                  File root = new File(Environment.getExternalStorageDirectory() + "//");
                                                                  fileBrowser = new FileChooserDialog(CoinAcceptor.this, root, "");
                                                                  fileBrowser.addFileListener(new FileChooserDialog.FileSelectedListener() {

                                                                      @Override
                                                                      public void onFileSelected(File file) {
                                                                          Log.d(getClass().getName(), "selected file " + file.toString());
                                                                          newUpdateText.setText(file.toString());
                                                                          updateBlock.setVisibility(View.VISIBLE);
                                                                      }
                                                                  });
                                                                  fileBrowser.show();
                                                          }
                                                          // Shows the label of the chosen source after
                                                          // handling it.
                                                          Toast.makeText(CoinAcceptor.this, rb.getText(), Toast.LENGTH_SHORT).show();
                                                      }
                                                  }
                                              });

                                              // Builds the source from whichever radio button is
                                              // checked: the server path from the chosen version
                                              // name with the getFirmware mode, the typed URL, or
                                              // the local file path. A local file is read and
                                              // flashed here; any other source goes through
                                              // FirmwareFetchTask.
                                              flashButton.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View _view) {
                                                      String str_Filename = "";

                                                      RadioButton rbS = (RadioButton) dialog.findViewById(R.id.radioServer); // Server
                                                      RadioButton rbU = (RadioButton) dialog.findViewById(R.id.radioInternet); // URL
                                                      RadioButton rbL = (RadioButton) dialog.findViewById(R.id.radioLocal); // Local

                                                      if (rbS.isChecked()) {
                                                          str_Filename = "http://update.example/download/EMP800/" + newUpdateText.getText().toString().trim() + "?Mode=getFirmware";
                                                      }
                                                      else {
                                                          if (rbU.isChecked()) {
                                                              str_Filename = urlEdit.getText().toString().trim();
                                                          }else{
                                                              if (rbL.isChecked()) {
                                                                  str_Filename = newUpdateText.getText().toString().trim();
                                                              }
                                                          }
                                                      }
                                                      Toast.makeText(CoinAcceptor.this, str_Filename, Toast.LENGTH_SHORT).show();

                                                      if (rbL.isChecked()) {
                                                          File mFile = new File(str_Filename);

                                                          final StringBuffer sbCFG = new StringBuffer();
                                                          try {
                                                              FileInputStream fisCFG = new FileInputStream(mFile);
                                                              BufferedReader brCFG = new BufferedReader(new InputStreamReader(fisCFG));
                                                              String strLineCFG;

                                                              while ((strLineCFG = brCFG.readLine()) != null) {
                                                                  // Lines are rejoined with \r\n, as in the fetch
                                                                  // task, so flashFirmware trims their endings the
                                                                  // same way.
                                                                  sbCFG.append(strLineCFG + "\r\n");
                                                              }

                                                              brCFG.close();

                                                              String firmware = sbCFG.toString();
                                                              // The first eight characters must be [Source]. A
                                                              // file shorter than that makes substring throw, and
                                                              // the catch below logs it.
                                                              if (firmware.substring(0, 8).equals("[Source]")) {

                                                                  flashDialog = new ProgressDialog(CoinAcceptor.this);
                                                                  flashDialog.setMessage("Firmware Updating...");
                                                                  flashDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                                  flashDialog.setIndeterminate(false);
                                                                  flashDialog.setProgress(0);
                                                                  flashDialog.setMax(100);
                                                                  flashDialog.show();
                                                                  flashDialog.setCancelable(false);
                                                                  flashDialog.setCanceledOnTouchOutside(false);
                                                                  Log.d("flash", "firmware: "+firmware.substring(0,8));

                                                                  // Flashing runs on its own thread for the same
                                                                  // reason as in the fetch task, and the dialog is
                                                                  // dismissed again if it is still showing.
                                                                  Thread mThread = new Thread () {
                                                                      public void run() {
                                                                          flashFirmware(firmware);
                                                                          if (flashDialog.isShowing()) {
                                                                              flashDialog.dismiss();
                                                                          }
                                                                      }
                                                                  };
                                                                  mThread.start();
                                                              } else
                                                                  errorText.setText("Invalid Firmware!\nTry to enter location of correct firmware." );
                                                          }
                                                          catch (Exception e) {
                                                              Log.d("flash", "File Read Error: "+e.toString());
                                                          }
                                                      }
                                                      else
                                                      {
                                                          // Server and URL sources are downloaded; a URL with
                                                          // no Mode parameter is handled as a firmware
                                                          // download.
                                                          Log.d(TAG, "getVersion Request ... " + str_Filename);
                                                          FirmwareFetchTask st = new FirmwareFetchTask();
                                                          try {
                                                              st.execute(str_Filename);
                                                          } catch (Exception e) {
                                                              Log.d(TAG, "getVersion error: " + e);
                                                          }
                                                      }
                                                  }
                                              });

                                          }
                                      }
        );
    }

    /**
     * Closes the USB link and unregisters both receivers that registerUsbReceivers added during
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null)
            connection.close();
        //Unregister receiver
        unregisterReceiver(detachReceiver);
        unregisterReceiver(attachReceiver);
    }

    /**
     * These lifecycle hooks only forward to the superclass; polling and the connection are left
     * running while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }
}

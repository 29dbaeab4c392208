/*
 * Drives a USB bill validator from one screen: onCreate registers USB broadcast receivers, finds
 * and opens the device, wraps the connection in a BillPoller, shows its details and wires the
 * command picker, the Run and Poll buttons and the firmware update dialog. Run sends the single
 * command picked in the NumberPicker and shows the reply log. Poll stores preset payment
 * preferences, opens a ConfirmDialog, registers this activity as an observer and starts PollTask,
 * whose background loop polls the device while notifyProgress updates the totals on the UI thread.
 * The firmware dialog offers a server list, a typed URL or a local .bv1 file; FirmwareDownloadTask
 * fetches lists or images, and once an image sits under firmwareFileName in the private files
 * directory, control passes to BillValidatorUpdate. The fields billDriver, usbConnection, dialog,
 * polling and amount are shared by these paths, so the order in which handlers run decides which
 * objects they see.
 */
package net.ixralix.mobkiosk.acceptor.bill;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Editable;
import android.text.Html;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.ConfirmDialog;
import net.ixralix.mobkiosk.util.FileChooserDialog;
import net.ixralix.mobkiosk.util.KioskUtil;

/**
 * Implements UpdateListener so that BillPoller can call notifyProgress after the Poll button
 * passes this activity to addObserver.
 */
public class BillValidator extends FragmentActivity implements UpdateListener
{
    public static final String TAG = BillValidator.class.getSimpleName();
    /**
     * Latest reply from billDriver.poll() inside PollTask; a null reply ends the polling loop.
     */
    byte pollData[] = null;
    private BillPoller billDriver;
    /**
     * Running total of accepted value, increased in notifyProgress by the value of each accepted
     * channel; only the Poll button's ConfirmDialog displays it.
     */
    Double amount = 0.00;
    /**
     * Name of the file in the app's private files directory that receives a downloaded or moved
     * firmware image; onCreate deletes any leftover file with this name.
     */
    String firmwareFileName = "BVFirmware";
    /**
     * Set in onCreate from getDeviceType() plus "USB", with a fixed fallback when the type is
     * empty; it is placed in both server request URLs.
     */
    String deviceModel;
    /**
     * Created in FirmwareDownloadTask.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog;
    
    /**
     * These three views live inside the ConfirmDialog and are looked up by PollTask before polling
     * starts, so notifyProgress works only after that lookup.
     */
    TextView outputText;
    TextView insertedText;
    TextView remainText;
    
    private TextView logView;
   
    /**
     * Assigned again from the download layout each time the update image is tapped, so they always
     * refer to the most recently opened firmware dialog.
     */
    LinearLayout updateBlock;
    LinearLayout serverBlock;
    LinearLayout fromUrlBlock;
    
    RadioGroup sourceGroup;
   
    private SharedPreferences prefs;
   
    /**
     * Loop flag for PollTask: the Poll button sets it true, the dialog's cancel button sets it
     * false, and the background loop reads it before each round.
     */
    boolean polling = true;
   
    private TextView newUpdateText;
  
    ListView fileList;
    FileChooserDialog fileBrowser;
    /**
     * Bytes of the last firmware image fetched by FirmwareDownloadTask, which also writes them to
     * firmwareFileName.
     */
    byte [] firmwareData;
   
    /**
     * Shared by the Poll confirmation dialog and the firmware dialog; whichever was created last
     * is the one PollTask, the flash button and FirmwareDownloadTask work with.
     */
    private Dialog dialog;
   
    EditText urlInput;
    TextView errorText;
  
    SspUsbConnection usbConnection;
   
    TextView titleView;
    AlertDialog alertDialog;
   
    /**
     * Request mode taken from the URL's Mode query parameter in FirmwareDownloadTask, defaulting
     * to getFirmware; onPostExecute switches on it to interpret the reply.
     */
    private String lastMode = "";
    /**
     * Static reference to this activity, set at the start of onCreate and used for toasts,
     * dialogs, device lookup and BillPoller construction.
     */
    static Context appContext;
  
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    /**
     * Maps product IDs of devices whose permission was granted to the tag "USB"; filled only by
     * permissionReceiver.
     */
    private HashMap<Integer, String> connectedDevices = new HashMap<Integer, String>();
  
    // references for update images
    ImageView updateImage;
    Button flashButton;
   
    /**
     * Receives the answer to usbManager.requestPermission, which arrives through permissionIntent
     * with the same custom action string.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.android.example.USB_PERMISSION".equals(action))
            {
                // Locks on the receiver object itself, not on the activity.
                synchronized(this)
                {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        // On a grant the device's product ID is recorded; a repeat grant for the
                        // same ID just overwrites the entry.
                        if(device != null)
                        {
                            connectedDevices.put(device.getProductId(), "USB");
                            if(!connectedDevices.isEmpty())
                            {
                                Iterator<Map.Entry<Integer, String>> it = connectedDevices.entrySet().iterator();
                                while(it.hasNext())
                                {
                                    it.next();
                                }
                            }
                        }
                    }
                    else
                    {
                        // The device extra can be null here, and then the log line prints "null".
                        Log.d(TAG, "permission denied for device " + device);
                    }
                }
            }
        }
    };
  
    /**
     * On any newly attached device, permission is requested again for every attached device, not
     * just the new one.
     */
    BroadcastReceiver attachReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                requestUsbPermissions();
            }
        }
    };
  
    /**
     * Any detached device with an extra sends the user back to Settings and closes this screen;
     * the code does not check which device left.
     */
    BroadcastReceiver detachReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device != null)
                {
                    Intent intent2 = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent2);
                    finish();
                }
            }
        }
    };
    
    /**
     * Asks for permission once per device currently listed by UsbManager; each answer comes back
     * as a broadcast handled by permissionReceiver.
     */
    private void requestUsbPermissions()
    {
        //Get the list of attached devices
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for(UsbDevice device: devices.values())
        {
            if(device != null)
            {
                Log.d(TAG, "device loop: " + device);
                usbManager.requestPermission(device, permissionIntent);
            }
        }
    }
    
    /**
     * Shows the device picture as a toast and in the layout, pauses the calling thread for 200 ms,
     * then reads name, serial number and setup from billDriver and adds them to the title. It
     * needs billDriver to be non-null, which onCreate checks before calling it.
     */
    private void showDeviceInfo()
    {
      ImageView imageViewUsb = (ImageView)findViewById(R.id.nv10usb);
      Toast toast = new Toast(appContext);
      ImageView view = new ImageView(appContext);
      view.setImageResource(R.drawable.nv10usb);
      toast.setDuration(Toast.LENGTH_SHORT);  
      toast.setView(view);
      toast.show();
      imageViewUsb.setVisibility(View.VISIBLE);
      try
      {
        Thread.sleep(200);
      }
      catch(InterruptedException e)
      {}
      
      String productName = billDriver.getProductName();
      Long sn = billDriver.getSerialNumber();
      String setupInfo = billDriver.getSetupInfo();
      
      // Both branches end with the device details placed after whatever text the title already
      // holds.
      if (!titleView.getText().equals(""))
      {
        titleView.setText(titleView.getText()+productName+"\nSerial Number: "+sn+" Setup:"+ setupInfo);
      }
      else
      {
        titleView.append(productName+"\nSerial Number: "+sn+" Setup:"+ setupInfo);
      }
      
      // Poll stays usable only after device details were read, because this is where the button is
      // enabled.
      Button buttonPoll = (Button)findViewById(R.id.buttonPoll);
      buttonPoll.setEnabled(true);
    }
  
    /**
     * Must run before connectUsbDevice, since it sets usbManager and permissionIntent, which
     * requestUsbPermissions and the receivers rely on.
     */
    private void registerUsbReceivers()
    {
      // receive notifications about attached or detached devices
      usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      // The custom action string here must match the filter used for permissionReceiver, or grant
      // results would never arrive.
      permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
      IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
      registerReceiver(permissionReceiver, filter);
      IntentFilter filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      registerReceiver(attachReceiver, filter1);
      filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
      registerReceiver(detachReceiver, filter);
      IntentFilter filter2 = new IntentFilter("com.android.example.USB_PERMISSION");
      registerReceiver(permissionReceiver, filter2);
  
      requestUsbPermissions();
    }
    
    /**
     * Called by BillPoller for each reported event; the view updates are posted to the UI thread
     * because the caller may be PollTask's background thread.
     */
    @Override
    public void notifyProgress(final Boolean valid, final String text, int eventCounter, final int code, int channelId)
    {
      Log.d("ssp", "notifyBillObservers was received: "+code+" to "+channelId);
      runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
          outputText.setText(text);
          // For an accepted note the channel's value is added to amount; for example amount 0, a
          // channel worth 200 and an Amount preference of "5000.00" show "200.00 DH" inserted and
          // "4800.00 DH" remaining.
          if (valid)
          {
            amount += billDriver.channelValues.get(channelId);
            insertedText.setText(String.format("%.2f DH", amount));
            // Relies on the Amount preference, which the Poll button writes before the observer is
            // added and polling starts.
            String remainStr = String.format("%.2f DH", (Double.parseDouble(prefs.getString("Amount", "")) - amount));
            String underlinedRemStr = "<u>"+remainStr+"</u>";
            remainText.setText(Html.fromHtml(underlinedRemStr));
            outputText.setTextColor(Color.parseColor("#1f5326"));
          }
          else
          {
            // Rejected or other events are colored by event code: one code, a group of three
            // codes, and red for everything else.
            if (code == 204)
            {
              outputText.setTextColor(Color.parseColor("#FCDC83"));  
            }
            else
            if (code == 235 || code == 239 || code == 238)
            {
              outputText.setTextColor(Color.parseColor("#1f5326"));
            }
            else
            outputText.setTextColor(Color.RED); 
          }
        }
      });
      
      Log.d("ssp", "ssp Observ update(): "+text+" eventCounter:"+ eventCounter + " code:" + code);
    }
  
    // Fetches data from url passed
    public class FirmwareDownloadTask extends AsyncTask<String, Void, String>
    {
      @Override
      protected String doInBackground(String... urls)
      {
        String result = "";
        URL url;
        HttpURLConnection urlConnection = null;
        try
        {
          url = new URL(urls[0]);
          Uri uri = Uri.parse(url.toString());
          // A typed URL without a Mode parameter is treated as a firmware download.
          lastMode = uri.getQueryParameter("Mode") != null ? uri.getQueryParameter("Mode") : "getFirmware"; // getVersion, or getFirmware (also a typed address without Mode)
          
          urlConnection = (HttpURLConnection) url.openConnection();
          // getResponseCode opens the connection and sends the request; a 404, 500 or other status
          // ends the task with an empty result.
          int responseCode = urlConnection.getResponseCode();
      
          // no connection to server, 404 page, 500 or other
          if(responseCode != HttpURLConnection.HTTP_OK)
          {
            return "";
          }
          
          BufferedReader reader = new BufferedReader(
              new InputStreamReader(urlConnection.getInputStream()));
          StringBuffer sb=new StringBuffer();
          String line = null;

          // readLine drops line breaks, so the joined text suits the colon-separated version list
          // but not binary data, which is why an image is fetched a second time below.
          while ((line = reader.readLine()) != null)
          {
            sb.append(line);
          }
          
          String reply = sb.toString();

          // a reply starting with ITL is a firmware image, download and store it
          if(reply.startsWith("ITL"))
          {
            // A second request through openStream reads the image as raw bytes instead of decoded
            // text lines.
            InputStream input = url.openStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while((nRead = input.read(data, 0, data.length)) != -1)
            {
              buffer.write(data, 0, nRead);
            }

            BillValidator.this.firmwareData = buffer.toByteArray();

            Log.d("usb", "fData: " + BillValidator.this.firmwareData.length);
            FileOutputStream outputStream;

            try
            {
              // MODE_PRIVATE replaces any existing file of this name with the new image.
              outputStream = openFileOutput(firmwareFileName, Context.MODE_PRIVATE);
              outputStream.write(BillValidator.this.firmwareData);
              outputStream.close();
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }

            Log.d("usb", "fData: " + BillValidator.this.firmwareData.length);
          }

          {
            reader.close();
          }
          
          // The returned text is the line-joined reply, so onPostExecute sees the "ITL" prefix
          // even though the file holds the raw bytes.
          result = sb.toString();
        }
        catch (IOException e) {
            return "Unable to retrieve web page. URL may be invalid.";
        }
       return result;
     }

      @Override
      protected void onPostExecute(String result)
      {
        if (progressDialog.isShowing())
        {
          progressDialog.dismiss();
        }
        switch (lastMode)
        {
          case "getVersion":
            // An empty result, from a non-200 status, leaves the server list hidden.
            if (!result.equals(""))
            {
              serverBlock.setVisibility(View.VISIBLE);
              // A reply such as "a.bv1:b.bv1:c.bv1" becomes a list of three entries.
              String[] files = result.split(":");
              ArrayAdapter<String> adapter;//list view array adapter
              adapter = new ArrayAdapter<>(BillValidator.this, android.R.layout.simple_list_item_1, android.R.id.text1, files);
              fileList.setAdapter(adapter);
              fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int arg2, long arg3) {
      
                  // The tapped name goes into newUpdateText, which the flash button later uses to
                  // build the server download path.
                  final String item = (String) fileList.getItemAtPosition(arg2);
                  newUpdateText.setText(item);
                  updateBlock.setVisibility(View.VISIBLE);
                  serverBlock.setVisibility(View.GONE);
                  fromUrlBlock.setVisibility(View.GONE);
                }
              });
              
            }
            break;
  
          case "getFirmware":
            // Any other reply in this mode, including the error message, leaves the dialog open
            // and the activity unchanged.
            if (result.startsWith("ITL")) // only a firmware image was stored
            {
              if (dialog.isShowing()) dialog.dismiss();
              // The USB connection is closed before the activity moves on to BillValidatorUpdate.
              if (usbConnection != null) usbConnection.close();
              Intent intent = new Intent(getApplicationContext(), BillValidatorUpdate.class);
              startActivity(intent);
              finish();
            }
            break;
        
        }
        super.onPostExecute(result);
      }
      
      @Override
      protected void onPreExecute()
      {
        progressDialog = new ProgressDialog(BillValidator.this);
        progressDialog.setMessage("Il est en train de charger....");
        progressDialog.setTitle(R.string.wait);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false); 
        // indicate progress
      }
    }
  
    /**
     * Non-cancelable alert: Exit returns to Settings, while Try Again restarts this activity,
     * which runs onCreate and the device search again.
     */
    public void showNoDeviceAlert()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle("Alert! No Device found");
        builder.setMessage("Check cable connection and power supplying/switching of your Bill Validator device with SSP protocol support.\nThen try again.\n\n");
      
        builder.setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
                BillValidator.this.finish();
                Intent intent = new Intent(getApplicationContext(), Settings.class);
                startActivity(intent);

          }
        }).setNegativeButton("Try aAgain", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            BillValidator.this.finish();
            Intent intent = new Intent(getApplicationContext(), BillValidator.class);
            startActivity(intent);
            
          }
        });
      alertDialog = builder.create();
      alertDialog.show();
    }
    
    /**
     * Looks up the validator through KioskUtil, shows the no-device alert when none is found, and
     * otherwise opens a connection and creates billDriver only if a connection exists and no
     * driver was made earlier.
     */
    public void connectUsbDevice()
    {
      UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
      // Logs only whether the device list has at least one entry.
      Log.d("usb", "deviceList: "+ deviceList.values().iterator().hasNext());
      UsbDevice localDevice = KioskUtil.findUsbDevice("BV", appContext);
      Log.d(TAG, "device init: " + localDevice);
      if (localDevice == null)
      {
          showNoDeviceAlert();
      }
      else
      {
          // One specific product ID uses the three-argument create call and mode 1; every other
          // device uses the default create call.
          if (localDevice.getProductId() == 9254)
          {
              usbConnection = SspUsbConnection.create(localDevice, usbManager.openDevice(localDevice), 3);
              usbConnection.setMode(1);
          }
          else
          {
              usbConnection = SspUsbConnection.create(localDevice, usbManager.openDevice(localDevice));
          }
          if (usbConnection != null)
          {
            if (billDriver == null)
            {
              billDriver = new BillPoller(appContext, usbConnection);
            }
          }
      }
    }
  
    @Override
    public void onBackPressed()
    {
      finish();
      Intent intent = new Intent(getApplicationContext(), Settings.class);
      startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill);
        BillValidator.appContext = this;
     
        // register the USB broadcast receivers
        registerUsbReceivers();
      
        connectUsbDevice();
    
        titleView = (TextView)findViewById(R.id.title);
        // Puts a fixed header in front of any text the layout already placed in the title.
        if (!titleView.getText().equals(""))
        titleView.setText("SSP Bill Validator\n" + "1.015" + "(c) Example Ltd - 2017"+ "\n\r-----------------------------------------------------\n\r" + titleView.getText());
        else titleView.setText("SSP Bill Validator\n" + "1.015" + "(c) Example Ltd - 2017"+ "\n\r-----------------------------------------------------\n\r");
      
        prefs = BillValidator.appContext.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
        // The static init and reset calls on BillPoller run before any driver created below sends
        // commands.
        BillPoller.init();
        BillPoller.reset();
      
        if (usbConnection != null)
        {
            if (billDriver == null)
            {
              billDriver = new BillPoller(appContext, usbConnection);
            }
            if (billDriver != null)
            {
                showDeviceInfo();
                // An empty device type gives "USB", which the next line replaces with a fixed
                // model name.
                deviceModel = billDriver.getDeviceType() + "USB";
                if (deviceModel.equals("USB")) deviceModel = "NV10USB";
            }
        }
      
        newUpdateText = (TextView)findViewById(R.id.NewUpdate);
      
        logView = (TextView)findViewById(R.id.textView1);
        logView.setMovementMethod(new ScrollingMovementMethod());
        NumberPicker mNumberPicker = (NumberPicker)findViewById(R.id.np);
        Button buttonPoll = (Button)findViewById(R.id.buttonPoll);
        Button buttonRun = (Button)findViewById(R.id.buttonRun);
  
        // Each entry starts with a hexadecimal command code that the Run button parses; the rest
        // of the entry is only a label.
        final String SETUP = "0x05 SETUP REQUEST";
        final String[] commandValues = new String[] {
          "0x01 RESET", 
          "0x02 SET INHIBITS",
          "0x03 BULB ON", 
          "0x04 BULB OFF", 
          SETUP, 
          "0x06 HOST PROTOCOL", 
          "0x07 POLL", 
          "0x08 REJECT NOTE", 
          "0x09 DISABLE",
          "0x0A ENABLE", 
          "0x0B PROGRAM", 
          "0x0C SERIAL NUMBER", 
          "0x0D UNIT DATA", 
          "0x0E CHANNEL VALUES", 
          "0x0F CHANNEL SECURITY", 
          "0x10 CHANNEL RETEACH",
          "0x11 SYNC",
          "0x12 DISPENSE",
          "0x13 ENABLE HIGHER PROTOCOL",
          "0x16 PROGRAM STATUS",
          "0x17 LAST REJECT", 
          "0x18 HOLD",
          "0x20 FIRMWARE VERSION", 
          "0x21 DATASET VERSION",
          "0x30 MANUFACTURER",
          "0x30 EXPANSION",
          "0x19 ENABLE HIGHER PROTOCOL", 
          "0x4A Set Generator", 
          "0x4B Set Modulus", 
          "0x4C Request Key Exchange", 
          "0x56 Poll With ACK", 
          "0x57 Event ACK", 
          "0x58 Get Counters", 
          "0x59 Reset Counters", 
        };
  
        // The range 0 to length-1 makes the picker value a direct index into commandValues, and
        // setDisplayedValues needs exactly that many entries.
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(commandValues.length-1);
        mNumberPicker.setDisplayedValues(commandValues);
        mNumberPicker.setWrapSelectorWheel(true);
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
          @Override
          public void onValueChange(NumberPicker picker, int oldVal, int newVal){
          }
        });
      
        // adding listener for Run button
        buttonRun.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
              try
              {
                    byte rxData[] = null;
                    // The static poller state is reset before each manual command.
                    BillPoller.reset();
                    
                    TextView descriptionText = (TextView)findViewById(R.id.Descr);
                    TextView currentStatusText = (TextView)findViewById(R.id.current);
                    TextView inhibitStatusText = (TextView)findViewById(R.id.InhibitStatus);
                    currentStatusText.setVisibility(View.VISIBLE);
                    
                    NumberPicker mNumberPicker = (NumberPicker)findViewById(R.id.np);
                    int i = mNumberPicker.getValue();
    
                    String currentItemText = commandValues[i];
                    String[] commandStr = currentItemText.split(" ");
                    String commandText = commandStr[0];
                    // For example "0x0E CHANNEL VALUES" splits to "0x0E", loses the prefix to "0E"
                    // and parses to 14.
                    String hexadecimalValue = commandText.substring(2);
                    // The value is masked to 8 bits and cast to a signed byte, so codes above 0x7F
                    // become negative; comparisons below cast their constants to byte to match.
                    byte commandCode = (byte) (Integer.parseInt(hexadecimalValue, 16) & 0xff);
                    Log.d("ssp", "raw:" + commandStr[0] + " Header:"+ commandCode);
                    byte sendData[];
                    // Code 0x02 is sent with two extra 0xFF bytes and colors the inhibit status
                    // view; every other code is sent as one byte.
                    if(commandCode == (byte)0x02){
                      sendData = new byte[]{commandCode, (byte)0xFF, (byte)0xFF};
                      inhibitStatusText.setBackgroundColor(Color.GREEN);
                    }
                    else sendData = new byte[] {commandCode};
                    Log.d("ssp", "ssp sendData.length: " + sendData.length + " "+ (sendData[0] & 0xff));
                                
                    // This part is making messages depending on commands you selected in the drop down list 
                    if (usbConnection != null)
                    {
                      descriptionText.setText(BillPoller.commandDescriptions.get((int)commandCode));
                      
                      if (billDriver == null)
                      {
                        billDriver = new BillPoller(appContext, usbConnection);
                      }
                  
                      // Code 0x0B sends nothing and only reveals the update block, ending the
                      // handler early.
                      if (commandCode == (byte)0x0B)// FIRMWARE UPDATE PROCESS
                      {
                          LinearLayout mLayout = (LinearLayout)findViewById(R.id.UpdateBlock);
                          mLayout.setVisibility(View.VISIBLE);
                          currentStatusText.setText("Firmware Update Function is enabled");
                          return;
                      }
                  
                      // Send and reply run on the UI thread, so the screen waits for getReply to
                      // return.
                      billDriver.sendCommand(commandCode, sendData);
                      rxData = billDriver.getReply(commandCode); // get response
                   
                      Log.d("usb", "reply:" + KioskUtil.toSpacedHex(rxData) + " BillValidator.log: " + billDriver.log);
                      BillPoller.logBytes("rxData: ", rxData);
                      currentStatusText.setText(billDriver.log);
                      // The newest reply log is placed above the earlier entries.
                      logView.setText(billDriver.log + "\r\n" + logView.getText());
                    }
                    else
                    {
                      Log.d("usb", "myBV is null !");
                    }
               }
               catch(Exception e)
               {
                 Log.d(TAG, "ssp error: " + e.toString());
               }
          }
        });
    
        // Stores fixed payment preferences, opens the ConfirmDialog, hooks its cancel button to
        // stop polling, then registers this activity with billDriver and starts PollTask.
        buttonPoll.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
              SharedPreferences.Editor prefEditor = prefs.edit();
              prefEditor.putString("Amount", "5000.00");
              prefEditor.putString("Params", "1 0600000000;22 02");
              prefEditor.putString("Par1", "0600000000");
              prefEditor.putString("Par2", "02");
              prefEditor.putInt("Service", 100);
              prefEditor.putInt("ProductCode", 2);
              prefEditor.putString("ProductName", "*2 Heures Jawal");
              // apply writes to disk in the background, but prefs.getString sees the new values at
              // once, so notifyProgress can read Amount right away.
              prefEditor.apply();
      
              polling = true;
              dialog = new ConfirmDialog(appContext, prefs, "Title","Description", new Intent(getApplicationContext(), Settings.class));
              dialog.show();
              Button no = (Button) dialog.findViewById(R.id.cancelButton);
              no.setOnClickListener(new View.OnClickListener() {
                public void onClick(View paramView) {
                  // Clearing the flag lets PollTask leave its loop after the current sleep and
                  // poll; the driver is stopped here as well as after the loop.
                  polling = false;
                  try {
                    Thread.sleep(20);
                  } catch (InterruptedException e)
                  {}
                  billDriver.stop();
                  dialog.dismiss();
                }
              });
              // launch billValidator poll task here
              if (usbConnection != null)
              {
                  if (billDriver == null)
                  {
                      billDriver = new BillPoller(appContext, usbConnection);
                  }
      
                  billDriver.addObserver(BillValidator.this);
                 // AsyncTask.execute uses a serial executor, so a FirmwareDownloadTask started
                 // while this loop runs waits until PollTask finishes.
                 new PollTask().execute("");
              }
          }
        });
    
      // Each tap builds a new download dialog and rebinds the update fields to its views.
      updateImage = (ImageView)findViewById(R.id.buttonUpdate);
      updateImage.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v){
         dialog = new Dialog(BillValidator.this);
         dialog.setContentView(R.layout.download);
          dialog.setTitle("Firmware Location");
          dialog.show();
              
          fileList = (ListView)dialog.findViewById(R.id.filelist);
          Button downloadButton = (Button) dialog.findViewById(R.id.buttonFileList);
          updateBlock = (LinearLayout)dialog.findViewById(R.id.UpdateBlock);
          newUpdateText = (TextView)dialog.findViewById(R.id.NewUpdate);
          serverBlock = (LinearLayout)dialog.findViewById(R.id.fromServer);
          fromUrlBlock = (LinearLayout)dialog.findViewById(R.id.fromUrl);
          urlInput = (EditText)dialog.findViewById(R.id.Url);
          errorText = (TextView) dialog.findViewById(R.id.myError);
          flashButton = (Button) dialog.findViewById(R.id.buttonFlash);
          sourceGroup = (RadioGroup) dialog.findViewById(R.id.radioSource);
          // The check is cleared before the listener is attached, so no source is chosen and no
          // request runs when the dialog opens.
          sourceGroup.clearCheck();
          //listener for Source radio group
          sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
             public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                if(radioButton != null)
                {
                  switch(radioButton.getId())
                  {
                    // Hides all blocks and requests the version list; FirmwareDownloadTask shows
                    // the list in its getVersion branch.
                    case R.id.radioServer:
                      updateBlock.setVisibility(View.GONE);
                      serverBlock.setVisibility(View.GONE);
                      fromUrlBlock.setVisibility(View.GONE);
                
                      String url = "http://downloads.example/download/ver.php?Mode=getVersion&device="+deviceModel+"&list=1";
                      Log.d(TAG, "getVersion Request ... "+url);
                      AsyncTask asyncTask = new FirmwareDownloadTask();
                      try {
                        asyncTask.execute(new String[]{url});
                      } catch (Exception e) {
                        Log.d(TAG, "getVersion error: " + e);
                      }
                      break;
        
                    // Shows the URL field and keeps Flash disabled until the typed text matches
                    // Patterns.WEB_URL.
                    case R.id.radioInternet:
                      serverBlock.setVisibility(View.GONE);
                      fromUrlBlock.setVisibility(View.VISIBLE);
                      updateBlock.setVisibility(View.VISIBLE);
                      flashButton.setEnabled(false);
                      newUpdateText.setText("");
          
                      urlInput.addTextChangedListener(new TextWatcher() {
                      public void afterTextChanged(Editable s) {
                        String url = urlInput.getText().toString().trim();
                        if(Patterns.WEB_URL.matcher(url).matches() && s.length() > 0){
                          Toast.makeText(getApplicationContext(), "valid url address", Toast.LENGTH_SHORT).show();
                          flashButton.setEnabled(true);
                        }
                      }
      
                      @Override
                      public void beforeTextChanged(CharSequence s, int start,
                      int count, int after) {}
      
                      @Override
                      public void onTextChanged(CharSequence s, int start,
                      int before, int count) {}
      
                      });
                      break;
        
                    // Opens a file chooser at the external storage root showing only files ending
                    // in .bv1; picking one fills newUpdateText and shows the update block.
                    case R.id.radioLocal:
                
                      updateBlock.setVisibility(View.GONE);
                      serverBlock.setVisibility(View.GONE);
                      fromUrlBlock.setVisibility(View.GONE);
                
                      File root = new File(Environment.getExternalStorageDirectory()+"//");
                
                      //get only .bv1 extension files
                      fileBrowser = new FileChooserDialog(BillValidator.this, root, ".bv1");
                      fileBrowser.addFileListener(new FileChooserDialog.FileSelectedListener()
                      {
                        @Override
                        public void onFileSelected(final File file)
                        {
                        Log.d(getClass().getName(), "selected file " + file.toString());
                        newUpdateText.setText(file.toString());
                        updateBlock.setVisibility(View.VISIBLE);
                        }
                      });
                      fileBrowser.show();
                      break;
        
                    default:
                      break;
                 }
                 Toast.makeText(BillValidator.this, radioButton.getText(), Toast.LENGTH_SHORT).show();
                }
              }
            });

          // Builds the image source from the checked option: the server path with the chosen name
          // and Mode=getFirmware, the typed URL, or the local path. A local file is moved into
          // private storage and handed straight to the update screen; the other two are downloaded
          // by FirmwareDownloadTask.
          flashButton.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
             RadioButton serverRadio = (RadioButton) dialog.findViewById(R.id.radioServer);
             RadioButton internetRadio = (RadioButton) dialog.findViewById(R.id.radioInternet);
             RadioButton localRadio = (RadioButton) dialog.findViewById(R.id.radioLocal);
             String url ="";
             if(serverRadio.isChecked()){
             // The Mode=getFirmware parameter makes FirmwareDownloadTask set lastMode so that
             // onPostExecute takes the firmware branch.
             url = "http://downloads.example/download/"+deviceModel+"/"+newUpdateText.getText().toString().trim()+"?Mode=getFirmware";
            }
            else
            if(internetRadio.isChecked()) {
              url = urlInput.getText().toString();
              url = url.trim();
            }
            else
            if(localRadio.isChecked()) {
              url = newUpdateText.getText().toString();
              url = url.trim();
            }
            Toast.makeText(BillValidator.this, url, Toast.LENGTH_SHORT).show();
                      
            if (localRadio.isChecked()) // means File Chooser way of updating with local file
            {
                File src = new File(url);
                Log.d("flash", src.getParent() + "/ " + src.getName() +
                    " " + getFilesDir().toString() + "/" + firmwareFileName);
                // Moves the chosen file into the private files directory under firmwareFileName,
                // where a downloaded image would also be placed.
                KioskUtil.moveFile(src.getParent()+"/", src.getName(),
                    getFilesDir().toString() + "/", firmwareFileName);
              
                if (dialog.isShowing()) dialog.dismiss();
                if (usbConnection != null)
                {
                    // After closing the connection the UI thread sleeps five seconds before the
                    // update activity starts.
                    usbConnection.close();
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException ex1)
                    {}
                }
                Intent intent = new Intent(getApplicationContext(), BillValidatorUpdate.class);
                startActivity(intent);
                finish();
            }
            else // get firmware from internet
            {
              Log.d(TAG, "getFirmware Request ... " + url);
              AsyncTask asyncTask = new FirmwareDownloadTask();
              try
              {
                  asyncTask.execute(new String[]{url});
              }
              catch (Exception e)
              {
                Log.d(TAG, "getVersion error: " + e);
              }
            }
          }
        });
        }
      });
      // Remove firmware file from internal memory if it was allocated already
      File[] files = getFilesDir().listFiles();
      if (files != null)
      {
        for (File f : files)
        {
          Log.d("flash", "file:" + f.toString());
          if (f.getName().equals(firmwareFileName))
          {
            f.delete();
            Log.d("flash", "file:" + f.toString() + " is deleted!");
          }
        }
      }
    }
    
    @Override
    protected void onDestroy()
    {
        ImageView iv = (ImageView)findViewById(R.id.nv10usb);
        iv.setVisibility(View.GONE);
        super.onDestroy();
      
        unregisterReceiver(permissionReceiver);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
  
    @Override
    public void onResume()
    {
        super.onResume();
    }
  
  /**
   * Background poll loop: it looks up the result views in the current dialog, switches the driver
   * to polling, then polls every 500 ms until polling turns false or poll() returns null.
   * Exceptions inside a round are logged and the loop goes on; at the end the driver is stopped.
   */
  private class PollTask extends AsyncTask<String, Void, String>
  {
    
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }
    
    @Override
    protected String doInBackground(String... params)
    {
      
      // The views are taken from whatever dialog is current, which is the ConfirmDialog when this
      // runs right after the Poll button.
      outputText = (TextView) dialog.findViewById(R.id.outputStr);
      
      insertedText = (TextView) dialog.findViewById(R.id.inserted);
      remainText = (TextView) dialog.findViewById(R.id.remain);
      
      Log.d("ssp", "BillValidator.observers.size():" + billDriver.observers.size());
      
      billDriver.setPolling(true);
      while (polling)
      {
        try
        {
          Thread.sleep(500);
          pollData = billDriver.poll();
          if (pollData != null)
          {
            // Only replies whose first byte is 0xF0 and that carry at least one more byte go to
            // handlePoll; other non-null replies are skipped.
            if (pollData[0] == (byte) 0xF0 && pollData.length > 1)
            {
              billDriver.handlePoll(pollData);
            }
          }
          else break;
        }
        catch (Exception ex1)
        {
          Log.d("ssp", "Error Warning " + ex1.toString());
        }
      }
      
      billDriver.stop();
      return "0";
    }
    
    @Override
    protected void onProgressUpdate(Void... param)
    {
    }
    
    @Override
    protected void onPostExecute(String result)
    {
      // Only the displayed text is reset; the amount field keeps its total, so the next session
      // continues from it.
      insertedText.setText("0.00");
    }
  }
}

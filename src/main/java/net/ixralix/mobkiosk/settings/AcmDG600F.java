/*
 * Probes the attached USB devices once when the screen opens and logs what they answer. onCreate
 * reads the UsbManager device list and hands its iterator to a background thread. That thread
 * opens each matching device, claims an interface, sends setup requests and then polls bulk reads.
 * The connection and usbInterface fields are written by that thread and read by onDestroy, which
 * sends one last control request, releases the interface and closes the connection. The permission
 * receiver only logs the outcome of a permission broadcast it gets.
 */
package net.ixralix.mobkiosk.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Iterator;

import net.ixralix.mobkiosk.IndexForm;
import net.ixralix.mobkiosk.R;

/**
 * Settings screen that probes attached USB devices once, in onCreate, and only logs what they
 * answer. A device with vendor id 4292 is driven through vendor control requests. One with product
 * id 9254 is driven through USB CDC class requests. All transfers run on a thread of their own,
 * so the screen and its buttons do not wait for them.
 */
public class AcmDG600F extends Activity {
    public static final String TAG = AcmDG600F.class.getSimpleName();
    /**
     * These fields are written by the probe thread and read by onDestroy on the main thread, so
     * they hold whatever the last opened device left in them.
     */
    private UsbInterface usbInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;


    public AcmDG600F() {
    }

    /**
     * Sleeps for wait milliseconds. An interrupt ends the sleep early and is swallowed, so the
     * caller simply goes on.
     */
    public void pause(int wait){
        try{
            Thread.sleep(wait);
        }catch (InterruptedException e){

        }
    }

    /**
     * Logs each byte as two uppercase hex digits and a space, so {0x0A, -1} gives "0A FF ". A null
     * array logs the label with nothing after it.
     */
    public void logBytes(String txt,byte[] ar){
        String st="";
        if (ar!=null) {
            for (byte b : ar){
                st=st+String.format("%02X ", b);
            }
        }

        Log.d("usb","dg6 toLog: "+txt+": "+st);
    }

    /**
     * Back finishes this screen and starts IndexForm as a new activity.
     */
    @Override
    public void onBackPressed(){
        finish();
        Intent intent=new Intent(getApplicationContext(),IndexForm.class);
        startActivity(intent);
    }


    /**
     * Reads the device from the intent extra and logs it, and logs again when permission was
     * refused. A granted permission changes nothing here.
     */
    private final BroadcastReceiver usbPermission = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d(TAG, "device "+device);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        //device granted
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                    }

                }
            }
        }
    };


    /**
     * The device exchange runs on a thread of its own, so the screen shows without waiting for
     * the reading loops to end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acmdg600f);
        this.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);

        Log.d(TAG, "start 4");


        // Kept for the click listener, where this would mean the listener itself.
        final AcmDG600F activity=this;

        UsbManager manager = (UsbManager)getSystemService(USB_SERVICE);
        // The device list is read once here, so a device attached later is not probed until the
        // screen is created again.
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        // The iterator is made on the main thread but consumed only by the background thread
        // below.
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        Log.d("usb", "deviceList: " + deviceIterator.hasNext());
        Log.d(TAG, "USB device count: "+String.valueOf(deviceList.size()));
        // Devices are handled one after another, so a device's reading loop must end before the
        // next device is opened. Nothing in this class stops or waits for this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
        while (deviceIterator.hasNext()) {

            UsbDevice device = deviceIterator.next();

            // A device whose vendor id matches takes this branch even if its product id matches
            // too, because the product check is an else-if.
            if (device.getVendorId()==4292) {
                usbInterface = device.getInterface(0);
                int ifaceId=usbInterface.getId();
                // These locals shadow the fields, so this branch leaves the endpoint fields as
                // they were.
                UsbEndpoint outEndpoint = usbInterface.getEndpoint(1); //1 endpoint of usbInterface is for send
                UsbEndpoint inEndpoint = usbInterface.getEndpoint(0);  //0 endpoint of usbInterface is for receive

                connection = manager.openDevice(device);
                if (connection == null) continue; // no USB permission for this device
                // force=true lets the claim detach a kernel driver bound to the interface. This
                // result and the results of the control transfers below are not checked, so a
                // failed step does not stop the sequence.
                connection.claimInterface(usbInterface,true);


                /*------------------init device------------------*/
                connection.controlTransfer(0x41/*VENDOR|INTERFACE*/,0x00,0x01,ifaceId,null,0,250);

                connection.controlTransfer(0x41/*VENDOR|INTERFACE*/,0x07,0x11,ifaceId,null,0,200);

                byte[] buff = new byte[20];
                // 0x81|0xc0 is 0xC1, a device-to-host vendor request to the interface that reads
                // up to 20 bytes into buff.
                connection.controlTransfer(0x81|0xc0,0x10,0,ifaceId,buff,20,200);

                byte[] cmd = new byte[1];
                cmd[0]=0x1;
                // A timeout of 0 makes the write wait with no time limit.
                connection.bulkTransfer(outEndpoint, cmd, 1, 0);

                byte[] rx = new byte[3];
                int cnt;
                // Runs 200 reads of up to 3 bytes each. Each read waits at most 250 ms, so with the
                // 10 ms pauses this lasts 2 s to 200 * 260 ms = 52 s. rx is never cleared, so a
                // short read also logs bytes left over from an earlier one.
                for (int i=0;i<200;i++){
                    // cnt is negative when the read fails or times out.
                    cnt=connection.bulkTransfer(inEndpoint, rx, 3, 250);
                    Log.d(TAG,"byte count: "+cnt);
                    String st="";
                    for (int j = 0;j<rx.length;j++){
                        // Bytes are logged as signed decimals here, so 0xFF shows as -1, unlike
                        // the hex output of logBytes.
                        st=st+rx[j]+" ";
                    }
                    Log.d("usb", "dg600f filtered : "+st);

                    try{
                        Thread.sleep(10);
                    }catch (InterruptedException e){

                    }
                }

                // The connection field still refers to this closed connection afterwards.
                connection.close();

            } else  if (device.getProductId()==9254) {
                // 33 is 0x21, the same host-to-device, class, interface request type written as a
                // literal in the reset request below.
                int ctrlParam=33; // =DIRECT0_OUT | Requesttype.Class | Recipient.Interface
                byte[] rxCoinData;
                byte[] lineCoding = {(byte)0x80,(byte)0x25,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x02,(byte)0x08};

                usbInterface = device.getInterface(5);
                connection = manager.openDevice(device);
                if (connection == null) continue; // no USB permission for this device
                if(connection.claimInterface(usbInterface,true)){
                    Log.i(TAG,"usb Interface succesfully claimed");
                }else{
                    Log.i(TAG,"usb Interface could not be claimed");
                }

                // Each control transfer returns the number of bytes moved or a negative value on
                // failure, and that is what the logs show. A timeout of 0 waits without limit.
                int usbreset = connection.controlTransfer(0x21, 0x22, 0x00, 0x04, null, 0, 0);
                Log.d(TAG,"usb reset: "+String.valueOf(usbreset));


                int lineCodingSent=connection.controlTransfer(ctrlParam, 0X20, 0, 0x04, lineCoding, 7, 0);
                Log.d(TAG,"usb 32 data: "+String.valueOf(lineCodingSent));

                ctrlParam=0xA1; // = DEVICE2_IN | Requesttype.Class | Recipient.Interface
                // Reads into the same lineCoding array that was sent, so the log shows the
                // device's answer, or the sent bytes unchanged if the read fails.
                int lineCodingRead=connection.controlTransfer(ctrlParam, 0x21, 0, 0x04, lineCoding, lineCoding.length, 5000);
                Log.d(TAG,"usb getLineCoding: "+String.valueOf(lineCodingRead)+" data: "+
                        lineCoding[0]+" "+
                        lineCoding[1]+" "+
                        lineCoding[2]+" "+
                        lineCoding[3]+" "+
                        lineCoding[4]+" "+
                        lineCoding[5]+" "+
                        lineCoding[6]+" ");

                ctrlParam=33; // DIRECT0_OUT | Requesttype.Class | Recipient.Interface
                int dtrSet=connection.controlTransfer(ctrlParam, 0x22, 0x01, 0x04, null, 0, 0);
                Log.d(TAG,"usb set DTR: "+String.valueOf(dtrSet));
                int rtsSet=connection.controlTransfer(ctrlParam, 0x22, 0x03, 0x04, null, 0, 0);
                Log.d(TAG,"usb set RTS: "+String.valueOf(rtsSet));

                int numEndpoints = usbInterface.getEndpointCount();

                // Keeps the last bulk IN and last bulk OUT endpoint found and skips other endpoint
                // types. The fields keep endpoints from an earlier device if this one has none.
                for(int i = 0 ; i <= (numEndpoints - 1) ; i++) {
                    UsbEndpoint uep = usbInterface.getEndpoint(i);
                    if (uep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (uep.getDirection() == UsbConstants.USB_DIR_IN) {
                            Log.d(TAG,"usb inEndPoint:"+uep);
                            inEndpoint = uep;
                        } else {
                            Log.d(TAG,"usb outEndPoint:"+uep);
                            outEndpoint = uep;
                        }
                    }
                }


                // Only logs; the reading loop below still runs.
                if(inEndpoint == null || outEndpoint == null){
                    Log.i(TAG,"Interface does not have an IN or OUT interface");
                }


                rxCoinData = new byte[3];
                // ctrlParam now counts seconds, so each read below waits 5 * 1000 = 5000 ms.
                ctrlParam=5;


                int byteCnt;
                // In the worst case this runs 150 * (5000 + 25) ms ≈ 12.6 minutes on the probe's
                // thread.
                for (int i=0;i<150;i++) {

                    byteCnt = connection.bulkTransfer(inEndpoint, rxCoinData, rxCoinData.length, ctrlParam * 1000);
                    if (byteCnt>0) {
                        Log.d(TAG, "usb byte count: " + byteCnt);
                        // With a 3-byte buffer, byteCnt > 2 means the read filled it. A full read
                        // whose first byte is non-zero ends the loop early.
                        if (byteCnt>2 && rxCoinData.length>1){
                            if (rxCoinData[0]!=0) {
                                break;
                            }
                        }
                    }
                    // Even a read that returns at once is followed by this 25 ms pause.
                    pause(25);
                }

                // Logs the buffer as it stands after the loop, whether the loop broke early or ran
                // all 150 reads.
                logBytes("rxCoinData ",rxCoinData);
            }
        }
            }
        }).start();

        final Button btnReturn = (Button) findViewById(R.id.toMenu);

        // Does the same as the back key: finishes this screen and starts IndexForm.
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // go to IndexForm
            finish();
            Intent intent=new Intent(activity,IndexForm.class);
            startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Acts on whatever the probe thread opened last. It sends a class request with value 0 to
        // interface 0, then releases the interface and closes the connection.
        if(connection != null) {
            connection.controlTransfer(0x21,0x22,0,0, null,0,0);

            if(usbInterface != null)
                connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

}

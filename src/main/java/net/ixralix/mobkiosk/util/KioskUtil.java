/*
 * Static helpers for a payment kiosk app: drawing barcodes and colored service buttons, finding
 * USB cash devices, hashing and hex formatting, file upkeep, and keeping the banknote cassette
 * list and payment state in SharedPreferences and PaymentDatabase. setKioskState compares the new
 * state with the stored "KioskState" and, only on a change, calls sendMonitoringStatus. That
 * method reads pending payments from the database and the cassette entries that saveCassetteEntry
 * stored as a JSON array under "Cassette", then starts a MonitorTask with the built query URL. A
 * change to state 2 also starts checkForUpdate, which sends the MD5 from fileMd5 of a downloaded
 * package. The static serviceColors map is shared by the button builders, which refill it through
 * initServiceColors before reading it.
 */
package net.ixralix.mobkiosk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Report;

public class KioskUtil {
    /**
     * Tag for this class's own log lines; it holds the class's simple name.
     */
    public static final String logTag = KioskUtil.class.getSimpleName();


    /**
     * Fixed display lists; their position in the array is the only index they have here.
     */
    public static String[] regions = {"Grand Casablanca", "Chaouia-Ouardigha", "Doukkala-Abda", "Fès-Boulemane", 
                                      "Gharb-Chrarda-Beni Hssen", "Guelmim-Es Semara", "Marrakech-Tensift-Al Haouz",
                                      "Meknès-Tafilalet", "Oriental", "Rabat-Salé-Zemmour-Zaër", "Souss-Massa-Draâ",
                                      "Tadla-Azilal", "Tanger-Tétouan", "Taza-Al Hoceïma-Taounate", "Laayoune-Boujdour-Sakia", 
                                      "Oued-Eddahab-Lagouira"},

                   legalForms = {"L'entreprise individuelle", "Société"};
    /**
     * Every code here has an entry in serviceColors, so the button builders can look up its color.
     */
    public static int[] serviceCodes = {100, 101, 102, 104, 105};


    /**
     * Keyed by service code as a decimal string; empty until initServiceColors runs.
     */
    public static HashMap<String, String> serviceColors = new HashMap<String, String>();

    /**
     * Idempotent: each call puts the same keys and values, so calling it before every lookup, as
     * the button builders do, keeps the map filled at no extra cost.
     */
    public static void initServiceColors() {
        serviceColors.put("100", "#071c4c");
        serviceColors.put("101", "#ff6600");
        serviceColors.put("102", "#9e3296");
        serviceColors.put("104", "#8dc01e");
        serviceColors.put("105", "#077d32");

        serviceColors.put("300", "#071c4c");
        serviceColors.put("390", "#071c4c");
        serviceColors.put("200", "#aaaaaa");
        serviceColors.put("201", "#aaaaaa");

    }



    /**
     * Moves each RGB channel toward white by factor, c*(1-factor) + 255*factor, keeping alpha;
     * factor 0 leaves the color and factor 1 gives white. Example: channel 0x07 with factor 0.5
     * gives (7*0.5/255 + 0.5)*255 = 131.
     */
    public static int blendColor(int color, float factor) {
        float ratio = 1.0f - factor;

        int r = (int) ((Color.red(color) * ratio / 255.0f + factor) * 255.0f);
        int g = (int) ((Color.green(color) * ratio / 255.0f + factor) * 255.0f);
        int b = (int) ((Color.blue(color) * ratio / 255.0f + factor) * 255.0f);

        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static int nearestValue(int value, Integer[] values) {
        // values must be sorted ascending for the binary search to work; an empty array skips the
        // loop and returns 0.
        int index = 0, inf = 0, sup = values.length - 1;
        int element = 0;
        // Example with {10,20,30} and 24: index 1 finds 20 so inf=2, index 2 finds 30 so sup=1;
        // then 30-24=6 is not below 24-20=4, so 20 wins. For 5 sup ends at -1 and 10 is returned;
        // for 40 inf passes the end and 30 is returned.
        while (inf <= sup) {
            index = (inf + sup) / 2;
            element = values[index];
            if (value < element)
                sup = index - 1;
            else if (value > element)
                inf = index + 1;
            else
                return element;
        }
        // No exact match: values[sup] < value < values[inf]; the closer one wins, the lower on a tie.
        if (inf < values.length && (sup < 0 || values[inf] - value < value - values[sup]))
            element = values[inf];
        else if (sup >= 0)
            element = values[sup];
        return element;

    }

    /**
     * Returns null for null contents or a format MultiFormatWriter rejects; other WriterExceptions
     * reach the caller.
     */
    public static Bitmap encodeBarcode(String contents, BarcodeFormat format,
                                       int img_width, int img_height) throws WriterException {

        if (contents == null) {
            return null;
        }

        // Hints stay null unless detectEncoding asks for UTF-8, so plain Latin-1 text is encoded
        // with the writer's default character set.
        Map<EncodeHintType, Object> hints = null;
        String encoding = detectEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // Size comes from the matrix, not from img_width and img_height, so the bitmap matches
        // what the writer produced.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        // Row-major fill: pixel (x, y) sits at y*width + x, the layout setPixels expects with
        // stride width.
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK
                        : Color.WHITE;
            }
        }

        // RGB_565 has no alpha, which suits a pure black and white image.
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }


    /**
     * Returns the first attached device that matches deviceKind, or null; HashMap iteration gives
     * no fixed order when several match.
     */
    public static UsbDevice findUsbDevice(String deviceKind, Context context){
        UsbDevice device = null;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (device != null) {
                // For this one vendor/product pair the kind is read from the device's own product
                // string, so several units sharing the pair are told apart by name; the other
                // pairs below map to "BV" or "CA" by fixed ids alone.
                if (device.getVendorId()==0x10C4 && device.getProductId()==0xEA60) {
                    // The connection is opened only long enough to read the product string and is
                    // closed before comparing.
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    String productName = readProductName(connection);
                    connection.close();
                    if (productName.equals(deviceKind))
                        return device;
                }
                else {
                    if (device.getVendorId()==0x191C && device.getProductId()==0x4104 && deviceKind.equals("BV"))
                        return device;
                    else if (device.getVendorId()==0x067B && device.getProductId()==0x2303 && deviceKind.equals("BV"))
                        return device;
                    else  if (deviceKind.equals("BV") && device.getVendorId()==0x03EB && device.getProductId()==0x2426)
                        return device;
                    else  if (deviceKind.equals("CA") && device.getVendorId()==0x03EB && device.getProductId()==0x2426)
                        return device;
                    else  if (device.getVendorId()==0x0403 && device.getProductId()==0x6001 && deviceKind.equals("CA"))
                        return device;
                }
            }
        }
        return null;
    }

    /**
     * Reads the USB product string; returns an empty string when the read fails.
     */
    public static String readProductName(UsbDeviceConnection connection){
        String productName ="";
        byte[] rawDescriptor = connection.getRawDescriptors();
        try {
            byte[] buffer = new byte[255];
            // Byte 15 of the standard USB device descriptor is iProduct, the index of the product
            // string descriptor.
            int idxProduct = rawDescriptor[15];
            // Standard GET_DESCRIPTOR request (0x06): the high byte of wValue is descriptor type 3
            // (string), the low byte the string index; language id 0 and timeout 0.
            int len = connection.controlTransfer(
                    UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD,
                    0x06, (3 << 8) | idxProduct, 0, buffer, 0xFF, 0);
            // A failed or too short answer (len below 2) gives an empty name.
            productName = new String(buffer, 2, Math.max(len - 2, 0), "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d("usb", "Product: "+productName);

        return productName;
    }



        /**
         * Returns "UTF-8" as soon as one char is above 0xFF, since Latin-1 cannot hold it;
         * otherwise null so no character set hint is set.
         */
        private static String detectEncoding(CharSequence input) {
            boolean unicode = false;
            for (int i = 0; i < input.length(); i++) {
                if (input.charAt(i) > 0xff) {
                    unicode = true;
                    break;
                }
            }
            return unicode ? "UTF-8" : null;
    }

    /**
     * Builds the printed receipt text, one field per line separated by "\n".
     */
    public static String buildReceipt(Long transactionId,int PointId, String PointName, String ServiceName, String ProfId,
                                      String ProfName, String Amount, String PayId){

        String CR = "\n";
        // The date line uses the default locale's date-time format at the moment of the call, not
        // the payment's stored date; the amount gets "DH" appended with no space.
        String receipt = "Payment Acceptance Netowrk"+CR+"\"KIOSK PAY\""+CR+
                "-----------------------------------------\n" +
                "Point Id: "+ PointId +" "+PointName+CR+
                "-----------------------------------------\n"+
                "Paiement des services "+ServiceName+CR+
                ProfName+CR+
                "Subscriber: "+ProfId+CR+
                DateFormat.getDateTimeInstance().format(new Date()) +CR+
                "Accepted: "+Amount+"DH" +CR+
                "Transaction Id: "+transactionId+CR+
                "-----------------------------------------\n"+
                PayId+CR;

        return receipt;
    }

    /**
     * Shows a modal alert whose only button is "Ok"; with a non-null navIntent, pressing it starts
     * that intent and finishes the caller.
     */
    public static void showAlert(final Context context, String title, String message, final Intent navIntent){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        // Not cancelable, so back or outside taps cannot close it and the navigation in the button
        // is the only way out.
        dialog.setCancelable(false);
        dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The cast to Activity means context must be an Activity whenever
                        // navIntent is given.
                        if (navIntent != null) {
                            context.startActivity(navIntent);
                            ((Activity)context).finish();
                        }
                    }
                });
        dialog.setTitle(title);
        AlertDialog alert = dialog.create();
        alert.show();

    }



    /**
     * Appends one line to a file in the app's private files directory, creating the file first
     * when missing.
     */
    public static void appendLog(Context context, String fileName, String logLine){
        // Only time of day with milliseconds is written, so lines from different days in the same
        // file are not told apart by their stamp.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
        File logFile = new File(context.getFilesDir()+"/"+fileName);
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // true opens the file in append mode
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            // Line format: HH:mm:ss.SSS, a tab, then logLine.
            buf.append(df.format(new Date())+"\t"+logLine);
            buf.newLine();
            // The writer is opened and closed on each call, so every line reaches the file before
            // the method returns.
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * fDelays is a colon-separated list of PayIds, e.g. "12:15" handles 12 then 15; each gets a
     * database update and its own notification.
     */
    public static void notifyFailedDelays(Context context, String fDelays){
        // A token that is not an integer makes Integer.parseInt throw, which ends the loop and
        // leaves later ids untouched.
        String[] failedDelays = fDelays.split(":");
        PaymentDatabase pDb = new PaymentDatabase(context);
        Intent resultIntent = new Intent(context, Report.class);
        resultIntent.putExtra("FaildDelay","1");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // One PendingIntent with request code 0 is shared by all notifications of this call; it
        // opens Report with extra "FaildDelay" set to "1".
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        for(String delayed : failedDelays) {
            int payId = Integer.parseInt(delayed);
            // Marks the payment with State -3 and Printed 'FailedDelay' before reading it back for
            // the notification text.
            pDb.execute("UPDATE Payments SET State=-3, Printed='FailedDelay' WHERE PayId=" + payId);

            String[] athResult = pDb.queryColumn("SELECT id,Param1,Amount,PayDate FROM Payments WHERE PayId=" + payId);

            String failedDelayInfo = "Operation: " + delayed;

            // Only with at least four columns returned (id, Param1, Amount, PayDate) is the
            // detailed text used; otherwise just the PayId is shown.
            if (athResult != null && athResult.length>3)
                failedDelayInfo = "Operation: " + athResult[0] + " " + athResult[1] + " " + athResult[2] + " " + athResult[3] + " " + delayed;

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(R.drawable.ic_notification_small);
            mBuilder.setContentTitle(context.getResources().getString(R.string.FailedDelayAlert));
            mBuilder.setContentText(failedDelayInfo);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            mBuilder.setLights(Color.RED, 3000, 3000);
            mBuilder.setSound(notification);
            Notification notif = mBuilder.build();
            // Using payId as the notification id means a repeated PayId replaces its earlier
            // notification instead of adding another.
            mNotifyMgr.notify(payId, notif);

        }

    }

    /**
     * Persists the kiosk state and reports it to the monitoring server only when it differs from
     * the stored one.
     */
    public static void setKioskState(Context context, SharedPreferences devPrefs, int KioskState){

        // The stored value is read before the write below; putting the write first would hide
        // every change. Example: stored 1, call with 2 sends monitoring and checks for updates; a
        // second call with 2 only rewrites 2.
        if( KioskState != devPrefs.getInt("KioskState",0) ){

            sendMonitoringStatus(context,devPrefs,KioskState );

            // Reaching state 2 also triggers the update check.
            if (KioskState == 2) {
                checkForUpdate(context,devPrefs);
            }

        }

        // Stored on every call, including unchanged states.
        devPrefs.edit().putInt("KioskState", KioskState).apply();
    }

    /**
     * Asks the update server whether a newer build exists, sending PointId, versionCode and the
     * MD5 of any downloaded update file.
     */
    public static void checkForUpdate(Context context, SharedPreferences preferences) {

        Log.d(logTag, "checkUpdate try to check");
        AsyncTask<String, Void, String> ht = new ServerRequestTask(
                context, "checkUpdate");


        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version = pInfo.versionCode;
            // fileMd5 returns null when the file cannot be read; string concatenation then puts
            // the text "null" into the checksum parameter.
            String fileMD5 = KioskUtil.fileMd5(Environment.getExternalStorageDirectory()+"/download/update.apk");
            String url = "http://update.kiosk.example/updateMobApp.php?PointId="+preferences.getInt("PointId", 0)+"&ver="+version+"&checksum="+fileMD5;
            Log.d(logTag, "checkUpdate  url: "+url);
            // THREAD_POOL_EXECUTOR runs the request in parallel instead of queuing behind other
            // AsyncTasks on the default serial executor.
            ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (Exception e) {
            Log.d(logTag, "checkUpdate  HttpTask error: " + e);
        }

    }

    /**
     * Builds a monitoring query URL from preferences, the Payments table and the cassette entries,
     * and sends it through a MonitorTask.
     */
    private static  void sendMonitoringStatus(Context context, SharedPreferences preferences, int KioskState){

        Log.d(logTag, "HttpTask Request ... ");
        // Sent as the version only when the package lookup below fails.
        String versionName = "1.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        }catch (Exception e){
            Log.d(logTag, "Exception error: " + e);
        }

        PaymentDatabase pDb = PaymentDatabase.getInstance(context);
        // Counts payments in state 2 with a nonzero amount registered more than 90 seconds ago;
        // strftime('%s') turns both times into epoch seconds.
        String unprocessedCount = ""+pDb.countRows("SELECT strftime('%s','now') - strftime('%s',regDate) as dur FROM Payments WHERE state=2  AND Amount<>0 AND strftime('%s','now') - strftime('%s',regDate)>90 ORDER BY 1 DESC");
        pDb.queryItems("SELECT PayId,PayDate FROM Payments WHERE state=3  AND Amount<>0 ORDER BY id DESC LIMIT 1");

        // Payments in state 90 are moved to state 3 on each report, before the URL is built.
        pDb.execute("UPDATE Payments SET State=3 WHERE State=90");

        // getCassetteEntries always returns a list, so Banknotes is its size and 0 when nothing is
        // stored.
        List<Reading> cassetteItems = getCassetteEntries(preferences);

        int cassetteBills = 0;

        if (cassetteItems != null)
            cassetteBills = cassetteItems.size();

        // Several fields below are sent as fixed constants; only the counts, ids, state, mode,
        // version and cassette total vary.
        String url = "http://api.kiosk.example/monitoring.w2b?Mode=mon";

        url += "&data[AgentId]=" + preferences.getInt("AgentId", 0);
        url += "&data[PointId]=" + preferences.getInt("PointId", 0);
        url += "&data[KioskState]=" + KioskState;
        url += "&data[KioskMode]=" + preferences.getInt("KioskMode", 0);
        url += "&data[Banknotes]=" + cassetteBills;
        url += "&data[Filling]=" + 0;
        url += "&data[Total]=" + getCassetteTotal(preferences);
        url += "&data[Validator]=" + "Ok";
        url += "&data[Printer]=" + "Ok";
        url += "&data[Version]=" + versionName;
        url += "&data[RestSIM]=" + 0;
        url += "&data[Signal]=" + 0;
        url += "&data[unprocessed]=" + unprocessedCount;
        url += "&data[accepted]=" + 0;
        url += "&data[lastDate]=" + 0;
        url += "&data[lastId]=" + 0;

        Log.d(logTag, "url: " + url);


        AsyncTask<String, Void, String> ht = new MonitorTask(context);

        try {
            // Same parallel executor as checkForUpdate; a failure to start is only logged.
            ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } catch (Exception e) {
            Log.d(logTag, "ht.execute(url) error: " + e);
        }

    }

    /**
     * Deletes entries in the directory last modified more than 2,592,000,000 ms ago, that is
     * 30*24*3600*1000, thirty days.
     */
    public static void deleteOldFiles(String path){

        File f = new File(path);
        File files[] = f.listFiles();
        // Only one level is scanned; File.delete removes a directory only when it is empty.
        for (int i=0; i < files.length; i++)
        {
            File file = files[i];
            Date lastModDate = new Date(file.lastModified());

            if (System.currentTimeMillis() - lastModDate.getTime() > 2592000000L)
            {
                Log.d("Files", "try to delete FileName: " + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Returns 0 for anything Integer.parseInt rejects, including null, "" or "4.5"; "42" gives 42.
     */
    public static int parseIntOrZero(String value){
        try{
            return Integer.parseInt(value);
        }
        catch (NumberFormatException nfe){
            return 0;
        }

    }

    /**
     * Read-modify-write of the cassette list: loads all stored entries, appends one Reading
     * stamped with the current time, and writes the whole list back as JSON under "Cassette".
     */
    public static void saveCassetteEntry(SharedPreferences preferences, int sourceId, Double usbAmount, int status){

        // sourceId - acceptor id
        // usbAmount - nominal value of banknote
        String cassetteString = "";
        SharedPreferences.Editor editor = preferences.edit();

        Log.d("usb", "Cassette Acceptor: " + sourceId+" Nominal:"+usbAmount);
        Reading amountTime = new Reading(sourceId, usbAmount, status, System.currentTimeMillis());
        Log.d("usb", "Cassette: " + amountTime.getLevel()+" Amount:"+amountTime.getWeight());

        // getCassetteEntries returns a new mutable list, which is why add works here.
        List<Reading> times = getCassetteEntries(preferences);
        Log.d("usb", "Cassette before: " + times.size());
        times.add(amountTime);
        Log.d("usb", "Cassette after: " + times.size());

        Gson gson = new Gson();
        // Gson writes the full list each time, so the stored string grows by one entry per
        // accepted banknote.
        cassetteString = gson.toJson(times);
        editor.putString("Cassette", cassetteString);

        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getCassetteEntries already sees the new entry.
        editor.apply();
        Log.d("usb", "Cassette saved: ");

    }

    /**
     * Sums getWeight over all stored entries; an empty or missing list gives 0.0.
     */
    public static Double getCassetteTotal(SharedPreferences preferences){

        Double totalAmount = 0.0;
        List<Reading> times = getCassetteEntries(preferences);

        if (times != null) {
            for (Reading amount : times) {
                totalAmount += amount.getWeight();
            }
        }

        return totalAmount;
    }

    /**
     * Never returns null: a missing or null "Cassette" value yields an empty list.
     */
    public static ArrayList<Reading> getCassetteEntries(SharedPreferences preferences){

        ArrayList<Reading> myList = null;
        Log.d("usb", "getCassette before: ");
        if (preferences.contains("Cassette") && preferences.getString("Cassette", null)!=null) {
            String myString = preferences.getString("Cassette", null);
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList that
            // callers can add to.
            List<Reading> items = Arrays.asList(new Gson().fromJson(myString, Reading[].class));
            myList = new ArrayList<Reading>(items);
        } else
            myList = new ArrayList<Reading>();

        Log.d("usb", "getCassette after: " + myList.size());
        return myList;
    }

    /**
     * Sets the selection divider of a NumberPicker by writing its private mSelectionDivider field
     * through reflection; if no such field exists nothing changes.
     */
    public static void setDividerColor(NumberPicker picker, int color) {

        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            // Stops at the first field with that name.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    android.graphics.drawable.ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Colors both the private selector wheel paint and the picker's EditText child, then redraws;
     * returns true on success and false when no EditText child exists or reflection fails on all
     * of them.
     */
    public static boolean setPickerTextColor(NumberPicker np, int color){
        final int count = np.getChildCount();

        for (int i = 0; i < count; i++){
            final View child = np.getChildAt(i);

            if (child instanceof EditText){
                try{
                    Field selectorWheelPaintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(np)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // invalidate is needed because changing the paint alone does not redraw the
                    // wheel.
                    np.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                    Log.d("NPTextColor", e.toString());
                }
                catch(IllegalAccessException e){
                    Log.d("NPTextColor", e.toString());
                }
                catch(IllegalArgumentException e){
                    Log.d("NPTextColor", e.toString());
                }
            }
        }

        return false;
    }

    /**
     * Converts each element with string concatenation, so a null element becomes the text "null".
     */
    public static String[] toStringArray(Integer[] array) {
        String[] parsed = new String[array.length];

        for (int i = 0; i < array.length; i++) {
            parsed[i] = "" + array[i];
        }

        return parsed;
    }

    /**
     * Streams the file in 1024-byte chunks through MD5 and returns 32 upper-case hex chars, or
     * null on any exception such as a missing file; the stream is closed in finally either way.
     */
    public static String fileMd5(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of file and can return 0, so only positive counts are fed to
            // the digest.
            while (numRead != -1) {
                numRead = is.read(buffer);
                if (numRead > 0) digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return toUpperHex(md5Bytes);
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception f) {}
            }
        }
    }

    /**
     * Two hex digits per byte, upper-cased at the end.
     */
    private static String toUpperHex(byte[] bytes) {
        String result = "";
        for (int i=0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero:
            // 0x0A gives 266, "10a", "0a"; byte -1 gives 511, "1ff", "ff".
            result +=  Integer.toString( ( bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result.toUpperCase();
    }



    /**
     * Lower-case two-digit hex per byte, used for the HMAC result.
     */
    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    // Upper-case hex pairs, each followed by a space
    public static String toSpacedHex(byte[] bytes) {
        String result = "";
        if (bytes != null) {
            for (int i = 0; i < bytes.length; i++) {
                // Example: bytes {0x01, (byte) 0xAB} give "01 AB ", trailing space included; null
                // gives "".
                result += String.format("%02X ", bytes[i]);
            }
        }
        return result;
    }

    /**
     * Form-encodes value as UTF-8, so a space becomes "+"; an empty string is returned as ""
     * without encoding.
     */
    public static String urlEncode(String value) {
        String encoded = "";
        if (value.length() > 0) {
            try {
                encoded = URLEncoder.encode(value, "UTF-8");
                Log.d("IndexForm", encoded);
            } catch (UnsupportedEncodingException e) {
                Log.d("IndexForm", "encode error: " + e);
            }
        }
        return encoded;
    }


    /**
     * Returns the HMAC-SHA256 of value as 64 lower-case hex chars, or "" on any failure.
     */
    public static String hmacSha256(String key, String value) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            // getBytes without a charset uses the platform default for both key and value.
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            return toHex(sha256_HMAC.doFinal(value.getBytes()));
        } catch (Exception e) {
            Log.i("Request", "hmacSha256 error:" + e.toString());
        }
        return "";
    }

    /**
     * MD5 of the UTF-8 bytes of message as 32 lower-case hex chars; missing MD5 or UTF-8 support
     * surfaces as an unchecked RuntimeException.
     */
    public static String md5Hex (String message) {
        byte[] digest;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            digest = md.digest(message.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            int value = b & 0xFF;
            // toHexString drops leading zeros, so values below 16 get a '0' first: 10 becomes
            // "0a".
            if (value < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    /**
     * Drops the Payments table first, then calls generateTestPayments; reversing the order would
     * drop what it produced.
     */
    public static void resetPayments(Context context){
        PaymentDatabase mDb = new PaymentDatabase(context);
        mDb.dropTable("Payments");
        mDb.generateTestPayments();
    }

    /**
     * Resets the current-payment keys to zero or empty values; the keys stay present, so
     * contains() still reports them.
     */
    public static void resetPaymentPrefs(SharedPreferences preferences){

        SharedPreferences.Editor prefsEditor = preferences.edit();

        prefsEditor.putLong("id", 0);
        prefsEditor.putInt("Service", 0);
        prefsEditor.putString("ExtId", "");
        prefsEditor.putInt("ProductCode", 0);
        prefsEditor.putString("Amount", "");
        prefsEditor.putString("Params", "");
        prefsEditor.putInt("PayId", 0);

        prefsEditor.apply();

    }

    /**
     * Copies inputPath+inputFile to outputPath+outputFile and then deletes the source; paths are
     * joined as plain strings, so each directory path must end with a separator.
     */
    public static void moveFile(String inputPath, String inputFile, String outputPath, String outputFile) {

        InputStream in = null;
        OutputStream out = null;
        String errorLog = "";
        try {

            //create output directory if it doesn't exist
            File dir = new File(outputPath);
            // Missing output directories, parents included, are created before opening the target.
            if (!dir.exists())
            {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + outputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            // Both streams are closed and nulled before the source is deleted, so deletion only
            // happens after a full copy.
            out.close();
            out = null;

            // delete the original file
            new File(inputPath + inputFile).delete();
            Log.e("flash", "end!");
            // Returning here skips the error log below; on any exception the source stays in place
            // and only the message is logged.
            return;

        }

        catch (FileNotFoundException fnfe1) {
            errorLog = fnfe1.getMessage();

        }
        catch (Exception e) {
            errorLog = e.getMessage();

        }

        Log.e("flash", errorLog);
    }

    /**
     * Replaces all children of linearLayout with one full-width button for serviceCode;
     * serviceCode must be a key in serviceColors.
     */
    public static void addButton(final Context context, final LinearLayout linearLayout, final int serviceCode, final int id, String title) {
        initServiceColors();

        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        final Button button2 = new Button(context);
        button2.setId(id);
        Resources r = context.getResources();
        // 368 dp by 70 dp converted to pixels for this display's density.
        float width2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 368, r.getDisplayMetrics());
        float height2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, r.getDisplayMetrics());
        button2.setWidth((int) width2);
        button2.setHeight((int) height2);

        button2.setText(title);
        // The icon is the drawable named "s" plus the code; getIdentifier returns 0 when none
        // exists, which leaves the button without an icon.
        button2.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getIdentifier("s" + serviceCode, "drawable", context.getPackageName()), 0, 0, 0);

        button2.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        button2.setBackgroundColor(Color.parseColor(serviceColors.get(Integer.toString(serviceCode))));
        button2.setTextColor(Color.WHITE);


        // The layout params passed to addView take the place of those set on the button above.
        linearLayout.removeAllViews();
        linearLayout.addView(button2, buttonLayout);

    }
    /**
     * Builds a "<<" button whose background is a vertical gradient in the service's color;
     * serviceCode must be a key in serviceColors.
     */
    public static Button createServiceButton(final Context context, final int serviceCode, final int id, float buttonWidth, float buttonHeight ) {

        Button button;
        initServiceColors();

        button = new Button(context);
        button.setId(id);
        int width = (int) buttonWidth;
        int height = (int) buttonHeight;

        button.setWidth(width);
        button.setHeight(height);

        button.setText("<<");
        button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        button.setTextColor(Color.WHITE);
        button.setTextSize(30);

        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));


        // The shader is built on each resize; it spans the button's current height rather than the
        // width and height passed in.
        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Stops at 0, 0.45, 0.55 and 1: base color, halfway to white, 20% toward white,
                // then base again, a lighter band across the middle.
                Shader shader = new LinearGradient(0, 0, 0, button.getHeight(), new int[]{
                        Color.parseColor(serviceColors.get(Integer.toString(serviceCode))), blendColor(Color.parseColor(serviceColors.get(Integer.toString(serviceCode))),0.5f), blendColor(Color.parseColor(serviceColors.get(Integer.toString(serviceCode))), 0.2f), Color.parseColor(serviceColors.get(Integer.toString(serviceCode))),

                }, new float[]{0, 0.45f, 0.55f, 1,}, Shader.TileMode.REPEAT);
                return shader;
            }
        };
        PaintDrawable p = new PaintDrawable();
        // Eight values, an x and y radius for each of the four corners, all 10 px.
        float[] outerRadius = new float[] {10,10,10,10,10,10,10,10};

        p.setShape(new RectShape());
        p.setShaderFactory(shaderFactory);
        p.setCornerRadii(outerRadius);

        // setBackground exists only from Jelly Bean on; older releases need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackgroundDrawable(p);
        } else {
            button.setBackground(p);
        }

        return button;

    }

    /**
     * Reads the JSON array under "myServices" into a mutable list; returns null when the key is
     * absent.
     */
    public static ArrayList<ServiceInfo> getMyServices(SharedPreferences config){
        List<ServiceInfo> myArray = null;
        if (config.contains("myServices")) {
            String myString = config.getString("myServices", null);
            myArray = Arrays.asList(new Gson().fromJson(myString, ServiceInfo[].class));

            return new ArrayList<ServiceInfo>(myArray);
        }
        else
            return null;
    }

    /**
     * Linear search returning the first ServiceInfo with the given id, or null.
     */
    public static ServiceInfo findServiceById(List<ServiceInfo> list, int id) {
        for (ServiceInfo item : list) {
            if (item.getId() == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Requests a service list update for this PointId on the parallel AsyncTask executor; the task
     * gets a null context.
     */
    public static void requestServiceUpdate(SharedPreferences preferences) {

        String url = "http://api.kiosk.example/ref.php" +
                "?Mode=updateServices"+
                "&PointId=" + preferences.getInt("PointId", 0)+
                "";

        AsyncTask<String, Void, String> ht = new ServerRequestTask(
                null, "updateServices");

        try {
            ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } catch (Exception e) {
             Log.d(logTag, "updateServices  HttpTask error: " + e);
        }
    }

}

/*
 * Downloads an update package to update.apk in the download folder of external storage and asks
 * the system to install it. configure must be called before execute, since doInBackground reads
 * the context and expected checksum that it sets; the URL is the first execute argument. The
 * download is skipped when an existing file's hash from KioskUtil.fileMd5 matches the expected
 * checksum. Installation starts only if the saved archive has this app's package name and the same
 * first signature as the installed app. Every failure is caught and logged, and the task returns
 * null.
 */
package net.ixralix.mobkiosk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class UpdateDownloader extends AsyncTask<String, Void, Void> {

    private Context context;
    private String checksum ="";

    public void configure(Context mcontext, String mchecksum) {
        context = mcontext;
        checksum = mchecksum;
    }

    @Override
    protected Void doInBackground(String... arg0) {
        try {
            String destination = Environment.getExternalStorageDirectory()+"/download/";
            File file = new File(destination + "update.apk");
            String localChecksum = "";
            if (file.exists()) {
                localChecksum = KioskUtil.fileMd5(destination + "update.apk");
            }
            Log.d("checkUpdate", "checksum: " + localChecksum+" CheckSum: " + checksum);

            // With no saved file, localChecksum stays "" and a download starts; a saved file whose
            // hash equals the server's CheckSum is reused without downloading.
            if (localChecksum.equals("") || !localChecksum.equals(checksum)) {
                Log.d("checkUpdate", "Downloading...");
                URL url = new URL(arg0[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Creates the folder if needed; the output stream replaces any previous
                // update.apk.
                new File(destination).mkdirs();
                OutputStream output = new FileOutputStream(destination + "update.apk");
                byte data[] = new byte[1024];

                int count;
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Re-created so the exists check below sees the newly written file.
                file = new File(destination + "update.apk");
            }
            Log.d("checkUpdate", "check update exists: ");
            if (file.exists()) {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                        .versionName;
                Log.d("checkUpdate", "versionName: " + version);

                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // Only the first signer of each package is compared.
                Signature signature =  pi.signatures[0];
                Log.d("checkUpdate", "Signature" + signature.hashCode());
                // From here pi describes the downloaded archive, so the packageName test below
                // checks the archive. If the file cannot be parsed the call returns null, and the
                // resulting exception is caught below.
                pi = context.getPackageManager().getPackageArchiveInfo(destination + "update.apk",
                        PackageManager.GET_SIGNATURES);
                Signature releaseSignature =  pi.signatures[0];

                Log.d("checkUpdate", "Path: " + file.getPath() + " Name: " + file.getName() + " Size: "
                        + file.length() + " lastModified: " + new Date(file.lastModified()));
                Log.d("checkUpdate", "Version " + version
                        + " sig.hashCode(): " + signature.hashCode()
                        + " releaseSig.hashCode(): " + releaseSignature.hashCode());

                // Both the package name and the first signature must match before the install
                // screen is opened.
                if (context.getPackageName().equals(pi.packageName) && releaseSignature.equals(signature)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the context may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.e("Error: ", "" + e);
        }
        return null;
    }

}

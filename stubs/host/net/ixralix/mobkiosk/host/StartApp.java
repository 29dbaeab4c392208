// The start (not a test): launches the app's launcher activity under Robolectric, its host here,
// as a device would, prints the texts of the screen it reaches and writes that screen to
// target/screen.png. Run it with the README's start command; it starts the server stand-in first and
// attaches a bill validator and a DG600F coin acceptor stand-in.
package net.ixralix.mobkiosk.host;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.app.Activity;

import net.ixralix.mobkiosk.host.server.Server;
import net.ixralix.mobkiosk.host.usb.Dg600f;
import net.ixralix.mobkiosk.host.usb.SspBillValidator;
import net.ixralix.mobkiosk.host.usb.StandInUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Server.ensureStarted();
        System.out.println("== server stand-in answering, its log (and SMS): " + Server.LOG.getAbsolutePath());
        StandInUsbDevice.attach(new SspBillValidator());
        StandInUsbDevice.attach(new Dg600f());
        System.out.println("== USB stand-ins attached: an SSP bill validator (BV) and a DG600F coin acceptor (CA)");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, PackageManager.MATCH_ALL);
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        File png = new File("target/screen.png");
        Screens.writePng(activity, png);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : Screens.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }
}

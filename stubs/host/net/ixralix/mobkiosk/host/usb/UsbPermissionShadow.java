// Stand-in for Android's USB permission dialog (not the app): a shadow of UsbManager that grants each
// requestPermission at once and sends its PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
package net.ixralix.mobkiosk.host.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionShadow extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        grantPermission(device);
        try {
            intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}

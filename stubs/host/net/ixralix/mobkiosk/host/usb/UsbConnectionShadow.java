// Stand-in for USB transfers (not the app): a Robolectric shadow of UsbDeviceConnection that hands
// each transfer of a connection to the StandInUsbDevice attached under its device's name.
package net.ixralix.mobkiosk.host.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow {
    @RealObject private UsbDeviceConnection real;

    private StandInUsbDevice device() {
        return StandInUsbDevice.of((UsbDevice) ReflectionHelpers.getField(real, "mDevice"));
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        StandInUsbDevice d = device();
        return d == null ? null : d.descriptors();
    }

    /**
     * Any interface of an attached device is claimed, whatever intf and force.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return device() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return device() != null;
    }

    /**
     * The timeout is ignored here, unlike UsbDeviceConnection, which gives up after it; a device
     * not attached gets -1.
     */
    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        StandInUsbDevice d = device();
        return d == null ? -1 : d.request(type, request, value, index, buffer, length);
    }

    /** The endpoint's number less one is the port (the interface index). */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        StandInUsbDevice d = device();
        int port = endpoint.getEndpointNumber() - 1;
        if (d == null) return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return d.write(port, buffer, length);
        try {
            return d.read(port, buffer, length, timeout);
        } catch (InterruptedException e) {
            return -1;
        }
    }
}

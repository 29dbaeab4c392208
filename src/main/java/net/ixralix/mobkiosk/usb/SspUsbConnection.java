package net.ixralix.mobkiosk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/** A serial port over a USB adapter. Placeholder members only until the USB issue writes it. */
public class SspUsbConnection {
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;

    public static SspUsbConnection create(UsbDevice device, UsbDeviceConnection connection) {
        return create(device, connection, 0);
    }

    public static SspUsbConnection create(UsbDevice device, UsbDeviceConnection connection, int port) {
        SspUsbConnection c = new SspUsbConnection();
        c.device = device;
        c.connection = connection;
        return c;
    }

    public boolean setBaudRate(int baudRate) { return false; }
    public boolean setDataBits(int dataBits) { return false; }
    public boolean setParity(int parity) { return false; }
    public boolean setStopBits(int stopBits) { return false; }
    public boolean setMode(int mode) { return false; }
    public boolean setAccepting(boolean accept) { return false; }
    public boolean setEnabled(boolean enabled) { return false; }
    public boolean purgeHwBuffers(boolean read, boolean write) { return false; }
    public void close() { }
}

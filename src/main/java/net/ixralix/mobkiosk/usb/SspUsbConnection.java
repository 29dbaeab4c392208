package net.ixralix.mobkiosk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * A serial port over a USB adapter: Silicon Labs CP210x, FTDI, Prolific PL2303, or a CDC-ACM device
 * (the kiosk controller 0x03EB/0x2426 is a composite of several; port picks its data interface,
 * whose control interface is the one before it). A new port runs at 9600 baud, 8N1.
 */
public class SspUsbConnection {
    private static final int CP210X = 1, FTDI = 2, PL2303 = 3, ACM = 4;
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    private UsbInterface dataInterface;
    private int type, index, baudRate = 9600, dataBits = 8, parity, stopBits = 1, lines;

    public static SspUsbConnection create(UsbDevice device, UsbDeviceConnection connection) {
        return create(device, connection, 0);
    }

    /** port: the CDC-ACM data interface (0 takes the first); other adapters have one interface. */
    public static SspUsbConnection create(UsbDevice device, UsbDeviceConnection connection, int port) {
        if (device == null || connection == null) return null;
        SspUsbConnection c = new SspUsbConnection();
        c.device = device;
        c.connection = connection;
        int vendor = device.getVendorId(), i = 0;
        c.type = vendor == 0x10C4 ? CP210X : vendor == 0x0403 ? FTDI : vendor == 0x067B ? PL2303 : ACM;
        if (c.type == ACM) {
            for (int k = 0; port == 0 && k < device.getInterfaceCount(); k++)
                if (device.getInterface(k).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) port = k;
            if (port < 1 || port >= device.getInterfaceCount()) return null;
            i = port;
            c.index = port - 1;
        }
        c.dataInterface = device.getInterface(i);
        if (!connection.claimInterface(c.dataInterface, true)) return null;
        for (int k = 0; k < c.dataInterface.getEndpointCount(); k++) {
            UsbEndpoint e = c.dataInterface.getEndpoint(k);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (e.getDirection() == UsbConstants.USB_DIR_IN) c.inEndpoint = e;
            else c.outEndpoint = e;
        }
        if (c.type == CP210X) c.ctl(0x41, 0x00, 1, c.index, null); // IFC_ENABLE
        if (c.type == FTDI) c.ctl(0x40, 0, 0, 0, null); // reset
        if (c.type == PL2303) {
            c.ctl(0x40, 1, 0, 1, null);
            c.ctl(0x40, 1, 1, 0, null);
            c.ctl(0x40, 1, 2, 0x44, null);
        }
        c.setBaudRate(c.baudRate);
        if (c.type == CP210X || c.type == FTDI) c.line();
        if (c.type == ACM) c.setMode(3);
        return c;
    }

    private int ctl(int requestType, int request, int value, int wIndex, byte[] data) {
        return connection.controlTransfer(requestType, request, value, wIndex, data, data == null ? 0 : data.length, 500);
    }

    /** Sends data bits, parity (0 none, 1 odd, 2 even, 3 mark, 4 space) and stop bits (1 or 2). */
    private boolean line() {
        int stop = stopBits == 2 ? 2 : 0;
        if (type == CP210X) return ctl(0x41, 0x03, dataBits << 8 | parity << 4 | stop, index, null) >= 0;
        if (type == FTDI) return ctl(0x40, 4, dataBits | parity << 8 | stop << 11, 0, null) >= 0;
        int b = baudRate;
        return ctl(0x21, 0x20, 0, index, new byte[] {(byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) (b >> 24),
                (byte) stop, (byte) parity, (byte) dataBits}) >= 0; // SET_LINE_CODING
    }

    public boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        int b = baudRate;
        if (type == CP210X)
            return ctl(0x41, 0x1E, 0, index, new byte[] {(byte) b, (byte) (b >> 8), (byte) (b >> 16), (byte) (b >> 24)}) >= 0;
        if (type == FTDI) {
            // divisor of 3 MHz in eighths: whole part in bits 0-13, the eighth's code in bits 14-16
            int d = (24000000 + b / 2) / b;
            d = d >> 3 | new int[] {0, 3, 2, 4, 1, 5, 6, 7}[d & 7] << 14;
            return ctl(0x40, 3, d & 0xFFFF, d >> 16, null) >= 0;
        }
        return line();
    }

    public boolean setDataBits(int dataBits) {
        this.dataBits = dataBits;
        return line();
    }

    public boolean setParity(int parity) {
        this.parity = parity;
        return line();
    }

    public boolean setStopBits(int stopBits) {
        this.stopBits = stopBits;
        return line();
    }

    /** Sets the modem lines of mask (1 DTR, 2 RTS) to value, with the adapter's request. */
    private boolean lines(int mask, int value) {
        lines = lines & ~mask | value & mask;
        if (type == CP210X) return ctl(0x41, 0x07, mask << 8 | value & mask, index, null) >= 0; // SET_MHS
        if (type == FTDI) return ctl(0x40, 1, mask << 8 | value & mask, 0, null) >= 0;
        return ctl(0x21, 0x22, lines, index, null) >= 0; // SET_CONTROL_LINE_STATE
    }

    /** The modem lines: bit 0 DTR, bit 1 RTS. */
    public boolean setMode(int mode) {
        return lines(3, mode);
    }

    /** A DG600F's accept/inhibit line, on RTS. */
    public boolean setAccepting(boolean accept) {
        return lines(2, accept ? 2 : 0);
    }

    /** A DG600F's enable line, on DTR. */
    public boolean setEnabled(boolean enabled) {
        return lines(1, enabled ? 1 : 0);
    }

    public boolean purgeHwBuffers(boolean read, boolean write) {
        int r = 0;
        if (type == CP210X) r = ctl(0x41, 0x12, (read ? 0x0A : 0) | (write ? 0x05 : 0), index, null);
        if (type == FTDI || type == PL2303) {
            int req = type == FTDI ? 0 : 1, rx = type == FTDI ? 1 : 8;
            if (read) r = ctl(0x40, req, rx, 0, null);
            if (write && r >= 0) r = ctl(0x40, req, rx + 1, 0, null);
        }
        return r >= 0;
    }

    public void close() {
        if (type == CP210X) ctl(0x41, 0x00, 0, index, null);
        connection.releaseInterface(dataInterface);
        connection.close();
    }
}

// Stand-in for the DG600F coin acceptor on a CP210x adapter with product string "CA" (not the app):
// it sends 0xAA, coin, 0xAA^coin for each coin, readable only at the 9600 baud 8E1 it speaks.
package net.ixralix.mobkiosk.host.usb;

public class Dg600f extends StandInUsbDevice {
    private int baud = 9600, line = 0x0800; // the adapter's line, 9600 8N1 at power-on

    public Dg600f() {
        super(0x10C4, 0xEA60, "CA");
    }

    static byte[] frame(int coin) {
        return new byte[] {(byte) 0xAA, (byte) coin, (byte) (0xAA ^ coin)};
    }

    /** Drops a coin (1-10); with the adapter at another baud rate or framing the app reads zero bytes. */
    public synchronized void insertCoin(int coin) {
        send(0, baud == 9600 && line == 0x0820 ? frame(coin) : new byte[3]);
    }

    /** Keeps the CP210x's SET_BAUDRATE (0x1E) and SET_LINE_CTL (0x03). */
    @Override
    protected int control(int type, int request, int value, int index, byte[] buffer, int length) {
        if (type == 0x41 && request == 0x1E) baud = buffer[0] & 255 | (buffer[1] & 255) << 8 | (buffer[2] & 255) << 16;
        if (type == 0x41 && request == 0x03) line = value;
        return super.control(type, request, value, index, buffer, length);
    }
}

// Stand-in for the EMP800 coin acceptor (not the app): ccTalk at address 2 behind an FTDI adapter
// (0x0403/0x6001), with the bus echo and FTDI's two status bytes at the start of each 64-byte packet.
package net.ixralix.mobkiosk.host.usb;

import java.util.Arrays;

public class Emp800 extends StandInUsbDevice {
    private static final byte[] NAK = {5};
    private final byte[] events = new byte[10]; // the last five events, newest first: credit, code
    private int counter, inhibit, master = 1, blocks;
    public int flashed; // blocks written since the flash began

    public Emp800() {
        super(0x0403, 0x6001, null);
    }

    /**
     * Drops a coin of position 1-16: a released position makes a credit event (position, sorter
     * path 1); an inhibited one an "inhibited coin" event (0, 2), and the coin comes back (false).
     */
    public synchronized boolean insertCoin(int position) {
        boolean taken = (master & 1) == 1 && (inhibit >> position - 1 & 1) == 1;
        System.arraycopy(events, 0, events, 2, 8);
        events[0] = (byte) (taken ? position : 0);
        events[1] = (byte) (taken ? 1 : 2);
        counter = counter % 255 + 1; // 1 to 255, then 1 again; 0 only after a reset
        return taken;
    }

    /** The bus echoes each frame; a sound one to address 2 gets a reply from 2 to 1 (header 0 ACK, 5 NAK). */
    @Override
    protected void received(int port, byte[] f) {
        send(port, f);
        int sum = 0;
        for (byte b : f) sum += b;
        if (f.length < 5 || f.length != (f[1] & 255) + 5 || f[0] != 2 || (sum & 255) != 0) return;
        byte[] a = answer(f[3] & 255, Arrays.copyOfRange(f, 4, f.length - 1));
        byte[] r = new byte[a.length + 4];
        r[0] = 1;
        r[1] = (byte) (a.length - 1);
        r[2] = 2;
        System.arraycopy(a, 0, r, 3, a.length);
        sum = 0;
        for (byte b : r) sum += b;
        r[r.length - 1] = (byte) -sum;
        send(port, r);
    }

    /** The reply's header and data. */
    private byte[] answer(int header, byte[] d) {
        int p = d.length > 0 ? d[0] & 255 : 0;
        switch (header) {
            case 1: // reset: events cleared, all coins inhibited
                counter = inhibit = 0;
                master = 1;
                Arrays.fill(events, (byte) 0);
                return ack();
            case 4: return ack((byte) 1, (byte) 4, (byte) 0);
            case 100: // flash: key 1 starts with the block count; key 2 writes a block (address, length, data)
                if (p == 1 && d.length > 2) {
                    blocks = (d[1] & 255) << 8 | d[2] & 255;
                    flashed = 0;
                    return ack();
                }
                return p == 2 && d.length > 3 && d.length == 4 + (d[3] & 255) && flashed++ < blocks ? ack() : NAK;
            case 184: return ack((p > 0 && p <= 16 ? String.format("MA%03dA", p) : "......").getBytes());
            case 192: return ack("EMP800 MA 1.0   ".getBytes());
            case 197: return ack(new byte[4]);
            case 216: return ack(new byte[5]);
            case 227: return ack((byte) master);
            case 228: master = p; return ack();
            case 229:
                byte[] e = new byte[11];
                e[0] = (byte) counter;
                System.arraycopy(events, 0, e, 1, 10);
                return ack(e);
            case 230: return ack((byte) inhibit, (byte) (inhibit >> 8));
            case 231: inhibit = p | (d.length > 1 ? d[1] & 255 : 0) << 8; return ack();
            case 232: case 254: return ack();
            case 241: return ack("EMP-V4.29b".getBytes());
            case 242: return ack((byte) 0x39, (byte) 0x30, (byte) 0); // serial number 12345, low byte first
            case 244: return ack("EMP".getBytes());
            case 245: return ack("Coin Acceptor".getBytes());
            case 246: return ack("wh Berlin".getBytes());
            case 255: // factory set-up: no data gives the 200-byte info block (revision 4, 29 at 156), 12 the firmware date
                if (d.length == 0) {
                    byte[] info = new byte[200];
                    info[156] = 4;
                    info[157] = 29;
                    return ack(info);
                }
                return p == 12 ? ack("14.03.2017 ".getBytes()) : NAK;
            default: return NAK;
        }
    }

    private static byte[] ack(byte... data) {
        byte[] a = new byte[data.length + 1];
        System.arraycopy(data, 0, a, 1, data.length);
        return a;
    }

    /** FTDI: the queued bytes go out in 64-byte packets, each starting with two status bytes. */
    @Override
    protected int read(int port, byte[] buffer, int length, int timeoutMs) throws InterruptedException {
        byte[] d = new byte[length - (length + 63) / 64 * 2];
        int n = super.read(port, d, d.length, timeoutMs), k = 0;
        for (int i = 0; i < n; i += 62, k += 62) {
            buffer[k++] = 1;
            buffer[k++] = 0x60;
            System.arraycopy(d, i, buffer, k, Math.min(62, n - i));
        }
        return n < 0 ? n : n + (n + 61) / 62 * 2;
    }
}

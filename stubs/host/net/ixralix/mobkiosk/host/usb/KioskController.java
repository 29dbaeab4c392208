// Stand-in for the kiosk controller 0x03EB/0x2426 (not the app): port 1 answers with 17-byte frames
// (status, door switch, "M1"/"M0"), port 5 passes on DG600F coins; plug() puts a device behind a port.
package net.ixralix.mobkiosk.host.usb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KioskController extends StandInUsbDevice {
    /** The door switch: byte 11 of the status frame is 1 while it is open. */
    public volatile boolean doorOpen;
    private final Map<Integer, StandInUsbDevice> plugged = new ConcurrentHashMap<>();

    public KioskController() {
        super(0x03EB, 0x2426, null);
    }

    /** Puts device behind port: it takes the port's writes and fills its reads as its own port 0. */
    public void plug(int port, StandInUsbDevice device) {
        plugged.put(port, device);
    }

    /** Drops a coin (1-10) into the DG600F on port 5. */
    public void insertCoin(int coin) {
        send(5, Dg600f.frame(coin));
    }

    /**
     * Port 1: "M1"/"M0" gets "M1"/"M0" with byte 9 = 1 (done); anything else ("S?") the status "S?"
     * with byte 7 = 1 (ready) and byte 11 = 1 while the door is open. An empty write sends no byte,
     * so it gets no answer.
     */
    @Override
    protected void received(int port, byte[] c) {
        StandInUsbDevice d = plugged.get(port);
        if (d != null) d.write(0, c, c.length);
        if (d != null || port != 1 || c.length == 0) return;
        byte[] f = new byte[17];
        boolean m = c.length == 2 && c[0] == 'M';
        f[0] = (byte) (m ? 'M' : 'S');
        f[1] = m ? c[1] : (byte) '?';
        f[m ? 9 : 7] = 1;
        f[11] = (byte) (!m && doorOpen ? 1 : 0);
        send(1, f);
    }

    @Override
    protected int read(int port, byte[] buffer, int length, int timeoutMs) throws InterruptedException {
        StandInUsbDevice d = plugged.get(port);
        return d != null ? d.read(0, buffer, length, timeoutMs) : super.read(port, buffer, length, timeoutMs);
    }
}

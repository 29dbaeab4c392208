package net.ixralix.mobkiosk.acceptor.bill;

import android.content.Context;
import android.util.Log;

import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.KioskUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The driver of a bill validator speaking ITL's SSP over a USB serial port. A frame is STX 0x7F,
 * SEQ/address (bit 7 toggles with each new command, address 0), LEN, the data (command first) and a
 * CRC-16 (poly 0x8005, seed 0xFFFF, over SEQ, LEN and data, low byte first); every 0x7F after the STX
 * is sent twice. A reply's data starts with 0xF0 (OK) or an error code; POLL's then holds the events.
 */
public class BillPoller {
    public static Map<Integer, String> commandDescriptions = new HashMap<>();
    private static final Map<Integer, String> REPLIES = table("F0OK", "F2Command not known",
            "F3Wrong number of parameters", "F4Parameter out of range", "F5Command cannot be processed now",
            "F6Software error", "F8Fail", "FAKey not set");
    private static final Map<Integer, String> EVENTS = table("F1Slave reset", "EFRead note", "EECredit note",
            "EDRejecting", "ECRejected", "CCStacking", "EBStacked", "EASafe jam", "E9Unsafe jam", "E8Disabled",
            "E6Fraud attempt", "E7Stacker full", "E1Note cleared from front", "E2Note cleared into cashbox",
            "E3Cashbox removed", "E4Cashbox replaced", "B5Channel disable");
    /** The sequence bit of the last frame sent; reset() makes the next frame carry 0x80. */
    private static int seq;
    private static int eventCounter;
    public List<UpdateListener> observers = new ArrayList<>();
    /** Channel (from 1) to note value, read from the SETUP REQUEST reply. */
    public Map<Integer, Double> channelValues = new HashMap<>();
    public boolean enabled;
    /** The last exchange as text: "> " the frame sent, "< " the frame received and what it means. */
    public String log = "";
    private final SspUsbConnection port;

    public BillPoller(Context context, SspUsbConnection connection) {
        port = connection;
    }

    private static Map<Integer, String> table(String... rows) {
        Map<Integer, String> m = new HashMap<>();
        for (String r : rows) m.put(Integer.parseInt(r.substring(0, 2), 16), r.substring(2));
        return m;
    }

    /** Fills commandDescriptions, by command code, for the commands BillValidator offers. */
    public static void init() {
        commandDescriptions.putAll(table("01Restarts the validator as after power-up.",
                "02Sets the channels that take notes: two bytes, a bit per channel (1 = accept).",
                "03Turns the bezel light on.", "04Turns the bezel light off.",
                "05Reports unit type, firmware, country, value multiplier and channel values.",
                "06Sets the protocol version the host speaks (one byte).", "07Reports the events since the last poll.",
                "08Returns the note held in escrow.", "09Stops taking notes.", "0AStarts taking notes.",
                "0BStarts a firmware download.", "0CReports the serial number (4 bytes).",
                "0DReports unit type, firmware, country, value multiplier and protocol version.",
                "0EReports the number of channels and the value of each.", "0FReports each channel's security level.",
                "10Reports each channel's reteach data.", "11Resets the sequence bit: a new exchange starts.",
                "12Pays out a value (payout units).", "13Enables the events of higher protocol versions.",
                "16Reports the state of a firmware download.", "17Reports why the last note was rejected.",
                "18Holds the note in escrow a while longer.", "19Enables the events of higher protocol versions.",
                "20Reports the firmware version as text.", "21Reports the currency dataset version as text.",
                "30Manufacturer's extension commands.", "4ASets the generator for the encryption key exchange.",
                "4BSets the modulus for the encryption key exchange.", "4CExchanges the encryption keys.",
                "56Poll whose events repeat until acknowledged.", "57Acknowledges the last Poll With ACK.",
                "58Reports the note counters.", "59Clears the note counters."));
    }

    public static void reset() {
        seq = 0;
        eventCounter = 0;
    }

    public static void logBytes(String label, byte[] data) {
        Log.d("ssp", label + ": " + KioskUtil.toSpacedHex(data));
    }

    static int crc(byte[] b, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x8005 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** Sends data (its command byte first) as one frame; with command -1 the bytes go as they are. */
    public synchronized boolean sendCommand(int command, byte[] data) {
        byte[] out = data;
        if (command >= 0) {
            byte[] f = new byte[data.length + 4];
            f[0] = (byte) (seq ^= 0x80);
            f[1] = (byte) data.length;
            System.arraycopy(data, 0, f, 2, data.length);
            int crc = crc(f, f.length - 2);
            f[f.length - 2] = (byte) crc;
            f[f.length - 1] = (byte) (crc >> 8);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0x7F);
            for (byte b : f) {
                o.write(b);
                if (b == 0x7F) o.write(b);
            }
            out = o.toByteArray();
        }
        log = "> " + KioskUtil.toSpacedHex(out);
        return port.connection.bulkTransfer(port.outEndpoint, out, out.length, 1000) == out.length;
    }

    /** Reads the reply frame: its data (0xF0 or an error code first), or null with none in 1 s or a bad CRC. */
    public synchronized byte[] getReply(int command) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        byte[] b = new byte[64];
        boolean stx = false, esc = false;
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            int n = port.connection.bulkTransfer(port.inEndpoint, b, b.length, 100);
            for (int i = 0; i < n; i++) {
                int c = b[i] & 0xFF;
                if (!esc && c == 0x7F) {
                    esc = true;
                    continue;
                }
                if (esc && c != 0x7F) {
                    f.reset();
                    stx = true;
                }
                esc = false;
                if (stx) f.write(c);
                byte[] r = f.toByteArray();
                if (r.length < 3 || r.length < (r[1] & 0xFF) + 4) continue;
                int k = r.length - 2;
                boolean ok = crc(r, k) == (r[k] & 0xFF | (r[k + 1] & 0xFF) << 8);
                log += "\n< 7F " + KioskUtil.toSpacedHex(r) + (ok ? REPLIES.getOrDefault(r[2] & 0xFF, "") : "CRC error");
                return ok ? Arrays.copyOfRange(r, 2, k) : null;
            }
        }
        log += "\n< no reply";
        return null;
    }

    private synchronized byte[] exchange(int... c) {
        byte[] d = new byte[c.length];
        for (int i = 0; i < c.length; i++) d[i] = (byte) c[i];
        return sendCommand(c[0], d) ? getReply(c[0]) : null;
    }

    private static boolean ok(byte[] reply) {
        return reply != null && reply[0] == (byte) 0xF0;
    }

    /** SYNC, SETUP REQUEST (channelValues), SET INHIBITS (all channels take notes, or none) and ENABLE. */
    public boolean enable(boolean accept) {
        int m = accept ? 0xFF : 0;
        enabled = ok(exchange(0x11)) && !getSetupInfo().isEmpty() && ok(exchange(0x02, m, m)) && ok(exchange(0x0A));
        return enabled;
    }

    public boolean disable() {
        enabled = false;
        return ok(exchange(0x09));
    }

    public void stop() {
        disable();
    }

    /** Starts (enables) the validator for polling, or stops it. */
    public void setPolling(boolean polling) {
        if (polling) enable(true);
        else stop();
    }

    /** POLL: 0xF0 and the events, or null with no valid reply. */
    public byte[] poll() {
        return exchange(0x07);
    }

    /** Tells every observer of each event of a POLL reply; credit (0xEE) is the accepted one. */
    public void handlePoll(byte[] data) {
        for (int i = 1; i < data.length; i++) {
            int e = data[i] & 0xFF, channel = 0;
            if ((e == 0xEF || e == 0xEE || e == 0xE6 || e == 0xE1 || e == 0xE2) && i + 1 < data.length)
                channel = data[++i] & 0xFF;
            String text = EVENTS.getOrDefault(e, String.format("Event %02X", e)) + (channel > 0 ? ", channel " + channel : "");
            eventCounter++;
            for (UpdateListener l : observers) l.notifyProgress(e == 0xEE, text, eventCounter, e, channel);
        }
    }

    public void addObserver(UpdateListener listener) {
        observers.add(listener);
    }

    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** The firmware version text, e.g. "NV10 04.10" ("" with no reply). */
    public String getProductName() {
        byte[] r = exchange(0x20);
        return ok(r) ? new String(r, 1, r.length - 1, StandardCharsets.US_ASCII).trim() : "";
    }

    /** The model: the firmware version's first word, e.g. "NV10". */
    public String getDeviceType() {
        return getProductName().split(" ")[0];
    }

    public Long getSerialNumber() {
        byte[] r = exchange(0x0C);
        if (!ok(r) || r.length < 5) return null;
        long n = 0;
        for (int i = 1; i < 5; i++) n = n << 8 | r[i] & 0xFF;
        return n;
    }

    /**
     * SETUP REQUEST (unit type, firmware 4, country 3, value multiplier 3, channel count, values...):
     * fills channelValues and gives the country and the note values, e.g. "MAD 20 50 100 200".
     */
    public String getSetupInfo() {
        byte[] r = exchange(0x05);
        if (!ok(r) || r.length < 13) return "";
        String s = new String(r, 6, 3, StandardCharsets.US_ASCII);
        int multiplier = (r[9] & 0xFF) << 16 | (r[10] & 0xFF) << 8 | r[11] & 0xFF;
        for (int i = 0; i < (r[12] & 0xFF) && 13 + i < r.length; i++) {
            int v = (r[13 + i] & 0xFF) * multiplier;
            channelValues.put(i + 1, (double) v);
            s += " " + v;
        }
        return s;
    }
}

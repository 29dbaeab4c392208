// Stand-in for an SSP bill validator (not the app): a CP210x with product string "BV", or a handler on
// a composite device's port (the kiosk controller's port 3), answering SSP frames from its own state.
//
// Notes: insertNote(value) queues one; once enabled, the next polls report it read (0xEF channel), then
// credited and stacking (0xEE channel, 0xCC), then stacked (0xEB); a value no enabled channel takes is
// read (0xEF 00), rejecting, rejected. Disabled, a poll reports 0xE8. Channels 1-4: 20, 50, 100, 200 MAD.
// Programming (0x0B 0x03): it answers F0 00 10 (4096-byte blocks), takes the next frame as the 128-byte
// header (RAM size at 7..10, download length at 17..20, big-endian), then counts the raw RAM image and
// answers its XOR; then the loader: header byte 6 -> 0x32, the 128-byte header -> 0x32, and each 4096-byte
// block (the last one: what is left of the length) plus its check byte -> the block's XOR, until
// ceil(length / 4096) blocks came.
// On the kiosk controller: controller.plug(3, new SspBillValidator()).
package net.ixralix.mobkiosk.host.usb;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public class SspBillValidator extends StandInUsbDevice {
    private static final int[] VALUES = {20, 50, 100, 200};
    public volatile boolean enabled;
    /** The polls answered so far. */
    public volatile int polls;
    private final ArrayDeque<Integer> notes = new ArrayDeque<>();
    private final ArrayDeque<byte[]> events = new ArrayDeque<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean esc, inFrame;
    /** 0 frames, 1 header frame awaited, 2 RAM image, 3 loader start byte, 4 loader header, 5 blocks. */
    private int mode, inhibits, lastReject, count, ram, blocks, check, left;
    private byte[] header;

    public SspBillValidator() {
        super(0x10C4, 0xEA60, "BV");
    }

    public synchronized void insertNote(int value) {
        notes.add(value);
    }

    @Override
    public synchronized void received(int port, byte[] data) {
        for (byte b : data) take(b & 0xFF);
    }

    private void take(int c) {
        if (mode >= 2) {
            raw(c);
            return;
        }
        if (!esc && c == 0x7F) {
            esc = true;
            return;
        }
        if (esc && c != 0x7F) {
            frame.reset();
            inFrame = true;
        }
        esc = false;
        if (!inFrame) return;
        frame.write(c);
        byte[] f = frame.toByteArray();
        int n = f.length - 2;
        if (f.length < 3 || n < (f[1] & 0xFF) + 2) return;
        inFrame = false;
        if (crc(f, n) != (f[n] & 0xFF | (f[n + 1] & 0xFF) << 8)) return; // a bad frame gets no answer
        byte[] d = answer(Arrays.copyOfRange(f, 2, n)), r = new byte[d.length + 4];
        r[0] = f[0];
        r[1] = (byte) d.length;
        System.arraycopy(d, 0, r, 2, d.length);
        int crc = crc(r, d.length + 2);
        r[d.length + 2] = (byte) crc;
        r[d.length + 3] = (byte) (crc >> 8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x7F);
        for (byte b : r) {
            o.write(b);
            if (b == 0x7F) o.write(b);
        }
        send(0, o.toByteArray());
    }

    private static int crc(byte[] b, int n) {
        int crc = 0xFFFF;
        for (int i = 0; i < n; i++)
            for (int k = 0, x = b[i] << 8; k < 8; k++, x <<= 1)
                crc = ((crc ^ x) & 0x8000) != 0 ? (crc << 1 ^ 0x8005) & 0xFFFF : crc << 1 & 0xFFFF;
        return crc;
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | b[at + 3] & 0xFF;
    }

    /** Bytes of ints and ASCII strings. */
    private static byte[] reply(Object... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xF0);
        for (Object p : parts)
            if (p instanceof String) o.writeBytes(((String) p).getBytes(StandardCharsets.US_ASCII));
            else if (p instanceof int[]) for (int v : (int[]) p) o.write(v);
            else o.write((Integer) p);
        return o.toByteArray();
    }

    private byte[] answer(byte[] d) {
        if (mode == 1) {
            header = d;
            ram = int32(d, 7);
            left = int32(d, 17);
            blocks = (left + 4095) / 4096;
            mode = 2;
            count = check = 0;
            return reply();
        }
        switch (d[0] & 0xFF) {
            case 0x01: case 0x09: enabled = false; return reply();
            case 0x0A: enabled = true; return reply();
            case 0x03: case 0x04: case 0x11: return reply();
            case 0x02:
                if (d.length != 3) return new byte[] {(byte) 0xF3};
                inhibits = d[1] & 0xFF | (d[2] & 0xFF) << 8;
                return reply();
            case 0x05: return reply(0, "0410MAD", 0, 0, 1, VALUES.length, VALUES, new int[] {2, 2, 2, 2}, 0, 0, 100, 4);
            case 0x06: return d.length == 2 ? reply() : new byte[] {(byte) 0xF3};
            case 0x07: return poll();
            case 0x0B:
                if (d.length != 2 || d[1] != 3) return new byte[] {(byte) 0xF4};
                mode = 1;
                return reply(0x00, 0x10);
            case 0x0C: return reply(0x00, 0xBC, 0x61, 0x4E); // 12345678
            case 0x0D: return reply(0, "0410MAD", 0, 0, 1, 4);
            case 0x0E: return reply(VALUES.length, VALUES);
            case 0x0F: return reply(VALUES.length, new int[] {2, 2, 2, 2});
            case 0x17: return reply(lastReject);
            case 0x20: return reply("NV10 04.10");
            case 0x21: return reply("MAD01010");
            default: return new byte[] {(byte) 0xF2};
        }
    }

    private byte[] poll() {
        polls++;
        if (!enabled) return reply(0xE8);
        if (events.isEmpty() && !notes.isEmpty()) {
            int value = notes.poll(), ch = 0;
            for (int i = 0; i < VALUES.length; i++) if (VALUES[i] == value && (inhibits >> i & 1) == 1) ch = i + 1;
            lastReject = ch == 0 ? 1 : 0;
            events.add(new byte[] {(byte) 0xEF, (byte) ch});
            events.add(ch == 0 ? new byte[] {(byte) 0xED} : new byte[] {(byte) 0xEE, (byte) ch, (byte) 0xCC});
            events.add(new byte[] {(byte) (ch == 0 ? 0xEC : 0xEB)});
        }
        byte[] e = events.isEmpty() ? new byte[0] : events.poll(), r = Arrays.copyOf(reply(), e.length + 1);
        System.arraycopy(e, 0, r, 1, e.length);
        return r;
    }

    private void raw(int c) {
        if (mode == 2) {
            check ^= c;
            if (++count == ram) {
                send(0, (byte) check);
                mode = 3;
            }
        } else if (mode == 3) {
            if (c != (header[6] & 0xFF)) return;
            send(0, (byte) 0x32);
            mode = 4;
            count = 0;
        } else if (mode == 4) {
            if (++count < 128) return;
            send(0, (byte) 0x32);
            mode = 5;
            count = check = 0;
        } else if (count++ < Math.min(4096, left)) {
            check ^= c;
        } else {
            send(0, (byte) check);
            count = check = 0;
            left -= 4096;
            if (--blocks == 0) mode = 0;
        }
    }
}

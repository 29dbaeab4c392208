/*
 * Drives a ccTalk coin acceptor over a USB bulk connection. run polls the device every 500 ms with
 * header 229, handleStatus turns the buffered event list into listener callbacks, and some fault
 * codes switch coin acceptance off through setAccepting. Outgoing frames come from buildFrame and
 * go out through sendCommand, which also stores the frame in SharedPreferences; readResponse reads
 * that copy back to strip the echo of the sent frame before parseResponse checks addresses and
 * length. Incoming data passes readAvailable, readBulk and unwrapBlock, which drop two status
 * bytes per 64-byte USB packet. State shared across calls (pendingResponse, eventCounter,
 * needsReset, changed) means each command must be sent and then read before the next one goes out.
 */
package net.ixralix.mobkiosk.acceptor.coin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.ixralix.mobkiosk.usb.SspUsbConnection;

/**
 * Commands must not interleave between threads: readResponse recognises the echo by the last frame
 * sendCommand stored, so a second send in between would change which bytes count as echo.
 */
public class CcTalkCoinAcceptor extends AbstractCoinAcceptor {

    /**
     * Keyed by ccTalk header. readResponse looks up the header it is given and reads the array's
     * length and index 0, so any header passed there must be a key or a NullPointerException
     * follows. The headers this class reads replies for (0x01, 0xE5, 0xE6, 0xE7) are all keyed.
     */
    public static HashMap<Integer, Integer[]> commandSpecs;

    /**
     * Header number, in decimal, to a text naming the command and the reply format stated for the
     * device.
     */
    public static HashMap<Integer, String> commandDescriptions;

    /**
     * ccTalk address of this host: outgoing frames carry it as source, and parseResponse requires
     * it as the destination of replies.
     */
    protected static final int HOST_ADDRESS = 1;
    /**
     * ccTalk address of the acceptor: outgoing frames carry it as destination, and replies must
     * carry it as source.
     */
    protected static final int ACCEPTOR_ADDRESS = 2;

    /**
     * Byte positions in a frame laid out as [dst][length][src][header][data...][checksum]; the
     * header sits at index 3 and the checksum last, so a frame with n data bytes is n + 5 bytes
     * long.
     */
    protected static final int OFFSET_DST_ADDR = 0;
    protected static final int OFFSET_DATA_LEN = 1;
    protected static final int OFFSET_SRC_ADDR = 2;

    /**
     * Coin position to value. Positions 1 and 10 map to 0, and getCoinValue returns null for any
     * position outside 1..10 because HashMap.get finds no key. The double-brace initializer makes
     * an anonymous HashMap subclass per instance.
     */
    public final HashMap<Integer, Double> coinValues = new HashMap<Integer, Double>() {{
        put(1, 0d);
        put(2, 1d);
        put(3, 1d);
        put(4, 2d);
        put(5, 2d);
        put(6, 5d);
        put(7, 5d);
        put(8, 10d);
        put(9, 10d);
        put(10, 0d);
    }};

    static {

        // spec[0] > 0: the response data is printed as ASCII text
        commandSpecs = new HashMap<Integer, Integer[]>() {
            {
                put(0xFF, new Integer[]{0, 0x01, 0});
                //SIMPLE POLL
                put(0xFE, new Integer[]{0, 0x01, 0});
                // Headers 0xF6, 0xF5, 0xF4, 0xF1, 0xC0 and 0xB8 have index 0 set to 1, matching
                // the descriptions below that give text replies (manufacturer, category, product
                // code, software revision, build code, coin id).
                put(0xF6, new Integer[]{0x01, 0x01, 0});
                put(0xF5, new Integer[]{0x01, 0x01, 0});
                put(0xF4, new Integer[]{0x01, 0x01, 0});
                put(0xF2, new Integer[]{0x00, 0x05, 0});
                put(0xF1, new Integer[]{0x01, 0x01, 0});
                //PERFORM SELF-CHECK
                put(0xE8, new Integer[]{0x00, 0x01, 0});
                //MODIFY INHIBIT
                put(0xE7, new Integer[]{0x00, 0x01, 0x02});
                //REQ INHIBIT
                put(0xE6, new Integer[]{0x00, 0x03, 0});
                //Read buffered credit or error codes
                put(0xE5, new Integer[]{0x00, 0x10, 0});
                //Modify master inhibit status
                put(0xE4, new Integer[]{0x00, 0x01, 0});
                //REQ GLOBAL INHIBIT
                put(0xE3, new Integer[]{0x00, 0x02, 0});
                //REQ DATA STORAGE
                put(0xD8, new Integer[]{0x00, 0x06, 0});

                //Calculate ROM checksum
                put(0xC5, new Integer[]{0x00, 0x05, 0});

                //Request build code
                put(0xC0, new Integer[]{0x01, 0x01, 0});

                //Request coin id
                put(0xB8, new Integer[]{0x01, 0x07, 0});
                //Request communications revision
                put(4, new Integer[]{0x00, 0x04, 0});

                //RESET DEVICE
                put(0x01, new Integer[]{0x00, 0x01, 0});

            }
        };

        // Descriptive text only; nothing in the frame building or parsing depends on these
        // strings.
        commandDescriptions = new HashMap<Integer, String>() {
            {
                put(254, "Simple poll : Answer with ACK");

                put(253, "Address poll : MDCES support acc. to specification");
                put(252, "Address clash : MDCES support acc. to specification");
                put(251, "Address change : MDCES support acc. to specification");
                put(250, "Address random : MDCES support acc. to specification");
                put(249, "Request polling : priority [002][020] = 10ms × 20 = 200ms");
                put(288, "Request status : [000] = OK [001] = reject confirmed [002] = coin on a string manipulation");
                put(247, "Request variable set : 2 Byte customer identification (wh specific)");
                put(246, "Request manufacturer id : ‚wh Berlin’");

                put(245, "Request equipment category id : ‚Coin Acceptor’");
                put(244, "Request product code : ‚EMP’");
                put(243, "Request database version : [000] = no remote programming via cctalk");
                put(242, "Request serial number : [032][003][000]");
                put(241, "Request software revision : ‚EMP-V4.29b’ or later version");
                put(240, "Test solenoids : Bit 0 = acceptance solenoid Bit 1 = solenoid 1 Bit 2 = solenoid 2 Bit 3 = solenoid 3 activated for 500ms");
                put(238, "Test output lines : Bit 0...7 = output 1...8 activated for 500ms");
                put(237, "Read input lines : 2 Byte Status DIP-Switch 1 and 2");
                put(236, "Read opto states : Bit 0 = acceptance light barrier Bit 1 = reject light barrier");
                put(233, "Latch output lines : Bit 0...7 = output 1...8 activated continuously");
                put(232, "Perform self-check : Answer with ACK, no activities");
                put(231, "Modify inhibit status : 2 Bytes for 16 coins 0 = blocked, 1 = released, all blocked after power on");
                put(230, "Request inhibit status : [inhibit 1][inhibit 2]");
                put(229, "Read buffered credit or error codes : Buffer with 5 events, see also table 2 must be transmitted at least every 500 ms, otherwise the coin acceptance will be blocked.");
                put(227, "Request master inhibit status : [inhibit] Bit 0 gives general blocking: 0 = blocked, 1 = released");
                put(226, "Request insertion counter : [count1][count2][count3] Number of inserts since power on");
                put(225, "Request accept counter : [count1][count2][count3] Number of accepted coins since power on");
                put(222, "Modify sorter override status : 2 Byte for 16 coins main cash box redirection, 0 = into main cash box, 1 = normal routing, After Power on normal routing for all coins is activated");
                put(221, "Request sorter override status : [override1][override2] Polling of main cash box redirecting");
                put(216, "Request data storage availability : [000] [000] [000] [000] [000] no more data storage available");
                put(213, "Request option flags : [000] „Coin Position Format“ is used");
                put(212, "Request coin position : [pos1][pos2] provides inhibit vector for given coin number");
                put(210, "Modify sorter path : Changes sorting path for given coin number. After power on the preset shaft is active.");
                put(209, "Request sorter path : Provides sorting path for given coin number");
                put(202, "Teach mode control : Answer with ACK, not supported");
                put(201, "Request teach status : Answer with ACK, not supported");
                put(197, "Calculate ROM checksum : [000] [000] [000] [000], no activities");
                put(196, "Request creation date : Provides date of last factory programming");
                put(195, "Request last modification : date Provides date of last customer programming");
                put(194, "Request reject counter : [count1][count2][count3] number of rejects since power-on");
                put(193, "Request fraud counter : [000] [000] [000], not supported");
                put(192, "Request build code : Provides 16 ASCII codes technical specification");
                put(185, "Modify coin id : Actually not supported, changes are only possible using wheasy 3 from version 3.08 onwards");
                put(184, "Request coin id : Provides 6 ASCII codes coin ID, for example EU200A");
                put(183, "Upload window data : Answer with ACK, not supported");
                put(182, "Download calibration info : Answer with ACK, not supported");
                put(173, "Request thermistor reading : Answer with ACK, not supported");
                put(170, "Request base year : ‚2000’");
                put(169, "Request address mode : [132] Address is stored in EEPROM and can be changed ");
                put(4, "Request comms revision : [001][004][000] cctalk level 1, Specification 4.0");
                put(3, "Clear comm status variables : Clears communication error counters");
                put(2, "Request comm status variables : Provides 3 communication error counters");
                put(1, "Reset device : Carries out Software Reset");
            }
        };
    }

    /**
     * Receives every event fired through fireEvent, in the order listeners were added;
     * clearListeners empties it.
     */
    public ArrayList<CoinListener> coinListeners = new ArrayList<>();
    /**
     * Supplies connection, inEndpoint and outEndpoint for every bulk transfer; readAvailable
     * returns null when it is null.
     */
    public SspUsbConnection transport;
    /**
     * Set by readResponse when a read yields no bytes; run then calls enable(true) before its next
     * poll and clears it. Volatile so a write from another thread is seen by the run loop.
     */
    public volatile boolean needsReset;
    /**
     * Holds LastHeader and LastCMD written by sendCommand; readResponse decodes LastCMD to
     * recognise the echo of the frame just sent.
     */
    SharedPreferences prefs;
    /**
     * Set by setChanged, checked and cleared by notifyListeners.
     */
    private boolean changed = false;
    /**
     * run loops while this is true; the constructor sets it.
     */
    private volatile boolean running = false;
    /**
     * Sequence number of the last event handled by handleStatus; enable sets it to 0 so the next
     * poll's events are compared against zero.
     */
    private int eventCounter;

    /**
     * Only stores the transport and opens the private preferences; no USB traffic happens here, so
     * the device is reset and released only once enable(true) is called or run sees needsReset.
     */
    public CcTalkCoinAcceptor(final Context context, final SspUsbConnection transport) {
        super();
        this.transport = transport;
        this.running = true;
        this.needsReset = false;
        this.prefs = context.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new array with s1's bytes followed by s2's; both must be non-null because their
     * lengths are read.
     */
    public static byte[] concat(byte[] s1, byte[] s2) {
        byte[] result = new byte[s1.length + s2.length];
        System.arraycopy(s1, 0, result, 0, s1.length);
        System.arraycopy(s2, 0, result, s1.length, s2.length);
        return result;
    }

    /**
     * Copies payload into data while skipping indices 0 and 1 and the two bytes at every multiple
     * of 64, the status bytes heading each 64-byte USB packet. For a 130-byte payload it copies
     * 2..63 and 66..127 and skips 128..129, writing 124 bytes; data must have room for that count,
     * which unwrapBlock provides.
     */
    private void copyPayload(byte[] payload, byte[] data) {
        int payloadIndex = 0;
        int dataIndex = 0;
        while (payloadIndex <= payload.length - 1) {
            if (payloadIndex == 0 || payloadIndex == 1) {
                payloadIndex++;
                continue;
            }
            if (payloadIndex % 64 == 0 && payloadIndex >= 64) {
                payloadIndex = payloadIndex + 2;
                continue;
            }
            data[dataIndex] = payload[payloadIndex];
            payloadIndex++;
            dataIndex++;
        }
    }

    /**
     * Validates a frame and returns bytes from index 3 up to just before the checksum, header
     * included, so reply data starts at index 1 of the result. Returns null when the frame is
     * under 5 bytes, when its length byte disagrees with its size, or when the addresses are not
     * host destination and acceptor source. Each outcome is logged under tag "usb".
     */
    public static byte[] parseResponse(final byte[] raw, final int recAddr) {

        int dst, src, dataLength;
        byte[] respData = null;

        String log;

        if (raw.length < 5) {  //Bad Message
            log = "cctalk error raw.length < 5 " + raw.length;
        } else {
            dst = raw[OFFSET_DST_ADDR] & 0xff;
            dataLength = raw[OFFSET_DATA_LEN] & 0xff;
            src = raw[OFFSET_SRC_ADDR] & 0xff;

            // Example: a reply with 11 data bytes is 16 bytes long, so raw.length - 5 = 11 must
            // equal the length byte.
            if ((raw.length - 5) != (dataLength)) {
                log = "cctalk error raw.length - 5 (" + (raw.length - 5) + ")  != dataLength (" + dataLength + ") ";
            } else if (dst != HOST_ADDRESS) {
                log = "cctalk error destination != HostAddress " + (raw.length);
            } else {
                if (src != ACCEPTOR_ADDRESS) {

                    log = "cctalk error source != SenderAddress " + (raw.length);
                } else {


                    byte crc = raw[raw.length - 1];

                    respData = Arrays.copyOfRange(raw, 3, raw.length - 1);

                    final byte[] msg = Arrays.copyOf(raw, raw.length - 1);
                    // Sums signed byte values; the later cast to byte keeps only the low 8 bits,
                    // so the result equals the unsigned computation, where all bytes of a valid
                    // frame add up to a multiple of 256.
                    int sum = 0;
                    for (int n = 0; n < msg.length; n++) {
                        sum += msg[n];
                    }
                    int checksum = 256 - (sum % 256);

                    if ((byte) checksum != crc) {

                        log = "cctalk error calcrc8 != crc " + (raw.length);
                    } else {
                        log = "cctalk parseResponse ok " + respData.length;
                    }
                }
            }
        }
        Log.d("usb", log);


        return respData;
    }


    /**
     * Two bytes cover 16 coin positions, one bit each; per the 231 description a set bit releases
     * a coin, so on gives 0xFF 0xFF (all released) and off gives 0x00 0x00.
     */
    public static byte[] buildInhibitMask(final boolean on) {
        byte[] ret = new byte[2];
        if (on) {
            ret[0] = (byte) 0xFF;
            ret[1] = (byte) 0xFF;
        } else {
            ret[0] = 0;
            ret[1] = 0;
        }
        return ret;
    }


    /**
     * Reads one USB transfer into buffer with packet status bytes removed and returns the payload
     * count, or -1 for a null buffer. raw is sized for the worst case: for readAvailable's
     * 255-byte buffer, 255/62 rounds up to 5 packets, so raw holds 265 bytes. With timeoutMillis >
     * 0 it retries until payload arrives or the deadline passes, then returns 0; otherwise every
     * transfer uses timeout 0, which Android treats as no timeout, and the loop runs until payload
     * arrives.
     */
    public int readBulk(final byte[] buffer, final int timeoutMillis) {
        long target = System.currentTimeMillis() + timeoutMillis;
        if (buffer == null) {
            return -1;
        }
        // every 64-byte USB packet carries two leading status bytes
        int packets = buffer.length / 62;
        if (buffer.length % 62 != 0) {
            packets++;
        }
        byte[] raw = new byte[buffer.length + packets * 2];
        int result = 0;
        do {
            int timeout;
            if (timeoutMillis > 0) {
                timeout = (int) (target - System.currentTimeMillis());
                if (timeout <= 0) {
                    return result;
                }
            } else {
                timeout = 0;
            }
            int received = transport.connection.bulkTransfer(transport.inEndpoint, raw, raw.length, timeout);
            // Two bytes or fewer means only packet status came back, and a negative count means a
            // failed transfer; either way result stays 0 and the loop tries again. Example: 12
            // bytes received is one packet, so result is 10; 66 bytes is two packets, so result is
            // 62.
            if (received > 2) {
                // unwrapBlock runs over the whole raw array, but only the first result bytes of
                // buffer come from this transfer; readAvailable copies just those.
                System.arraycopy(unwrapBlock(raw), 0, buffer, 0, buffer.length);
                int blocks = received / 64;
                if (received % 64 != 0) {
                    blocks++;
                }
                result = received - blocks * 2;
            }
        } while (result <= 0);
        return result;
    }

    /**
     * Looks up coinValues by position; null when the position has no entry.
     */
    @Override
    public Double getCoinValue(int val) {
        return coinValues.get(val);
    }

    @Override
    public void clearListeners() {
        coinListeners.clear();
    }

    /**
     * Calls every listener only while changed is set, then clears the flag either way; fireEvent
     * sets it first, so each fireEvent call reaches the listeners once.
     */
    public void notifyListeners(Boolean credit, String desc, int id, int param2) {
        if (hasChanged()) {
            for (final CoinListener observer : coinListeners) {
                observer.onCoinEvent(credit, desc, id, param2);
            }

        }
        this.changed = false;
    }

    /**
     * Fires a non-credit event and leaves the inhibit state alone, the same as reportWarning.
     */
    public void reportEvent(String message, int id, int param2) {
        this.fireEvent(false, message, id, param2);
    }


    /**
     * Logs each byte as an unsigned decimal followed by a space, so {2, -1} logs as "2 255 "; a
     * null array logs an empty list.
     */
    public void logBytes(final String label, byte[] data) {
        String text = "";
        if (data != null) {
            for (byte aData : data) {
                text += (aData & 0xFF) + " ";
            }
        }
        Log.d("usb", "cctalk " + label + ": " + text);
    }

    @Override
    public void addListener(final CoinListener listener) {
        coinListeners.add(listener);
    }

    /**
     * The only path to listeners in this class: sets changed so notifyListeners does not skip the
     * call.
     */
    public void fireEvent(boolean credit, String message, int id, int param) {
        this.setChanged();
        this.notifyListeners(credit, message, id, param);
    }


    /**
     * status is parseResponse's output for header 229: index 0 is the reply header, and per the
     * 229 description the device's event counter and its buffered events follow. status must be
     * non-null; a null reply from readCoinData throws here, and run catches and logs it.
     */
    @Override
    public void handleStatus(final byte[] status) {

        //skip the first byte
        byte[] arr = new byte[status.length - 1];
        System.arraycopy(status, 1, arr, 0, arr.length);

        final SequenceTracker tracker = new SequenceTracker(arr, eventCounter);

        int index = tracker.matchIndex;
        // The walk starts at matchIndex and moves to lower indices, setting eventCounter to each
        // entry's sequence until it equals tracker.sequence. If they already match on entry, no
        // event fires, so polling again with no new events reports nothing.
        while (this.eventCounter != tracker.sequence) {
            this.eventCounter = tracker.sequences[index];

            // A nonzero first byte means a credit, fired with credit true and that byte as
            // parameter. Otherwise the second byte is a status code, split into three ranges:
            // below 128 a named code, 128 to 159 an inhibited coin, above 159 unknown.
            if (tracker.history[index][0] != 0) {
                fireEvent(true, "Coin accepted", eventCounter, tracker.history[index][0]);

            } else if (tracker.history[index][1] < 128) {

                // Each case picks one response: reportWarning and reportEvent only notify
                // listeners, while reportErrorAndInhibit and reportEventAndInhibit also send the
                // all-zero inhibit mask, which this class lifts only through enable(true) or
                // setAccepting(true). Each inhibit is a full send and read inside this loop.
                switch (tracker.history[index][1]) {

                    case 0:
                        this.reportWarning("Null event ( no error )", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 1:
                        this.reportWarning("Reject coin", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 2:
                        this.reportWarning("Inhibited coin", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 3:
                        this.reportWarning("Multiple window", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 4:
                        this.reportErrorAndInhibit("Wake-up timeout", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 5:
                        this.reportErrorAndInhibit("Validation timeout", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 6:
                        this.reportErrorAndInhibit("Credit sensor timeout", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 7:
                        this.reportErrorAndInhibit("Sorter opto timeout", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 8:
                        this.reportEvent("2nd close coin error", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 9:
                        this.reportEvent("Accept gate not ready", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 10:
                        this.reportEvent("Credit sensor not ready", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 11:
                        this.reportEvent("Sorter not ready", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 12:
                        this.reportEvent("Reject coin not cleared", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 13:
                        this.reportErrorAndInhibit("Validation sensor not ready", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 14:
                        this.reportErrorAndInhibit("Credit sensor blocked", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 15:
                        this.reportErrorAndInhibit("Sorter opto blocked", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 16:
                        this.reportEventAndInhibit("Credit sequence error", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 17:
                        this.reportEventAndInhibit("Coin going backwards", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 18:
                        this.reportEventAndInhibit("Coin too fast (over credit sensor)", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 19:
                        this.reportEventAndInhibit("Coin too slow (over credit sensor)", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 20:
                        this.reportEventAndInhibit("C.O.S. mechanism activated (coin-on-string)", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 21:
                        this.reportErrorAndInhibit("DCE opto timeout", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 22:
                        this.reportEventAndInhibit("DCE opto not seen", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 23:
                        this.reportEventAndInhibit("Credit sensor reached too early", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 24:
                        this.reportEventAndInhibit("Reject coin (repeated sequential trip)", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 25:
                        this.reportEventAndInhibit("Reject slug", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 26:
                        this.reportErrorAndInhibit("Reject sensor blocked", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 27:
                        this.reportErrorAndInhibit("Games overload", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 28:
                        this.reportErrorAndInhibit("Max. coin meter pulses exceeded", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 29:
                        this.reportErrorAndInhibit("Accept gate open not closed", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 30:
                        this.reportErrorAndInhibit("Accept gate closed not open", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 31:
                        this.reportErrorAndInhibit("Manifold opto timeout", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 32:
                        this.reportErrorAndInhibit("Manifold opto blocked", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 33:
                        this.reportEvent("Manifold not ready", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 34:
                        this.reportEventAndInhibit("Security status changed", this.eventCounter, tracker.history[index][1]);
                        break;
                    case 35:
                        this.reportErrorAndInhibit("Motor exception", this.eventCounter, tracker.history[index][1]);
                        break;
                    // Codes 36 to 127 land here and are reported as errors with inhibit.
                    default:
                        this.reportErrorAndInhibit("coinacc unknown event {}", this.eventCounter, tracker.history[index][1]);
                }
            } else if ((128 <= tracker.history[index][1]) && (tracker.history[index][1] <= 159)) {
                this.reportWarning("inhibited coin", this.eventCounter, tracker.history[index][1]);
            } else if (tracker.history[index][1] > 159) {
                this.reportErrorAndInhibit("coinacc unknown event", this.eventCounter, tracker.history[index][1]);
            }
            index--;
        }
    }

    /**
     * Sends header 0x01 with no data, waits 20 ms, then waits for any reply. Returns false if the
     * frame was not fully written or nothing came back; the reply content is not inspected.
     */
    public boolean resetDevice(int a, int b, int c) {

        Log.d("usb", "cctalk try to reset ...");

        if (!this.sendCommand(0x01, null)) {
            return false;
        }

        this.sleepMs(20);

        Log.d("usb", "try to read.... ");

        if (readResponse(0x01) == null) {
            return false;
        }

        Log.d("usb", "cctalk reset done!");

        return true;

    }

    /**
     * Records the frame in preferences before writing, so readResponse compares against exactly
     * these bytes, then writes it with up to 200 attempts 50 ms apart, each bulkTransfer allowed
     * 5000 ms. A count above 4 ends the retries, but true needs every byte of the frame written. A
     * 50 ms pause follows every send.
     */
    public boolean sendCommand(final int header, byte[] data) {

        byte[] cmd = this.buildFrame(header, data == null ? 0 : data.length, data);
        if (cmd == null) {
            return false;
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the readResponse that follows already sees the new LastCMD.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastHeader", header);
        editor.putString("LastCMD", Base64.encodeToString(cmd, Base64.DEFAULT));
        editor.apply();

        int result = 0;
        int cnt = 0;
        try {
            do {
                result = transport.connection.bulkTransfer(transport.outEndpoint, cmd, cmd.length, 5000);

                if (result > 4) {
                    break;
                }
                cnt++;

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {

                }
            }
            while (cnt < 200);
        } catch (Exception e2) {
            Log.d("usb", "cctalk write was failed. ERROR!\n" + e2.toString());
        }

        Log.d("usb", "cctalk write length: " + result + " cmd.length: " + cmd.length);
        SystemClock.sleep(50);

        if ((result > 0) && (result == cmd.length)) {
            return true;
        }

        return false;

    }

    @Override
    public boolean enable(final boolean on) {

        // Only on=true resets the device. Either way the counter is cleared and the mask for on is
        // sent.
        if (on && !this.resetDevice(5, 229, 11)) {
            return false;
        }

        // handleStatus compares the device's event counter against this value, so after the reset
        // its walk starts from zero.
        eventCounter = 0;

        return this.setAccepting(on);
    }

    /**
     * Lays out [2][dataLength][1][header][data][checksum]; data must hold at least dataLength
     * bytes and may be null only when dataLength is 0. Header 229 with no data gives 2 0 1 229 24,
     * since 2+0+1+229 = 232 and 232+24 = 256; the release mask gives 2 2 1 231 255 255 22, summing
     * to 768.
     */
    public byte[] buildFrame(final int header, int dataLength, final byte[] data) {

        byte buffer[] = new byte[5 + dataLength];

        buffer[OFFSET_DST_ADDR] = (byte) ACCEPTOR_ADDRESS;
        buffer[OFFSET_DATA_LEN] = (byte) dataLength;
        buffer[OFFSET_SRC_ADDR] = (byte) HOST_ADDRESS;
        buffer[3] = (byte) header;

        for (int i = 0; i < dataLength; i++) {
            buffer[i + 4] = data[i];
        }
        final byte[] msg = Arrays.copyOf(buffer, buffer.length - 1);
        int sum = 0;
        for (int n = 0; n < msg.length; n++) {
            sum += msg[n];
        }
        // When the sum is already a multiple of 256, checksum is 256 and the byte cast stores 0.
        int checksum = 256 - (sum % 256);

        buffer[buffer.length - 1] = (byte) checksum;

        this.logBytes("send", buffer);

        return buffer;
    }

    public void reportEventAndInhibit(final String message, int id, int param2) {
        this.fireEvent(false, message, id, param2);
        // Sends the all-zero mask: every coin inhibited.
        this.setAccepting(false);
    }

    /**
     * Sends header 0xE7 with the mask and requires any reply, with 50 ms pauses before and after
     * the read. Returns false if the send fails or nothing is read; the reply bytes are not
     * checked.
     */
    @Override
    public boolean setAccepting(final boolean on) {

        final byte[] mask = buildInhibitMask(on);
        Log.d("usb", "cctalk set inhibit:" + on);

        if (!this.sendCommand(0xE7, mask)) {
            return false;
        }

        this.sleepMs(50);

        byte[] res = readResponse(0xE7);
        if (res == null) {
            return false;
        }
        this.sleepMs(50);

        return true;
    }

    /**
     * Sends header 229 and reads the reply after 1 ms. The send result is not checked, so the read
     * decides, and null comes back when nothing arrived; run calls this once per cycle.
     */
    @Override
    public byte[] readCoinData() {

        this.sendCommand(229, null);
        this.sleepMs(1);

        return this.readResponse(229);
    }

    /**
     * Makes up to 20 reads 50 ms apart, each readAvailable waiting up to 10 ms, until one returns
     * more than 4 bytes, so the wait is roughly 1.2 s at most. It then strips the echo and parses.
     * lastHeader only picks the commandSpecs entry used in logging; which bytes count as echo
     * comes from LastCMD. If nothing arrived, needsReset is set and null returned.
     */
    public byte[] readResponse(final int lastHeader) {
        byte[] buf;
        int cnt = 0;
        buf = null;

        try {

            do {
                buf = readAvailable();

                if ((buf != null) && (buf.length > 4)) {
                    break;
                }
                cnt++;

                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {

                }
            }
            while (cnt < 20);

        } catch (Exception e2) {
            Log.d("usb", "cctalk buffer read was failed. ERROR!\n" + e2.toString());
        }

        debugLog = "raw[";
        if (pendingResponse != null) {
            // Bytes still pending stay in front of the new read.
            pendingResponse = concat(pendingResponse, buf);
        } else {
            pendingResponse = buf;
        }

        byte[] respData = null;

        if (pendingResponse != null) {

            Log.d("usb", "cctalk response.length: " + pendingResponse.length);

            int dataOffset = 0;
            String respAscii = "";

            for (int i = 0; i < pendingResponse.length; i++) {
                debugLog += ((pendingResponse[i] & 0xff) + " ");
            }
            debugLog += "]"; //raw

            final Integer[] commandSpec = commandSpecs.get(lastHeader);

            final String lastCMDBase64 = prefs.getString("LastCMD", "");

            byte[] lastCMD = Base64.decode(lastCMDBase64, Base64.DEFAULT);

            String lastCMDText = "";

            for (int i = 0; i < lastCMD.length; i++) {
                lastCMDText += ((lastCMD[i] & 0xff) + " ");
            }

            Log.d("usb", "cctalk lastCMD " + lastCMDText);


            Log.d("usb", "cctalk lastHeader: " + lastHeader + " len: " + lastCMD.length + " Specs " + commandSpec.length);

            // copyOfRange pads with zeros when fewer bytes arrived than the stored command holds,
            // so a short read does not match and goes whole to parseResponse. Example: after
            // sending 2 0 1 229 24, a read of 2 0 1 229 24 1 … leaves the reply starting at 1, the
            // host address.
            byte[] sliced = Arrays.copyOfRange(pendingResponse, 0, lastCMD.length);

            // drop the echo of the last sent command
            if (Arrays.equals(sliced, lastCMD)) {

                pendingResponse = Arrays.copyOfRange(pendingResponse, lastCMD.length, pendingResponse.length);
                debugLog += " filtered[";
                for (int i = 0; i < pendingResponse.length; i++) {
                    debugLog += ((pendingResponse[i] & 0xff) + " ");
                }
                debugLog += "]";
            }


            Log.d("usb", "cctalk log " + debugLog);
            respData = parseResponse(pendingResponse, dataOffset);
            // Cleared whether or not a frame parsed: the next call's read starts with its own echo.
            pendingResponse = null;

            // For headers whose commandSpecs index 0 is positive each byte is shown as a
            // character, otherwise as an unsigned number; this only changes the debug text.
            if (respData != null) {
                //Print debug logs
                for (final int d : respData) {
                    if (commandSpec[0] > 0) {
                        respAscii += ((char) d);
                    } else {
                        respAscii += ((d & 0xff) + " ");
                    }
                }

                logBytes("cctalk", respData);
                debugLog += (" respData:" + respAscii);

            }

        } else {
            this.needsReset = true;
        }
        return respData;
    }

    /**
     * Latest reply from readCoinData, stored by run before it is passed to handleStatus.
     */
    byte[] pollResponse;

    /**
     * Bytes read by readResponse before echo removal and parsing; set back to null once
     * parseResponse has run.
     */
    byte[] pendingResponse = null;
    /**
     * Rebuilt on each readResponse call with the raw and filtered bytes.
     */
    String debugLog = "";

    /**
     * Drops the two status bytes of each 64-byte packet. Arrays of up to 64 bytes lose only their
     * first two bytes; longer arrays count length/64 rounded up packets, so 265 bytes is 5 packets
     * and yields 255 bytes.
     */
    public byte[] unwrapBlock(byte[] block_servisbox) {
        byte[] data = null;
        if (block_servisbox.length > 64) {
            int blocks = 1;
            for (int a = 64; a < block_servisbox.length; a = (a + 64)) {
                blocks++;
            }
            data = new byte[block_servisbox.length - (blocks * 2)];
            copyPayload(block_servisbox, data);
        } else {
            data = Arrays.copyOfRange(block_servisbox, 2, block_servisbox.length);
        }
        return data;
    }

    @Override
    public void pause() {
        // Waits as long as one run cycle's pause.
        this.sleepMs(500);
    }

    /**
     * An interrupt ends the sleep early and is swallowed; Thread.sleep clears the interrupt flag
     * when it throws, and it is not restored.
     */
    public void sleepMs(final int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Fires a non-credit event, then sends the inhibit mask; a failed inhibit send is not reported
     * to the caller.
     */
    public void reportErrorAndInhibit(final String message, final int id, final int param0) {
        this.fireEvent(false, message, id, param0);
        // Sends the all-zero mask: every coin inhibited.
        this.setAccepting(false);
    }

    /**
     * Fires a non-credit event only; acceptance stays as it was.
     */
    public void reportWarning(final String message, final int id, final int param2) {
        this.fireEvent(false, message, id, param2);
    }

    /**
     * Sends header 230 and reads the reply with 50 ms pauses around the read; the send result is
     * not checked, so only the reply decides.
     */
    public boolean isInhibited() {

        this.sendCommand(230, null);

        this.sleepMs(50);

        byte[] inhibitResp = readResponse(230);

        this.sleepMs(50);

        if (inhibitResp == null) {
            return false;
        } else {
            Log.d("usb", "cctalk inhibit status:" + (inhibitResp[0] & 0xff) + " " + (inhibitResp[1] & 0xff));
        }

        // Index 0 is the reply header, so index 1 is the first inhibit byte; a set bit releases its
        // coin, so no set bit there gives true. No reply gives false.
        if ((inhibitResp[1] & 0xff) == 0) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Reads into a 255-byte buffer and returns a copy trimmed to the payload count, or null when
     * transport is null or nothing arrived within readBulk's wait.
     */
    public byte[] readAvailable() {

        byte[] ret = null;
        byte[] buffer = new byte[255];
        int bytes = 0;

        if (transport == null) {
            return ret;
        }

        // readBulk waits up to 10 ms for payload; readResponse's retries make the wait longer.
        bytes = readBulk(buffer, 10);

        if (bytes > 0) {
            ret = new byte[bytes];
            System.arraycopy(buffer, 0, ret, 0, bytes);
        }

        return ret;

    }

    @Override
    public boolean hasChanged() {
        return changed;
    }

    /**
     * Each cycle waits 500 ms, resets and releases the device if needsReset is set, then polls
     * with header 229 and hands the reply to handleStatus. Exceptions are logged and the loop goes
     * on, so a failed poll costs one cycle. needsReset is cleared even when enable fails; a later
     * empty read sets it again.
     */
    @Override
    public void run() {
        while (this.running) {
            try {
                this.sleepMs(500);
                if (this.needsReset) {
                    this.enable(true);
                    this.needsReset = false;
                }
                if (!this.needsReset) {

                    this.pollResponse = this.readCoinData();
                    handleStatus(this.pollResponse);

                }
            } catch (final Exception ex) {
                Log.d("usb", "cctalk Error Warning " + ex.toString());
            }
        }
    }

    @Override
    public void setChanged() {
        changed = true;
    }
}

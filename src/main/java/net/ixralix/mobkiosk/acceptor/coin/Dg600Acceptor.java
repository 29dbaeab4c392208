/*
 * Drives a coin acceptor over USB and turns its three-byte credit frames into listener callbacks.
 * A background thread runs run(). Every half second it either performs a requested enable, or
 * polls readCoinData() and passes the two-byte result to handleStatus(), which reaches the
 * listeners through notifyCoinEvent(). Devices with product ID 9254 also get a second serial
 * connection for command/reply exchanges through sendAndReceive(); other devices are switched by
 * calls on the main connection. Incoming bytes collect in receivedBytes across reads, so a frame
 * split over several transfers can still be found.
 */
package net.ixralix.mobkiosk.acceptor.coin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.ixralix.mobkiosk.usb.SspUsbConnection;

public class Dg600Acceptor extends AbstractCoinAcceptor {

    /**
     * Set from another thread to ask the polling loop to run enable(true). It is volatile so run()
     * sees the write. run() clears it once the enable attempt returns, whether that attempt
     * succeeded or not.
     */
    public volatile boolean enableRequested;
    private volatile boolean running;
    private SspUsbConnection device;
    private int eventCounter;
    /**
     * This class's own change flag, set by setChanged() and read by hasChanged().
     * dispatchToListeners() delivers only while it is set and resets it afterwards.
     */
    private boolean changed = false;
    public ArrayList<CoinListener> coinListeners = new ArrayList<>();
    byte[] pollResponse;
    /**
     * Unsigned bytes (0..255) received but not yet consumed as part of a frame. Zero bytes are
     * never stored, and enable() replaces the list with an empty one.
     */
    public List<Integer> receivedBytes = new ArrayList<Integer>();
    /**
     * Created only for product ID 9254 and null otherwise. sendAndReceive() is reached only from
     * branches that check for that ID.
     */
    SspUsbConnection serialPort;

    /**
     * Maps the coin code carried in a frame (frames only accept codes 1..10) to its value. Codes
     * 3, 4 and 6 to 9 map to 0.0.
     */
    public final HashMap<Integer,Double> coinValues =new HashMap<Integer,Double>(){{
        put(1, 1.0);
        put(2, 2.0);
        put(3, 0.0);
        put(4, 0.0);
        put(5, 5.0);
        put(6, 0.0);
        put(7, 0.0);
        put(8, 0.0);
        put(9, 0.0);
        put(10, 10.0);
    }};

    public Dg600Acceptor(final Context context, final SspUsbConnection device){
        this.device = device;
        running = true;

        enableRequested = false;
        context.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);

        if (device.device.getProductId() != 9254) return; // a CP210x has one port: keep its line
        // For product ID 9254, a second connection is built on the same USB device and connection
        // and set to 115200 baud, parity 0 and one stop bit. Commands go through it, while coin
        // frames are still read from the main connection.
        serialPort = SspUsbConnection.create(device.device, device.connection, 1);
        serialPort.setBaudRate(115200);
        serialPort.setParity(0);
        serialPort.setStopBits(1);
    }

    /**
     * Returns a new array holding a's bytes followed by b's; for example {1,2} and {3} give
     * {1,2,3}. Neither argument may be null.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Returns null for any code outside 1..10, because HashMap.get finds no entry.
     */
    @Override
    public Double getCoinValue(int id) {
        return coinValues.get(id);
    }

    public void clearListeners(){
        coinListeners.clear();
    }

    /**
     * Delivers only while the change flag is set. value goes to the listener's channel parameter
     * and text is passed through as given. The flag is cleared even when nothing was delivered, so
     * each setChanged() allows one dispatch.
     */
    public void dispatchToListeners (final Boolean credit, final String text, final int eventCounter, final int value, final int status){
        if(hasChanged()) {
            for (CoinListener listener : coinListeners) {
                listener.onCoinEvent(credit, text, eventCounter, value);
            }
        }
        changed = false;
    }

    public void logData(String tag, byte[] data) {
        String string = "";
        if (data != null) {
            for (byte b : data) {
                string += String.format("", b);
            }
        }
        Log.d("usb", tag + ": " + string);
    }

    /**
     * Only the first listener is kept; further calls are ignored while one is registered, until
     * clearListeners() empties the list.
     */
    @Override
    public void addListener(CoinListener listener) {
        if (coinListeners.size() == 0) {
            coinListeners.add(listener);
        }
    }

    public void notifyCoinEvent(boolean credit, String event, int eventCounter, int value, int status) {
        // The composed text is used only in the log line; notifyCoinEvent passes the bare event
        // name to the listeners.
        String text = event + " eventCounter: " + eventCounter + " code: " + value;
        setChanged();
        dispatchToListeners(credit, event, eventCounter, value, status);
        Log.d("", "notifyCoinObservers was sent: " + text + ""+coinListeners.size());
    }

    /**
     * response needs at least two bytes. response[0] is compared as a signed byte, so -86 is the
     * same byte as the frame start 170 that readCoinData() checks. The {0,0} result returned when
     * no frame arrived matches neither case and notifies nothing. response[1] is passed on
     * sign-extended, which leaves codes 1..10 unchanged.
     */
    @Override
    public void handleStatus(byte[] response) {
        byte b = response[0];
        if (b != -86) {
            if (b == -18) {
                notifyCoinEvent(false, "Erreur",eventCounter, response[1], 0);
                return;
            }
            return;
        }
        notifyCoinEvent(true, "Crédit",eventCounter, response[1], 0);
    }

    public final boolean enable(final boolean enable) {
        // Drops any partial frame left over from earlier reads before the device is addressed.
        this.receivedBytes = new ArrayList<Integer>();
        delay(100);

        // If the start check fails, the status check is tried instead; enabling goes ahead when
        // either one passes. On devices other than 9254, verifyStart() returns true, so this
        // branch is skipped.
        if(!verifyStart()) {
            delay(100);
            if (!verifyStatus()) {
                return false;
            }
            delay(100);
        }

        return setAccepting(enable);
    }

    public void delay(int milliseconds) {
        try {
            // An interrupt only cuts the wait short. Catching it leaves the thread's interrupt
            // status cleared.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
        }
    }

    /**
     * On 9254, a two-byte command is sent whose second byte is 49 to accept or 48 to stop. Success
     * needs a reply of at least 10 bytes that starts with the command byte 77 and has 1 at index
     * 9; a null reply fails. Other devices are switched directly and always report success.
     */
    @Override
    public boolean setAccepting(boolean accept) {
        boolean ok = true;
        if (device.device.getProductId() == 9254) {
            byte[] command = new byte[2];
            command[0] = (byte)77;
            if (accept) {
                command[1] = (byte)49;
            } else {
                command[1] = (byte)48;
            }
            byte[] reply = sendAndReceive(command);
            if (reply == null || reply.length < 10 || reply[0] != (byte)77 || reply[9] != (byte)1) {
                ok = false;
            }
            return ok;
        } else {
            device.setAccepting(accept);
            return true;
        }
    }

    /**
     * On 9254 this delegates to readPacket(), which checks the head of the buffer. Otherwise it
     * drains the endpoint and looks for a frame at the tail.
     */
    @Override
    public byte[] readCoinData() {
        if (device.device.getProductId() == 9254) {
            return readPacket();
        }

        // Returned unchanged as {0,0} when no complete frame turns up; handleStatus() ignores that
        // value.
        byte[] response = new byte[2];
        byte[] buffer = new byte[3];
        try {
            int bytesRead,i;
            String string = "", devicemsg = "";
            // Keeps reading three-byte chunks with a 250 ms timeout until a transfer returns 0 or
            // a negative error, so a burst of bytes is drained within one call.
            while ((bytesRead = device.connection.bulkTransfer(device.inEndpoint, buffer, buffer.length, 250)) > 0) {
                for (i = 0; i < bytesRead; ++i) {
                    if (buffer[i] == 0) continue;
                    this.receivedBytes.add(buffer[i] & 255);
                    devicemsg += buffer[i] + " ";
                }
                int receivedBytesSize = this.receivedBytes.size();
                // A frame is only looked for in the last three stored bytes: 170, a code from 1 to
                // 10, then the code XOR 170. For example, code 5 arrives as 170, 5, 175, because 5
                // ^ 170 = 175.
                if (receivedBytesSize <= 2) continue;
                if (receivedBytes.get(receivedBytesSize - 3) == 170
                        && receivedBytes.get(receivedBytesSize - 2) > 0
                        && receivedBytes.get(receivedBytesSize - 2) <= 10
                        && receivedBytes.get(receivedBytesSize - 1) == (receivedBytes.get(receivedBytesSize - 2) ^ receivedBytes.get(receivedBytesSize - 3))) {
                    response[0] = (byte) (receivedBytes.get(receivedBytesSize - 3) & 255);
                    response[1] = (byte) (receivedBytes.get(receivedBytesSize - 2) & 255);
                    Log.d("usb", "dg600f Accepted : " + String.valueOf(this.receivedBytes.get(receivedBytesSize - 2)));
                    // Removed from the highest index downward so the lower indices stay valid. Any
                    // bytes received before the frame remain in receivedBytes.
                    this.receivedBytes.remove(receivedBytesSize - 1);
                    this.receivedBytes.remove(receivedBytesSize - 2);
                    this.receivedBytes.remove(receivedBytesSize - 3);
                    Log.d("usb", "dg600f removed : " + this.receivedBytes.size());
                    if (this.receivedBytes.size() > 0) {
                        for (i = 0; i < this.receivedBytes.size(); ++i) {
                            string += this.receivedBytes.get(i) + " ";
                        }
                        Log.d("usb", "dg600f remain : " + string);
                    }
                    return response;
                }
            }

            // Reached only when no frame was found in this call's bytes.
            if (devicemsg.length() > 0) {
                Log.d("usb", "" + devicemsg);
            }
            return response;
        }
        catch (IllegalArgumentException iae) {
            throw new RuntimeException(String.format("dg600f Received unknown coin value %d", buffer[1]), iae);
        }
        catch (IndexOutOfBoundsException e) {
            throw new RuntimeException(String.format("dg600f Did not receive 3 bytes of data", new Object[0]));
        }
    }

    /**
     * Writes the command, waits 120 ms, then collects the reply. Returns null if nothing was read.
     * Otherwise it returns what arrived by the time more than 16 bytes with a nonzero first byte
     * had gathered, the one-second deadline passed, or a transfer threw.
     */
    public byte[] sendAndReceive(byte[] command) {
        byte[] response = null;
        byte[] sendbuffer = command;
        int remain = sendbuffer.length;
        logData("sendData ", command);

        do {
            try {
                // Each write may block for up to 5 s. remain counts the unsent bytes across
                // partial writes. An empty command writes 0 of 0 bytes and leaves at once.
                int written = serialPort.connection.bulkTransfer(serialPort.outEndpoint, sendbuffer, sendbuffer.length, 5000);
                if (written < 0) {
                    // the write failed, e.g. the device is gone
                    break;
                }
                remain -= written;
                if (written >= sendbuffer.length) {
                    // everything written
                    break;
                }
                sendbuffer = Arrays.copyOfRange(sendbuffer, written, sendbuffer.length); // only the rest goes again
                delay(10);
            }
            catch (Exception e2) {
                Log.d("usb", "dg6 write failed: " + e2.toString());
                break;
            }
        } while (remain > 0);

        delay(120);

        {
            byte[] dataend = new byte[17];

            // The deadline is only checked after a read attempt and a 10 ms pause. With a 250 ms
            // read timeout, the loop can therefore run somewhat past one second.
            long timeout = System.currentTimeMillis() + 1000;
            do {
                try {
                    int bytesRead = serialPort.connection.bulkTransfer(serialPort.inEndpoint, dataend, dataend.length, 250);
                    if (bytesRead > 0) {
                        byte[] buf2 = new byte[bytesRead];
                        System.arraycopy(dataend, 0, buf2, 0, bytesRead);
                        if (response == null) {
                            response = buf2;
                        } else {
                            response = this.concat(response, buf2);
                        }

                        // The reply buffer holds 17 bytes, so this needs at least one full
                        // buffer's worth. A reply whose first byte is 0 keeps being read until the
                        // deadline.
                        if (response.length > 16) {
                            if (response[0] != 0) {
                                // we got it
                                break;
                            }
                        }
                    }
                    delay(10);
                    if (System.currentTimeMillis() >= timeout) {
                        // time is up
                        break;
                    }
                }
                catch (Exception e2) {
                    Log.d("usb", "dg6 read failed: " + e2.toString());
                    break;
                }
            } while (true);
        }
        logData("data ", response);

        return response;
    }

    @Override
    public void pause(){
        delay(10);
    }

    /**
     * On 9254, success needs a reply of at least 8 bytes that starts with 83 and has 1 at index 7;
     * a null reply fails. Other devices are enabled directly and pass.
     */
    public boolean verifyStart() {
        boolean ok = true;
        if (device.device.getProductId() == 9254) {
            byte[] reply = sendAndReceive(new byte[] {(byte) 83, (byte) 63}); // "S?": the controller's status
            if (reply != null) {
                if (reply.length < 8 || reply[0] != (byte)83 || reply[7] != (byte)1) {
                    ok = false;
                }
                return ok;
            }
            return false;
        }
        device.setEnabled(true);
        return true;
    }

    /**
     * Reads at most one three-byte chunk per call and checks the frame at the head of
     * receivedBytes, so frames are consumed in arrival order. With fewer than three stored bytes
     * it returns {0,0} and keeps the bytes for the next call.
     */
    public byte[] readPacket() {
        byte[] response = new byte[2];
        byte[] buffer = new byte[3];
        try {
            int i;
            int bytesRead;
            if ((bytesRead = device.connection.bulkTransfer(device.inEndpoint, buffer, buffer.length, 250)) > 0
                    && buffer[0] != 0) {
                logData("", buffer);
            }
            // A failed transfer leaves bytesRead negative, so this loop adds nothing.
            for (i = 0; i < bytesRead; ++i) {
                if (buffer[i] == 0) continue;
                this.receivedBytes.add(buffer[i] & 255);
            }
            if (this.receivedBytes.size() > 2) {
                if (!(receivedBytes.get(0) == 170
                        && receivedBytes.get(1) > 0
                        && receivedBytes.get(1) <= 10
                        && receivedBytes.get(2) == (receivedBytes.get(0) ^ receivedBytes.get(1)))) {
                    // the first byte is dropped, so that the next call can find the frame behind it
                    throw new RuntimeException(String.format("dg600f Buffer contained illegal sequence '0x%x %d 0x%x'", receivedBytes.remove(0), receivedBytes.get(0), receivedBytes.get(1)));
                }
                response[0] = (byte) (receivedBytes.get(0) & 255);
                response[1] = (byte) (receivedBytes.get(1) & 255);
                this.receivedBytes.subList(0, 3).clear(); // a next frame's bytes stay
            }
        }
        catch (IllegalArgumentException iae) {
            throw new RuntimeException(String.format("dg600f Received unknown coin value %d", buffer[1]), iae);
        }
        catch (IndexOutOfBoundsException e) {
            throw new RuntimeException(String.format("dg600f Did not receive 3 bytes of data", new Object[0]));
        }

        return response;
    }


    /**
     * Sends an empty command, so only the read half of sendAndReceive() does any work. It passes
     * on a reply of at least 8 bytes that starts with 80 and has 1 at index 7.
     */
    public boolean verifyStatus() {
        boolean ok = true;
        if (device.device.getProductId() == 9254) {
            byte[] reply = sendAndReceive(new byte[0]);
            if (reply == null) {
                return false;
            }
            if (reply.length < 8 || reply[0] != (byte) 80 || reply[7] != (byte) 1) {
                ok = false;
            }
            return ok;
        }
        device.setEnabled(true);
        return true;
    }

    public boolean hasChanged() {
        return changed;
    }

    /**
     * Each pass sleeps 500 ms first. An exception in a pass, such as the illegal-sequence error
     * from readPacket(), is logged and the loop goes on, so one bad byte costs one pass.
     */
    public void run() {
        while (running) {
            try {
                delay(500);
                if (enableRequested) {
                    enable(true);
                    enableRequested = false;
                }
                // Checked again because another thread may set the request after it was cleared.
                // That pass then skips polling, and the next pass does the enable.
                if (!enableRequested) {
                    pollResponse = readCoinData();
                    handleStatus(pollResponse);
                }
            } catch (Exception e) {
                Log.d("usb", "dg600f Error Warning " + e.toString());
            }
        }
    }

    public void setChanged() {
        changed = true;
    }

}

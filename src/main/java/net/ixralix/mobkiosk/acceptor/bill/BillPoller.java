package net.ixralix.mobkiosk.acceptor.bill;

import android.content.Context;

import net.ixralix.mobkiosk.usb.SspUsbConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SSP bill validator driver. Placeholder members only until the bill issue writes it. */
public class BillPoller {
    public static Map<Integer, String> commandDescriptions = new HashMap<>();
    public List<UpdateListener> observers = new ArrayList<>();
    public Map<Integer, Integer> channelValues = new HashMap<>();
    public boolean enabled;
    public String log = "";

    public BillPoller(Context context, SspUsbConnection connection) { }

    public static void init() { }
    public static void reset() { }
    public static void logBytes(String label, byte[] data) { }

    public void addObserver(UpdateListener listener) { observers.add(listener); }
    public boolean enable(boolean accept) { return false; }
    public boolean disable() { return false; }
    public void stop() { }
    public void setPolling(boolean polling) { }
    public byte[] poll() { return null; }
    public void handlePoll(byte[] data) { }
    public boolean sendCommand(int command, byte[] data) { return false; }
    public byte[] getReply(int command) { return null; }
    public void sleep(int millis) { }
    public String getProductName() { return ""; }
    public Long getSerialNumber() { return 0L; }
    public String getSetupInfo() { return ""; }
    public String getDeviceType() { return ""; }
}

/*
 * Runs a point's payment flow on one activity that swaps its layouts. showHub lists the stored
 * services, and a tap opens showForm. From there, submit records the payment in PaymentDatabase
 * and in the ICANAPP preferences, then sends a "check" request. If the payment's state is still 1
 * after that answer, confirm opens the dialog. Its submit button, or enough cash taken by
 * takeCash's note and coin threads, leads to pay, and an answer with state 3 or 90 prints the
 * receipt. The preferences' "id" ties every later step to the payment's Payments row.
 */
package net.ixralix.mobkiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import net.ixralix.mobkiosk.acceptor.bill.BillPoller;
import net.ixralix.mobkiosk.acceptor.bill.UpdateListener;
import net.ixralix.mobkiosk.acceptor.coin.AbstractCoinAcceptor;
import net.ixralix.mobkiosk.acceptor.coin.CoinListener;
import net.ixralix.mobkiosk.settings.SettingsLogs;
import net.ixralix.mobkiosk.usb.SspUsbConnection;
import net.ixralix.mobkiosk.util.ConfirmDialog;
import net.ixralix.mobkiosk.util.KioskUtil;
import net.ixralix.mobkiosk.util.PaymentDatabase;
import net.ixralix.mobkiosk.util.PaymentRecord;
import net.ixralix.mobkiosk.util.ServerRequestTask;
import net.ixralix.mobkiosk.util.ServiceInfo;

import java.util.List;

/**
 * The main screen: the point's balance, one button for each service and the ways to the other
 * screens. A service's button opens its payment form; a payment is recorded, checked with the
 * server, confirmed in a ConfirmDialog (in KioskMode 2 by taking the amount in cash), paid and
 * shown as a receipt.
 */
public class IndexForm extends Activity implements UpdateListener, CoinListener {
    /**
     * The shared ICANAPP preferences; they also carry the current payment's fields from one step
     * to the next.
     */
    SharedPreferences prefs;
    PaymentDatabase db;
    /**
     * The service whose form is open; set by showForm and read by submit and printReceipt.
     */
    ServiceInfo service;
    ConfirmDialog dialog;
    BillPoller bills;
    AbstractCoinAcceptor coins;
    /**
     * True while cash is being taken. It is written on the UI thread and read by the note and coin
     * polling loops, which stop once it turns false.
     */
    volatile boolean taking;
    /**
     * Total taken during the current takeCash, in DH; it changes only inside credit's UI-thread
     * runnable.
     */
    double inserted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
        db = PaymentDatabase.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hub is rebuilt on each resume, so returning to this activity lands on the service
        // list.
        showHub();
    }

    void showHub() {
        // Replacing the content view discards the form, the receipt and any back button that
        // showForm added, so each call starts from a fresh layout.
        setContentView(R.layout.indexform);
        KioskUtil.resetPaymentPrefs(prefs);
        // 2: ready for a payment (the monitoring call and the update check)
        KioskUtil.setKioskState(this, prefs, 2);
        ((TextView) findViewById(R.id.pointInfo)).setText("Point " + prefs.getInt("PointId", 0) + " "
                + prefs.getString("AgentName", "") + "\nSolde: " + prefs.getString("Rest", "") + " DH");
        LinearLayout buttons = (LinearLayout) findViewById(R.id.services);
        List<ServiceInfo> services = KioskUtil.getMyServices(prefs);
        if (services != null) {
            for (final ServiceInfo s : services) {
                // Each service gets its own holder, and the click listener goes on the first child
                // that KioskUtil.addButton put in it.
                LinearLayout holder = new LinearLayout(this);
                KioskUtil.addButton(this, holder, s.getId(), s.getId(), s.getName());
                holder.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showForm(s);
                    }
                });
                buttons.addView(holder);
            }
        }
        open(R.id.toReport, Report.class);
        open(R.id.toChart, Chart.class);
        open(R.id.toDeposit, Deposit.class);
        open(R.id.toRemindPass, RemindPass.class);
        open(R.id.toSettings, Settings.class);
    }

    private void open(int buttonId, final Class<? extends Activity> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This activity is finished before the other screen starts, so it does not stay
                // underneath it.
                finish();
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }

    void showForm(ServiceInfo s) {
        service = s;
        findViewById(R.id.hub).setVisibility(View.GONE);
        findViewById(R.id.payForm).setVisibility(View.VISIBLE);
        LinearLayout label = (LinearLayout) findViewById(R.id.sLabel);
        // The service's own button serves as the form's header and leads back to the hub.
        Button back = KioskUtil.createServiceButton(this, s.getId(), s.getId(), 0, 0);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHub();
            }
        });
        label.addView(back);
        findViewById(R.id.Submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
    }

    void submit() {
        EditText par1 = (EditText) findViewById(R.id.Par1), amount = (EditText) findViewById(R.id.Amount);
        boolean cancel = false;
        // Both fields are checked before returning, so every empty one shows its error at once.
        for (EditText field : new EditText[]{par1, amount}) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.error_field_required));
                cancel = true;
            }
        }
        if (cancel) return;
        String number = par1.getText().toString(), sum = amount.getText().toString();
        // The new row's id keys the payment's log lines, its Payments queries and its receipt.
        long id = db.insertPayment(new PaymentRecord(service.getId(), "", Double.parseDouble(sum), 0.0, 1,
                number, 0, ""));
        // Written in one edit so that pay, credit and printReceipt all read the same number,
        // amount and id; Params is "1 " plus the number, e.g. "1 12345".
        prefs.edit().putInt("Service", service.getId()).putString("Par1", number).putString("Params", "1 " + number)
                .putString("Amount", sum).putInt("ProductCode", service.getId())
                .putString("ProductName", service.getName()).putLong("id", id).apply();
        KioskUtil.setKioskState(this, prefs, 1); // 1: busy with a payment
        // Only the number is URL-encoded; the amount goes as typed. E.g. service 7, number 12345,
        // amount 50 appends "&Service=7&Par1=12345&Amount=50".
        request("check", "&Service=" + service.getId() + "&Par1=" + KioskUtil.urlEncode(number) + "&Amount=" + sum,
                new Runnable() {
                    public void run() {
                        // Confirm only when the payment's Payments row still holds state 1 once
                        // the server has answered.
                        if (paymentState() == 1) confirm();
                    }
                });
    }

    /** Sends a payment step to the server, writing it and the payment's state after the answer to the log. */
    private void request(final String mode, String params, final Runnable answered) {
        // Logged before sending, so a request that never gets an answer still leaves a line in the
        // log that SettingsLogs shows.
        KioskUtil.appendLog(this, SettingsLogs.LOG_FILE, "sent " + mode + " id=" + paymentId() + " " + params);
        new ServerRequestTask(this, mode) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                KioskUtil.appendLog(IndexForm.this, SettingsLogs.LOG_FILE, "answered " + mode + " id=" + paymentId()
                        + " state=" + paymentState());
                if (answered != null) answered.run();
            }
        }.execute(url(mode) + params);
    }

    private long paymentId() {
        return prefs.getLong("id", 0);
    }

    /**
     * Reads one column of the current payment's row as a long; longForQuery takes the first column
     * of the first row.
     */
    private long payment(String column) {
        return DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT " + column + " FROM Payments WHERE id=?", new String[]{"" + paymentId()});
    }

    private long paymentState() {
        return payment("State");
    }

    /**
     * Every request carries the mode, the point id and the stored Hash as pin; the step's own
     * parameters are appended by request.
     */
    private String url(String mode) {
        return "http://server.example/pay.php?Mode=" + mode + "&PointId=" + prefs.getInt("PointId", 0)
                + "&pin=" + prefs.getString("Hash", "");
    }

    void confirm() {
        dialog = new ConfirmDialog(this, prefs, "Title", "Description", new Intent(this, IndexForm.class));
        dialog.show();
        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                showHub();
            }
        });
        // The dialog's submit pays at once; in KioskMode 2, takeCash hides it so that only enough
        // cash leads to pay.
        dialog.findViewById(R.id.Submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                pay();
            }
        });
        if (prefs.getInt("KioskMode", 0) == 2) takeCash();
    }

    /** Opens an acceptor ("BV" on the controller's port 3, "CA" on its port 5) as Settings does. */
    private SspUsbConnection open(String kind, int port, int parity, int stopBits) {
        UsbDevice device = KioskUtil.findUsbDevice(kind, this);
        if (device == null) return null;
        UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Product id 9254 (0x2426) is the controller's in SspUsbConnection; only for it is a port
        // passed, and 9600 baud with one stop bit forced.
        boolean controller = device.getProductId() == 9254;
        SspUsbConnection c = controller ? SspUsbConnection.create(device, usb.openDevice(device), port)
                : SspUsbConnection.create(device, usb.openDevice(device));
        // Line settings change only for the controller or product id 0xEA60; other adapters keep
        // 9600 8N1. E.g. "BV" on the controller gets port 3, parity 0 and 1 stop bit, while on
        // 0xEA60 it gets parity 0 and 2 stop bits.
        if (c != null && (controller || device.getProductId() == 0xEA60)) {
            if (controller) c.setBaudRate(9600);
            c.setParity(parity);
            c.setStopBits(controller ? 1 : stopBits);
        }
        return c;
    }

    /** KioskMode 2: the amount is taken in notes and coins, each recorded in the cassette. */
    void takeCash() {
        dialog.findViewById(R.id.Submit).setVisibility(View.GONE);
        // inserted and taking are set before either thread starts, so both loops run and the first
        // credit counts from zero.
        inserted = 0;
        taking = true;
        // A device that is not found gives null, and that kind of cash is then not taken.
        SspUsbConnection bill = open("BV", 3, 0, 2), coin = open("CA", 5, 2, 1);
        if (bill != null) {
            bills = new BillPoller(this, bill);
            // The static sequence bit is reset before enable, so the first frame, SYNC, carries
            // 0x80.
            BillPoller.reset();
            bills.addObserver(this);
            new Thread(() -> {
                // If enabling fails, the thread ends without polling or disabling.
                if (bills.enable(true)) {
                    while (taking) {
                        bills.sleep(500);
                        byte[] poll = bills.poll();
                        // A missing or bad reply ends the loop, which then disables the validator
                        // even while taking is still true.
                        if (poll == null) break;
                        // Only an OK reply with events after 0xF0 is passed on; handlePoll then
                        // calls notifyProgress on this worker thread.
                        if (poll[0] == (byte) 0xF0 && poll.length > 1) bills.handlePoll(poll);
                    }
                    bills.disable();
                }
            }).start();
        }
        if (coin != null) {
            // DG600F handling is chosen for vendor 4292 with product 60000, or for vendor 1003
            // with product 9254; any other device is driven as "cctalk".
            boolean dg600f = coin.device.getVendorId() == 4292 && coin.device.getProductId() == 60000
                    || coin.device.getVendorId() == 1003 && coin.device.getProductId() == 9254;
            coins = AbstractCoinAcceptor.create(dg600f ? "dg600f" : "cctalk", this, coin);
            coins.clearListeners();
            coins.addListener(this);
            new Thread(() -> {
                if (coins.enable(true)) {
                    while (taking) {
                        coins.pause();
                        byte[] data = coins.readCoinData();
                        if (data == null) break;
                        coins.handleStatus(data);
                    }
                    // Acceptance is turned off once the loop ends, whether taking turned false or
                    // a read gave null.
                    coins.setAccepting(false);
                }
            }).start();
        }
    }

    @Override
    public void notifyProgress(Boolean accepted, String text, int eventCounter, int status, int channel) {
        // Only credit events count; the value is the channel's note value from the validator's
        // SETUP REQUEST reply. Source 0 marks notes and 1 marks coins.
        if (accepted) credit(0, bills.channelValues.get(channel), channel);
    }

    @Override
    public void onCoinEvent(Boolean credit, String text, int counter, int channel) {
        if (credit) credit(1, coins.getCoinValue(channel), channel);
    }

    /**
     * Called from the polling threads; the work is posted to the UI thread, so inserted and the
     * dialog's views change on one thread only.
     */
    private void credit(final int source, final Double value, final int channel) {
        runOnUiThread(new Runnable() {
            public void run() {
                KioskUtil.saveCassetteEntry(prefs, source, value, 0); // 0: accepted
                inserted += value;
                double due = Double.parseDouble(prefs.getString("Amount", "0"));
                ((TextView) dialog.findViewById(R.id.inserted)).setText(String.format("%.2f DH", inserted));
                ((TextView) dialog.findViewById(R.id.remain)).setText(String.format("%.2f DH", due - inserted));
                // Checking taking here lets only the first credit that reaches the amount call
                // pay. E.g. due 50 with notes 20 then 50: first 30.00 DH remains, then inserted is
                // 70 ≥ 50, so -20.00 DH is shown and the payment is made.
                if (taking && inserted >= due) {
                    taking = false;
                    dialog.dismiss();
                    pay();
                }
            }
        });
    }

    void pay() {
        // The print layout is set before the request, so the receipt views exist when printReceipt
        // runs.
        setContentView(R.layout.print);
        // PayId comes from the Payments row, and the amount from what submit stored.
        request("pay", "&PayId=" + payment("PayId") + "&Amount=" + prefs.getString("Amount", ""), new Runnable() {
            public void run() {
                long state = paymentState();
                // Any other state leaves the print screen without a receipt.
                if (state == 3 || state == 90) printReceipt();
            }
        });
    }

    /** The receipt and its QR code, once the server has accepted or delayed the payment. */
    private void printReceipt() {
        String text = KioskUtil.buildReceipt(paymentId(), prefs.getInt("PointId", 0), prefs.getString("Footer", ""),
                service.getName(), prefs.getString("Par1", ""), prefs.getString("ProductName", ""),
                prefs.getString("Amount", ""), "");
        ((TextView) findViewById(R.id.eTicket)).setText(text);
        try {
            // A 200 by 200 QR code of the receipt text; if encoding fails, its error shows in
            // myError and the receipt text stays.
            Bitmap qr = KioskUtil.encodeBarcode(text, BarcodeFormat.QR_CODE, 200, 200);
            ((ImageView) findViewById(R.id.barcode)).setImageBitmap(qr);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.myError)).setText(e.toString());
        }
    }
}

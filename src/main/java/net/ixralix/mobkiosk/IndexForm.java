package net.ixralix.mobkiosk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import net.ixralix.mobkiosk.settings.SettingsLogs;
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
 * server, confirmed in a ConfirmDialog, paid and shown as a receipt.
 */
public class IndexForm extends Activity {
    SharedPreferences prefs;
    PaymentDatabase db;
    ServiceInfo service;
    ConfirmDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);
        db = PaymentDatabase.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showHub();
    }

    void showHub() {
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
        Button back = KioskUtil.createStateButton(this, s.getId(), s.getId(), 0, 0);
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
        for (EditText field : new EditText[]{par1, amount}) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError(getString(R.string.error_field_required));
                cancel = true;
            }
        }
        if (cancel) return;
        String number = par1.getText().toString(), sum = amount.getText().toString();
        long id = db.insertPayment(new PaymentRecord(service.getId(), "", Double.parseDouble(sum), 0.0, 1,
                number, 0, ""));
        prefs.edit().putInt("Service", service.getId()).putString("Par1", number).putString("Params", "1 " + number)
                .putString("Amount", sum).putInt("ProductCode", service.getId())
                .putString("ProductName", service.getName()).putLong("id", id).apply();
        KioskUtil.appendLog(this, SettingsLogs.LOG_FILE, "sent check id=" + id + " service=" + service.getId()
                + " Par1=" + number + " Amount=" + sum);
        new ServerRequestTask(this, "check") {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                KioskUtil.appendLog(IndexForm.this, SettingsLogs.LOG_FILE, "answered check id=" + paymentId()
                        + " state=" + paymentState());
                if (paymentState() == 1) confirm();
            }
        }.execute(url("check") + "&Service=" + service.getId() + "&Par1=" + KioskUtil.urlEncode(number)
                + "&Amount=" + sum);
    }

    private long paymentId() {
        return prefs.getLong("id", 0);
    }

    private long payment(String column) {
        return DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT " + column + " FROM Payments WHERE id=?", new String[]{"" + paymentId()});
    }

    private long paymentState() {
        return payment("State");
    }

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
        dialog.findViewById(R.id.Submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                pay();
            }
        });
    }

    void pay() {
        setContentView(R.layout.print);
        String text = KioskUtil.buildReceipt(paymentId(), prefs.getInt("PointId", 0), prefs.getString("Footer", ""),
                service.getName(), prefs.getString("Par1", ""), prefs.getString("ProductName", ""),
                prefs.getString("Amount", ""), "");
        ((TextView) findViewById(R.id.eTicket)).setText(text);
        try {
            Bitmap qr = KioskUtil.encodeBarcode(text, BarcodeFormat.QR_CODE, 200, 200);
            ((ImageView) findViewById(R.id.barcode)).setImageBitmap(qr);
        } catch (Exception e) {
            ((TextView) findViewById(R.id.myError)).setText(e.toString());
        }
        KioskUtil.appendLog(this, SettingsLogs.LOG_FILE, "sent pay id=" + paymentId());
        new ServerRequestTask(this, "pay") {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                KioskUtil.appendLog(IndexForm.this, SettingsLogs.LOG_FILE, "answered pay id=" + paymentId()
                        + " state=" + paymentState());
            }
        }.execute(url("pay") + "&PayId=" + payment("PayId")
                + "&Amount=" + prefs.getString("Amount", ""));
    }
}

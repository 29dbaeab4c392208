/*
 * Builds a confirmation dialog from the SharedPreferences passed in. onCreate inflates the
 * confirminsert layout and adds a service button through KioskUtil.addButton from the Service,
 * ProductCode and ProductName values. It then fills Par1, shows the Amount value twice, reveals
 * the Info block, and reveals the pin block only when isPIN is true.
 */
package net.ixralix.mobkiosk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixralix.mobkiosk.R;

public class ConfirmDialog  extends Dialog implements View.OnClickListener {
    SharedPreferences preferences;

    private Context context;

    public ConfirmDialog(Context context, SharedPreferences preferences, String action, String par1, Intent myIntent) {
        super(context);
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is "#" followed by the current time in milliseconds, so two openings a moment
        // apart get different titles.
        long mytimestamp = System.currentTimeMillis();
        setContentView(R.layout.confirminsert);
        setTitle("#"+mytimestamp);
        KioskUtil.addButton(context, (LinearLayout) findViewById(R.id.sLabel), preferences.getInt("Service",0), preferences.getInt("ProductCode",0),preferences.getString("ProductName",""));
        TextView Par1 = findViewById(R.id.Par1);
        Par1.setText(preferences.getString("Par1", ""));
        // Amount must be stored as a numeric string; when the key is absent, the default "" makes
        // parseDouble throw NumberFormatException and onCreate does not finish.
        Double Amount = Double.parseDouble(preferences.getString("Amount",""));

        TextView tvAmount = findViewById(R.id.Amount);
        // Double's string form always carries a decimal part, so a stored "50" shows as "50.0"
        // here and "50.0 DH" below.
        tvAmount.setText(""+Amount);
        TextView tvremain = findViewById(R.id.remain);
        tvremain.setText(Amount + " DH");
        LinearLayout info = (LinearLayout) findViewById(R.id.Info);
        info.setVisibility(View.VISIBLE);
        if (preferences.getBoolean("isPIN", false)) {
            findViewById(R.id.pinblock).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
    }
}

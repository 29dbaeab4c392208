package net.ixralix.mobkiosk.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RadioGroup;

import net.ixralix.mobkiosk.R;
import net.ixralix.mobkiosk.Settings;

/**
 * Sets KioskMode: 0 a mobile point, 1 a kiosk, 2 a kiosk with cash devices. The radio buttons'
 * order in the layout is the mode.
 */
public class SettingsDevMode extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("PM Recharger -> Settings");
        show();
    }

    /** Fills the screen; the other settings screens that share this navigation override it. */
    protected void show() {
        setContentView(R.layout.settingsdevmode);
        bindChoice(this, R.id.kioskModes, "KioskMode");
    }

    /** Checks the radio button at the stored value's index and stores the index of each choice. */
    static void bindChoice(Activity activity, int groupId, final String key) {
        final SharedPreferences prefs = activity.getSharedPreferences("ICANAPP", MODE_PRIVATE);
        final RadioGroup group = (RadioGroup) activity.findViewById(groupId);
        group.check(group.getChildAt(prefs.getInt(key, 0)).getId());
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                prefs.edit().putInt(key, g.indexOfChild(g.findViewById(checkedId))).apply();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getApplicationContext(), Settings.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

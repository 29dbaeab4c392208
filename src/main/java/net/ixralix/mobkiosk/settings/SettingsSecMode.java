package net.ixralix.mobkiosk.settings;

import net.ixralix.mobkiosk.R;

/** Sets DoorLock, the kiosk door alarm that KioskService watches: 0 off, 1 on. */
public class SettingsSecMode extends SettingsDevMode {

    @Override
    protected void show() {
        setContentView(R.layout.settingssecmode);
        bindChoice(this, R.id.doorLock, "DoorLock");
    }
}

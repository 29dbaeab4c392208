package net.ixralix.mobkiosk;

import android.app.Activity;

public class IndexForm extends Activity {
}

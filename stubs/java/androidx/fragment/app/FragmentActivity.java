// Stand-in for androidx.fragment:fragment's FragmentActivity (not served by the registry here):
// the screens use it only as an Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}

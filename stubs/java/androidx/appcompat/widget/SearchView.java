// Stand-in for androidx.appcompat's SearchView (not served by the registry here): the framework
// SearchView under the appcompat name, with its query listener.
package androidx.appcompat.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {

    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }

    public SearchView(Context context) {
        super(context);
    }
}

/*
 * Adapts TextWatcher so subclasses implement only onValueChanged. The other two callbacks are
 * final no-ops, and after each edit the full current text, read from the watched view rather than
 * the Editable, is passed along with the view.
 */
package net.ixralix.mobkiosk.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextChangeListener implements TextWatcher {

    private final TextView view;

    public TextChangeListener(TextView view) {
        this.view = view;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String value = view.getText().toString();
        onValueChanged(view, value);
    }

    public abstract void onValueChanged(TextView view, String value);

}

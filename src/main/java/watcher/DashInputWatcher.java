/*
 * Rewrites the very Editable it observes. The formatting flag stops its own replace from running
 * the formatter again.
 */
package watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats a device code while it is typed: groups of four characters joined by dashes,
 * "XXXX-XXXX-XXXX", at most twelve characters.
 */
public class DashInputWatcher implements TextWatcher {
    private final EditText editText;
    private boolean formatting;

    public DashInputWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // s.replace calls afterTextChanged again at once, and this early return ends that nested
        // call.
        if (formatting) {
            return;
        }
        // Dashes are stripped and then re-added, so dashes the user types or deletes have no
        // effect. "ABCDE" becomes "ABCD-E", and "ABCDEFGHIJKLM" is cut to twelve characters,
        // giving "ABCD-EFGH-IJKL".
        String plain = s.toString().replace("-", "");
        if (plain.length() > 12) {
            plain = plain.substring(0, 12);
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                formatted.append('-');
            }
            formatted.append(plain.charAt(i));
        }
        // Text is rewritten only when it differs, so input that is already formatted keeps its
        // cursor.
        if (!formatted.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
            // The cursor always goes to the end, including after an edit in the middle.
            editText.setSelection(s.length());
        }
    }
}

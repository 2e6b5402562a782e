// Stand-in for androidx.preference.EditTextPreference (not served by any registry here): a text, edited in a dialog.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Its dialog is a plain AlertDialog built on click, whereas the library hands the dialog to the
 * preference fragment, which shows it as a dialog fragment.
 */
public class EditTextPreference extends Preference {
    public interface OnBindEditTextListener {
        void onBindEditText(EditText editText);
    }

    private final CharSequence dialogTitle;
    private String text;
    private OnBindEditTextListener bindListener;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        dialogTitle = text(attrs, "dialogTitle");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        persist(text);
        notifyChanged();
    }

    public void setOnBindEditTextListener(OnBindEditTextListener listener) {
        bindListener = listener;
    }

    @Override
    void onSetInitialValue(Object defaultValue) {
        setText(getPersistedString(defaultValue));
    }

    @Override
    void onClick() {
        EditText editText = new EditText(context);
        editText.setText(text);
        if (bindListener != null)
            bindListener.onBindEditText(editText);
        new AlertDialog.Builder(context)
                .setTitle(dialogTitle != null ? dialogTitle : getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String value = editText.getText().toString();
                    if (callChangeListener(value))
                        setText(value);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        editText.requestFocus();
    }
}

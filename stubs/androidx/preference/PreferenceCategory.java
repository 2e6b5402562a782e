// Stand-in for androidx.preference.PreferenceCategory (not served by any registry here): a titled group, a header row.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    View createRow(ViewGroup list) {
        TextView header = label(list.getContext(), getTitle(), 20, 0xFF0060A0);
        header.setPadding(32, 32, 32, 8);
        return state(header);
    }
}

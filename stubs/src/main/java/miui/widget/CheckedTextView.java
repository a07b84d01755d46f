// Stand-in for the MIUI platform class miui.widget.CheckedTextView: only the members this app calls.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckedTextView extends android.widget.CheckedTextView {

    public CheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

// Stand-in for the MIUI platform class miui.widget.ProgressBar: only the members this app calls.
package miui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

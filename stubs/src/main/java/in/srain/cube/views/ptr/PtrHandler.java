// Stand-in for the pull-to-refresh library's in.srain.cube.views.ptr.PtrHandler: the members this app calls.
package in.srain.cube.views.ptr;

import android.view.View;

public interface PtrHandler {

    /** Whether a downward pull may start a refresh now. */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** A refresh has begun (pulled and released, or autoRefresh()). */
    void onRefreshBegin(PtrFrameLayout frame);
}

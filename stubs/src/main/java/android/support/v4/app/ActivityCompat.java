// Stand-in for the support library class android.support.v4.app.ActivityCompat (served only as an
// AAR, which Maven puts on no class path): the one member this app calls.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

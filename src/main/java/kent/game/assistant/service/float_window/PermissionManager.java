/*
 * A lazily created singleton that checks for write access to external storage and, if it is
 * missing, asks for it.
 */
package kent.game.assistant.service.float_window;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    /**
     * The activity's result handler must check for this same value.
     */
    public static final int REQUEST_PERMISSION_CODE = 1;

    private static PermissionManager mPermissionManager;

    public static PermissionManager getInstance() {
        if (mPermissionManager == null) {
            mPermissionManager = new PermissionManager();
        }
        return mPermissionManager;
    }

    /**
     * True when the app may write external storage. Otherwise the activity asks for it, and its
     * onRequestPermissionsResult gets the answer under REQUEST_PERMISSION_CODE.
     */
    public boolean appFile(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The cast fails with a ClassCastException for a context that is not an activity. The
        // request returns at once, so false means not granted yet rather than refused.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
        return false;
    }
}

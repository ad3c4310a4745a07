package com.privalio.gpstracking.Utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    /**
     * Asks for one permission. finishActivity tells what the caller wants done if it is refused;
     * nothing here acts on it.
     */
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}

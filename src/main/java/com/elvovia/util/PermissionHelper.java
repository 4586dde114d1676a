/*
 * Asks for a single runtime permission under a fixed request code. checkPermission requests it
 * through an Activity or a Fragment only when it is not yet held, and the grant results that come
 * back for that code go to handleRequestResult, which turns them into 0, 1 or -1.
 */
package com.elvovia.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Asks for one runtime permission under one request code and reads the answer.
 */
public class PermissionHelper {

    private final String permission;
    private final int requestCode;

    public PermissionHelper(String permission, int requestCode) {
        this.permission = permission;
        this.requestCode = requestCode;
    }

    public static boolean havePermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkPermission(Activity activity) {
        if (!havePermission(activity, permission))
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * The check runs against the fragment's host activity, so the fragment must be attached; the
     * answer goes to the fragment's own result callback.
     */
    public void checkPermission(Fragment fragment) {
        if (!havePermission(fragment.getActivity(), permission))
            fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * 0: granted; 1: refused, may be asked again; -1: refused for good (no rationale to show).
     */
    public int handleRequestResult(Activity activity, int[] grantResults) {
        // An empty grantResults array falls through to the rationale check, so it counts as a
        // refusal and never as granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            return 0;
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? 1 : -1;
    }
}

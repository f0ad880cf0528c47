/*
 * Routes Android runtime-permission checks, rationale queries and permission requests to one
 * target, an Activity, a framework Fragment or a support Fragment, chosen by which constructor was
 * used. Each instance method first calls checkArgs, which throws when no target was given, then
 * tests the SDK level. Below Marshmallow, permissions count as granted, no rationale is reported
 * and requests do nothing. The static hasPermission needs only a Context and no constructed
 * helper.
 */
package com.privenex.conigri.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Only one of the three target fields is set, so each method tries them in a fixed order:
 * activity, framework fragment, then support fragment.
 */
public class PermissionsHelper {
    private Activity mActivity = null;
    private Fragment mFragment = null;
    private android.support.v4.app.Fragment mSupportFragment = null;

    public PermissionsHelper(Activity activity) {
        mActivity = activity;
    }

    public PermissionsHelper(Fragment fragment) {
        mFragment = fragment;
    }

    public PermissionsHelper(android.support.v4.app.Fragment supportFragment) {
        mSupportFragment = supportFragment;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String permission) {
        // Throws IllegalArgumentException before any SDK check when the constructor got a null
        // target.
        checkArgs("hasPermission()");
        if (isMarshmallow()) {
            // A target that matches no branch reads as not granted.
            int result = PackageManager.PERMISSION_DENIED;

            if (mActivity != null)
                result = mActivity.checkSelfPermission(permission);
            else if (mFragment != null)
                result = mFragment.getContext().checkSelfPermission(permission);
            else if (mSupportFragment != null)
                result = mSupportFragment.getContext().checkSelfPermission(permission);

            return (result == PackageManager.PERMISSION_GRANTED);
        }
        // Before Marshmallow, permissions are granted at install time, so they are reported as
        // held.
        return true;

    }

    /**
     * if True it means "ALL TOGETHER NOW" (AND)
     * if False it means "ALL ALONE" (OR)
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean shouldExplainRequests(String[] permissions, boolean isAndOperator) {
        // A null Boolean marks that no result has been seen yet, so the first permission seeds the
        // fold instead of a fixed true or false. For example, results true and false give false
        // with AND and true with OR.
        Boolean returnResult = null;
        for (String permission : permissions) {
            boolean result = shouldExplainRequest(permission);
            if (returnResult == null) {
                returnResult = result;
            } else {
                if (isAndOperator) {
                    returnResult &= result;
                } else {
                    returnResult |= result;
                }
            }
        }
        // An empty array returns false and, since shouldExplainRequest is never reached, does not
        // throw even without a target.
        return (returnResult != null) ? returnResult.booleanValue() : false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean shouldExplainRequest(String permission) {
        checkArgs("shouldExplainRequest()");
        if (isMarshmallow()) {
            if (mActivity != null)
                return mActivity.shouldShowRequestPermissionRationale(permission);
            else if (mFragment != null)
                return mFragment.shouldShowRequestPermissionRationale(permission);
            else if (mSupportFragment != null)
                return mSupportFragment.shouldShowRequestPermissionRationale(permission);
        }
        // Reached below Marshmallow, where no rationale applies.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] permissions, int requestCode) {
        // Below Marshmallow this returns without requesting anything, so no permission result
        // callback follows.
        checkArgs("requestPermissions()");
        if (isMarshmallow()) {
            if (mActivity != null)
                mActivity.requestPermissions(permissions, requestCode);
            else if (mFragment != null)
                mFragment.requestPermissions(permissions, requestCode);
            else if (mSupportFragment != null)
                mSupportFragment.requestPermissions(permissions, requestCode);
        }
    }

    private void checkArgs(String methodName) {
        if (mActivity == null && mFragment == null && mSupportFragment == null) {
            throw new IllegalArgumentException("You have to provide an activity or fragment to the Constructor to use the method " + methodName + ".");
        }
    }

    private static boolean isMarshmallow() {
        // True on Marshmallow (API 23) and above, where permissions are granted at runtime.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasPermission(Context context, String permission) {
        if (isMarshmallow()) {
            int result = context.checkSelfPermission(permission);
            return (result == PackageManager.PERMISSION_GRANTED);
        }
        return true;

    }
}

/*
 * Wraps Dexter to request several runtime permissions at once and turns its single combined report
 * into one outcome per call. Both overloads build the same request and differ only in how the
 * result leaves: the first posts a local broadcast tied to the activity's context, and the second
 * calls a caller-supplied listener. A report where every permission was granted yields the granted
 * names. Any other report yields only the denied names. Each call starts its own independent
 * request through check(), so no state is shared between calls.
 */
package com.pridalor.nm.util;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionUtil {
    /**
     * Exactly one of these methods runs per completed check, because the two calls sit in opposite
     * branches of the same report handler.
     */
    public interface PermissionUtilListener {
        void onPermissionsGranted(String[] permissionNames);
        void onPermissionsDenied(String[] permissionNames);
    }

    /**
     * Requests the given permissions and reports the result through LocalBroadcastManager:<br/>
     * intent = "MSG_PERMISSION_GRANTED", value = "MSG_PERMISSION_NAME", {String array of granted permissions}<br/>
     * intent = "MSG_PERMISSION_DENIED", value = "MSG_PERMISSION_NAME", {String array of denied permissions}
     *
     * @param activity Current Android activity
     * @param permissions Required permissions
     */
    public static void get(final Activity activity, final String... permissions) {
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // If even one permission is refused, the else branch runs. It lists only
                        // the refused names, so names granted in a partial grant are never
                        // reported: asking for A and B with only B refused sends the denied
                        // message holding just B.
                        if ( report.areAllPermissionsGranted() ) {
                            // In this branch every requested permission was granted, so the array
                            // length equals the number of permissions requested.
                            String[] grantedPermissionNames = new String[ report.getGrantedPermissionResponses().size() ];
                            for (int i = 0; i < report.getGrantedPermissionResponses().size(); i++ ) {
                                grantedPermissionNames[i] = report.getGrantedPermissionResponses().get(i).getPermissionName();
                            }

                            Intent intent = new Intent("MSG_PERMISSION_GRANTED");
                            intent.putExtra("MSG_PERMISSION_NAME", grantedPermissionNames);
                            // Only receivers registered in this process for this exact action
                            // string get the intent; granted and denied results share the same
                            // extra key and differ only by action.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        } else {
                            String[] deniedPermissionNames = new String[ report.getDeniedPermissionResponses().size() ];
                            for (int i = 0; i < report.getDeniedPermissionResponses().size(); i++ ) {
                                deniedPermissionNames[i] = report.getDeniedPermissionResponses().get(i).getPermissionName();
                            }

                            Intent intent = new Intent("MSG_PERMISSION_DENIED");
                            intent.putExtra("MSG_PERMISSION_NAME", deniedPermissionNames);
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the token right away shows the system prompt again without
                        // any in-app explanation step.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Requests the given permissions and reports the result to the listener, e.g. as anonymous class:<br/>
     * new PermissionUtil.PermissionUtilListener() {
     *      override public void onPermissionsGranted(...)<br/>
     *      override public void onPermissionsDenied(...)<br/>
     * };<br/>
     *
     * @param activity Current Android activity
     * @param listener Callback listener
     * @param permissions Required permissions
     */
    public static void get(final Activity activity, final PermissionUtilListener listener, final String... permissions) {
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report)
                    {
                        if ( report.areAllPermissionsGranted() ) {
                            String[] grantedPermissionNames = new String[ report.getGrantedPermissionResponses().size() ];
                            for (int i = 0; i < report.getGrantedPermissionResponses().size(); i++ ) {
                                grantedPermissionNames[i] = report.getGrantedPermissionResponses().get(i).getPermissionName();
                            }

                            // A null listener is allowed: the request still runs and the prompt
                            // still appears, but its outcome is dropped.
                            if ( listener != null ) {
                                listener.onPermissionsGranted(grantedPermissionNames);
                            }
                        } else {
                            String[] deniedPermissionNames = new String[ report.getDeniedPermissionResponses().size() ];
                            for (int i = 0; i < report.getDeniedPermissionResponses().size(); i++ ) {
                                deniedPermissionNames[i] = report.getDeniedPermissionResponses().get(i).getPermissionName();
                            }

                            if ( listener != null ) {
                                listener.onPermissionsDenied(deniedPermissionNames);
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Same handling as the broadcast overload: no rationale is shown, and the
                        // request goes straight on.
                        token.continuePermissionRequest();
                    }
                }).check();
    }
}

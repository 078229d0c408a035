/*
 * Stand-in for the platform's signature and licence check, which cannot be had here. It holds only
 * what WrapMainActivity calls. Verification always fails: start answers onError(false), and nothing
 * can make it answer otherwise.
 */
package com.jht.engine.platsign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class PlatSignatureWrapper {
    public interface OnVerify {
        void onError(boolean verified);
    }

    private static Dialog sDialog;
    private final Activity mActivity;

    public PlatSignatureWrapper(Activity activity) {
        mActivity = activity;
    }

    public void start(OnVerify onVerify) {
        onVerify.onError(false);
    }

    public static void showDialog(Activity activity, String title, String message, String buttonText,
                                  final Runnable onButton) {
        sDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButton.run();
                    }
                })
                .show();
        sDialog.setOwnerActivity(activity);
    }

    /** Dismisses the dialog shown over this wrapper's activity. */
    public void release() {
        if (sDialog != null && sDialog.getOwnerActivity() == mActivity) {
            sDialog.dismiss();
            sDialog = null;
        }
    }

    /** The stand-in has no platform full-screen setting. */
    public boolean getFullScreen() {
        return false;
    }
}

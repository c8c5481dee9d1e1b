/*
 * Static helpers that show a short toast or a one-button alert dialog. Each dialog is built on the
 * caller's thread, then shown through runOnUiThread. The context must therefore be an Activity,
 * because the cast throws ClassCastException for any other context. A null context returns
 * silently. Errors from show, such as a window that is already gone, are printed rather than
 * thrown.
 */
package com.evtevio.onemercerapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class AlertManager
{
    private static String TAG = AlertManager.class.getSimpleName();

    public static void showToast(Context context,String message ) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(Context context, String title, String msg, String buttonText, DialogInterface.OnClickListener listener) {
        if(context == null)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A null listener still lets the button close the dialog, since AlertDialog buttons
        // dismiss by default.
        builder.setPositiveButton(buttonText, listener);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    builder.show();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showNonCancelableDialog(Context context, String title, String msg, String buttonText, DialogInterface.OnClickListener listener) {
        if(context == null)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Back presses and touches outside the dialog do not close it; only the single button
        // does.
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(buttonText, listener);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    builder.show();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


}

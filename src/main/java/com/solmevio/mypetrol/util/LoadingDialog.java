/*
 * Wraps an indeterminate spinner dialog that back presses and outside touches cannot cancel,
 * showing a contacting-server message by default.
 */
package com.solmevio.mypetrol.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.solmevio.mypetrol.R;

public class LoadingDialog {

    private Context context;
    private ProgressDialog dialog;

    public LoadingDialog(Context context) {
        // Kept so dismiss can reload the default message string.
        this.context = context;

        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.progress_contacting_server));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setProgressNumberFormat(null);
    }

    public void show() {
        dialog.show();
    }

    public void setMessage(String message) {
        dialog.setMessage(message);
    }

    public void dismiss() {
        dialog.dismiss();
        // Restoring the default message means the next show() does not repeat text from an earlier
        // setMessage.
        dialog.setMessage(context.getString(R.string.progress_contacting_server));
    }
}

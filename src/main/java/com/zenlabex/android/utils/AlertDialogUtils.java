/*
 * Static helpers that show an alert dialog built by NuvoAlertDialogBuilder. Every overload funnels
 * into the CharSequence version with title, message and listener. The resource-id overloads treat
 * an id of 0 as "no text". Each returns true only when a dialog was actually shown.
 */
package com.zenlabex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zenlabex.android.ui.widgets.NuvoAlertDialogBuilder;

public class AlertDialogUtils {

    /**
     * The single resource id is passed as the message, with title id 0, so the dialog shows that
     * text as its message and has no title.
     */
    public static boolean showAlertDialog(
            Context context,
            NuvoAlertDialogBuilder.DialogKind kind,
            int title) {
        return showAlertDialog(context, kind, 0, title, null);
    }

    public static boolean showAlertDialog(
            Context context,
            NuvoAlertDialogBuilder.DialogKind kind,
            int resTitle,
            int resMessage) {
        return showAlertDialog(context, kind, resTitle, resMessage, null);
    }

    public static boolean showAlertDialog(
            Context context,
            NuvoAlertDialogBuilder.DialogKind kind,
            int resTitle,
            int resMessage,
            DialogInterface.OnClickListener listener) {
        // A null context yields false before any resource lookup, since getText needs a context.
        if (context != null) {
            return showAlertDialog(
                    context,
                    kind,
                    resTitle != 0 ? context.getText(resTitle) : null,
                    resMessage != 0 ? context.getText(resMessage) : null,
                    listener);
        }
        return false;
    }

    /**
     * Shows only a message, with no title and no click listener.
     */
    public static boolean showAlertDialog(
            Context context,
            NuvoAlertDialogBuilder.DialogKind kind,
            CharSequence message) {
        return showAlertDialog(context, kind, null, message, null);
    }

    /**
     * Shows nothing and returns false unless the context is an Activity that is not finishing.
     * Also returns false if both title and message are null or empty. Empty parts are left unset,
     * so a dialog may carry only a title or only a message.
     */
    public static boolean showAlertDialog(
            Context context,
            NuvoAlertDialogBuilder.DialogKind kind,
            CharSequence title,
            CharSequence message,
            DialogInterface.OnClickListener listener) {
        boolean result = false;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)) {
                    AlertDialog.Builder builder = new NuvoAlertDialogBuilder(context, kind, listener);
                    if (!TextUtils.isEmpty(title)) {
                        builder.setTitle(title);
                    }
                    if (!TextUtils.isEmpty(message)) {
                        builder.setMessage(message);
                    }
                    builder.show();
                    result = true;
                }
            }
        }
        return result;
    }
}

/*
 * Builds an AlertDialog with a positive and a negative button, each wired to a click listener the
 * caller supplies. The two shorter constructors chain into the full one, filling in default string
 * resources for the button labels and the title, and a message id of 0. In the full constructor a
 * title or message id of 0 leaves that part unset, while both button labels are always looked up
 * as strings.
 */
package com.zenlabex.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import us.bridanix.android.R;

public class ConfirmationDialogBuilder extends AlertDialog.Builder {

    public ConfirmationDialogBuilder(Context context,
                                     DialogInterface.OnClickListener positiveCallback,
                                     DialogInterface.OnClickListener negativeCallback) {
        // Uses the default confirmation labels for both buttons, then chains on to the default
        // title with no message.
        this(context, positiveCallback, negativeCallback,
                R.string.confirmation_dialog_positive_button_text,
                R.string.confirmation_dialog_negative_button_text);
    }

    public ConfirmationDialogBuilder(Context context,
                                     DialogInterface.OnClickListener positiveCallback,
                                     DialogInterface.OnClickListener negativeCallback,
                                     int positiveButtonResId,
                                     int negativeButtonResId) {
        // Supplies the default confirmation title and 0 as the message id, so the dialog is built
        // without a message.
        this(context, positiveCallback, negativeCallback,
                positiveButtonResId, negativeButtonResId,
                R.string.confirmation_dialog_title, 0);
    }

    public ConfirmationDialogBuilder(Context context,
                                     DialogInterface.OnClickListener positiveCallback,
                                     DialogInterface.OnClickListener negativeCallback,
                                     int positiveButtonResId,
                                     int negativeButtonResId,
                                     int titleId,
                                     int messageId) {
        super(context);
        // A resource id of 0 is treated as absent, so no title is set rather than looking up id 0.
        if (titleId != 0) {
            setTitle(context.getResources().getString(titleId));
        }
        if (messageId != 0) {
            setMessage(context.getResources().getString(messageId));
        }
        // The button labels are always resolved, so both ids must name real string resources.
        setPositiveButton(context.getResources().getString(positiveButtonResId), positiveCallback);
        setNegativeButton(context.getResources().getString(negativeButtonResId), negativeCallback);
    }

}

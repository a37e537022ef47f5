/*
 * AlertDialog.Builder that adds at most one neutral button, chosen either as a DialogButton or
 * through a DialogKind. The constructors and setters only store the button type and listener, and
 * create applies them. A setter call made after construction therefore still counts if it comes
 * before create.
 */
package com.zenlabex.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenlabex.android.NuvoApplication;

import us.bridanix.android.R;

public class NuvoAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Each kind fixes its button: context menus get Cancel, errors get OK, and retry prompts get
     * the try-again label.
     */
    public enum DialogKind {
        CONTEXT_MENU(DialogButton.CANCEL),
        ERROR(DialogButton.OK),
        TRY_AGAIN(DialogButton.TRY_AGAIN);

        private DialogButton buttonType;

        DialogKind(DialogButton buttonType) {
            this.buttonType = buttonType;
        }
    }

    public enum DialogButton {

        /**
         * NONE holds 0, which create treats as no button.
         */
        NONE(0),
        CANCEL(R.string.dialog_button_cancel),
        OK(R.string.dialog_button_ok),
        TRY_AGAIN(R.string.setup_try_again);

        protected int labelRes;

        private DialogButton(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    private DialogButton buttonType;

    private DialogInterface.OnClickListener neutralListener;

    public NuvoAlertDialogBuilder(Context context) {
        // Without a kind, the builder shows Cancel when running on a controller and no button
        // otherwise.
        this(context, NuvoApplication.getInstance().isRunningOnController() ? DialogButton.CANCEL : DialogButton.NONE);
    }

    public NuvoAlertDialogBuilder(Context context, DialogKind kind) {
        this(context, kind.buttonType);
    }

    public NuvoAlertDialogBuilder(Context context, DialogButton type) {
        super(context);
        setButtonType(type);
    }

    public NuvoAlertDialogBuilder(Context context, DialogKind kind, DialogInterface.OnClickListener listener) {
        this(context, kind.buttonType, listener);
    }

    public NuvoAlertDialogBuilder(Context context, DialogButton type, DialogInterface.OnClickListener listener) {
        super(context);
        setButtonTypeWithListener(type, listener);
    }

    public void setButtonType(DialogButton type) { this.buttonType = type; }

    public void setButtonTypeWithListener(DialogButton type, DialogInterface.OnClickListener listener) {
        setButtonType(type);
        this.neutralListener = listener;
    }

    @Override
    public AlertDialog create() {
        // The button is added here rather than at construction, so the latest type and listener
        // are used.
        if (buttonType.labelRes != 0)
            setNeutralButton(buttonType.labelRes, neutralListener);
        return super.create();
    }

}

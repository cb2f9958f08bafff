/*
 * Builds styled dialogs from layout resources: an error message with one OK button, a yes/no
 * question, and a cancelable loading spinner. Each get method inflates its layout into a
 * FullHeightDialog, fills the title and message views, and wires the button listeners. The show
 * methods call the matching get method, pass the finished dialog to each listener through
 * manageDialog, then display it. Callers using a get method directly must make that manageDialog
 * call themselves if their listener needs the dialog.
 */
package com.elsanor.netioid.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsanor.netioid.R;

public class DialogFactory {
    public static void showErrorMessageDialog(
            Context context, String title, String message, boolean cancelable
            ) {
        // The listener has to exist before the dialog so it can be attached to the OK button; it
        // only receives the dialog afterwards, on the next line.
        DialogClickListener clickHandler = new DialogClickListener();
        Dialog dialog = getErrorMessageDialog(context, title, message, cancelable, clickHandler);
        clickHandler.manageDialog(dialog);
        dialog.show();
    }
    
    /**
     * The layout must contain title, message and button_ok views, or the casts and setText calls
     * fail.
     */
    public static Dialog getErrorMessageDialog(
            Context context, String title, String message,
            boolean cancelable, DialogClickListener clickHandlerOk) {
        Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog_error);
        TextView titleView = (TextView)dialog.findViewById(R.id.title);
        titleView.setText(title);
        TextView messageView = (TextView)dialog.findViewById(R.id.message);
        messageView.setText(message);
        dialog.setCancelable(cancelable);
        Button buttonOk = (Button) dialog.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(clickHandlerOk);
        return dialog;
    }

    public static void showYesNoQuestionDialog(
            Context context, String title, String message, 
            DialogClickListener clickHandlerYes, DialogClickListener clickHandlerNo
            ) {
        Dialog dialog = getYesNoQuestionDialog(context, title, message, clickHandlerYes, clickHandlerNo);
        // Both listeners receive the same dialog, so either button can act on it.
        clickHandlerYes.manageDialog(dialog);
        clickHandlerNo.manageDialog(dialog);
        dialog.show();
    }
    
    /**
     * Always cancelable, so back or an outside touch closes it without calling either button
     * listener.
     */
    public static Dialog getYesNoQuestionDialog(
            Context context, String title, String message, 
            DialogClickListener clickHandlerYes, DialogClickListener clickHandlerNo
            ) {
        Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog_yes_no);
        TextView titleView = (TextView)dialog.findViewById(R.id.title);
        titleView.setText(title);
        TextView messageView = (TextView)dialog.findViewById(R.id.message);
        messageView.setText(message);
        dialog.setCancelable(true);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_yes);
        buttonYes.setOnClickListener(clickHandlerYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.button_no);
        buttonNo.setOnClickListener(clickHandlerNo);
        return dialog;
    }
    
    /**
     * Cancelling, for example with back, reports through cancelListener; the caller shows and
     * dismisses the returned dialog.
     */
    public static Dialog getLoadingDialog(Context context, 
            DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog_loading);
        final ImageView spinner = (ImageView)dialog.findViewById(R.id.spinner);
        // Starting the animation is posted to the spinner's message queue rather than run at once,
        // so it runs after the content view is attached; the spinner's drawable must be an
        // AnimationDrawable or the cast fails.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable spinnerAnimation = (AnimationDrawable) spinner.getDrawable();
                spinnerAnimation.start();                
            }
        });
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}

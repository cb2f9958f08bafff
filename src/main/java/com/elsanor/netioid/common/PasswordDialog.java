/*
 * Shows a password prompt for a device and reports the result to a listener given at construction.
 * getPassword builds a new dialog titled with the device name and tags both outcomes with the
 * caller's id. OK reads the field, dismisses and calls onPasswordProvided, while back or an
 * outside touch calls onPasswordCanceled. The dialog field holds the latest dialog, replaced on
 * each call.
 */
package com.elsanor.netioid.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elsanor.netioid.R;

public class PasswordDialog {

	private IPasswordDialogListener callback;
	private Dialog dialog;
    	
	public PasswordDialog(IPasswordDialogListener callback) {
		this.callback = callback;
	}
    
	public void getPassword(final Context context, int dialogStyle, String deviceName, final long nioId) {
		dialog = new Dialog(context, dialogStyle);
        dialog.setContentView(R.layout.password_dialog);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        title.setText(deviceName);
        dialog.setCancelable(true);
        // Resizing the window when the keyboard opens keeps the password field and OK button on
        // screen.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onPasswordCanceled(nioId);
            }
        });
        Button okButton = (Button)dialog.findViewById(R.id.password_dialog_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so it holds whatever the user has typed by
                // then, possibly an empty string.
                EditText passwordEdit = (EditText)dialog.findViewById(R.id.password_dialog_password);
                String cleartext = passwordEdit.getText().toString();
                // dismiss does not fire the cancel listener, so a confirmed password reaches the
                // callback only through onPasswordProvided.
                dialog.dismiss();
                callback.onPasswordProvided(nioId, cleartext);
            }
        });
        dialog.show();
	}
}

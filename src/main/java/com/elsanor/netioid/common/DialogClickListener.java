package com.elsanor.netioid.common;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener of a dialog's buttons. A click dismisses the dialog handed over by manageDialog;
 * subclasses add their action and call super.onClick. Without a managed dialog a click dismisses
 * nothing.
 */
public class DialogClickListener implements View.OnClickListener {
    private Dialog dialog;

    public void manageDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

/*
 * Abstract base for dialog actions that listens for both clicks and dismissal; subclasses supply
 * the click handling, and dismissal does nothing unless overridden.
 */
package com.elsanor.netioid.common;

import android.content.DialogInterface;

public abstract class DialogActionBase
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    public void onDismiss(DialogInterface dialog) {
        // Nothing to reset in here.
    }
}

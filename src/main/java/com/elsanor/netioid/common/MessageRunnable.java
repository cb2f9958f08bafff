package com.elsanor.netioid.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when run. Messenger.display posts it to the registered activity's or service's
 * UI thread.
 */
class MessageRunnable implements Runnable {
    Context context;
    String message;
    int toastLength;
    
    MessageRunnable(Context context, String message, int toastLength) {
        this.context = context;
        this.message = message;
        this.toastLength = toastLength;
    }
    
    public void run() 
    {
        Toast toast = Toast.makeText(context, message, toastLength);
        toast.show();
    }
}

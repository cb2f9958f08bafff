/*
 * Process-wide messaging hub used through static methods. An activity and a service register and
 * unregister themselves; log and toast calls do nothing unless at least one is registered. Log
 * output is filtered by a configurable MessageLevel, and toasts are posted to the registered
 * activity's UI thread or else the service's main looper. Every entry point holds one shared lock,
 * so registration changes and messages are serialized.
 */
package com.elsanor.netioid.common;

import android.app.Activity;
import android.app.Service;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class Messenger {
    public static final String LOG_TAG = "netioid";
    
	/**
	 * The current targets; at most one activity and one service are held, and a new register call
	 * replaces the previous one.
	 */
	private static Activity activity;
    private static Service service;
	private static MessageLevel level = MessageLevel.ERROR;
    /**
     * Guards all static state; display and isInLevel rely on their callers holding it.
     */
    private static Object lock = new Object();
    
	public static void register(Activity activity) {
        synchronized(lock) {
            Messenger.activity = activity;
        }
	}
	
	/**
	 * Only clears the activity if it is the registered one, so a late unregister from an old
	 * activity cannot remove a newer activity that registered in the meantime.
	 */
	public static void unregister(Activity activity) {
        synchronized(lock) {
            if(activity == Messenger.activity) {
                Messenger.activity = null;
            }
        }
	}

    public static void register(Service service) {
        synchronized(lock) {
            Messenger.service = service;
        }
    }
    
    public static void unregister(Service service) {
        synchronized(lock) {
            if(service == Messenger.service) {
                Messenger.service = null;
            }
        }
    }
	
	
	public static void setMessageLevel(MessageLevel level) {
        synchronized(lock) {
            Messenger.level = level;
        }
	}
	
	/**
	 * Logs only when something is registered and the level allows errors; with level NONE nothing
	 * is written.
	 */
	public static void error(String title, String message) {
	    synchronized(lock) {
    		if(activity != null || service != null) {
    			String msg = "Error: " + title + "; " + message;
    			if(isInLevel(MessageLevel.ERROR)) {
    				Log.e(LOG_TAG, msg);
    			}
    		}
	    }
	}
	
	public static void warning(String title, String message) {
        synchronized(lock) {
    		if(activity != null || service != null) {
    			String msg = "Warning: " + title + "; " + message;
    			if(isInLevel(MessageLevel.WARNING)) {
    				Log.w(LOG_TAG, msg);
    			}
    		}
        }
	}
	
	public static void info(String title, String message) {
        synchronized(lock) {
    		if(activity != null || service != null) {
    		    String msg = "Info: " + title + "; " + message;
    			if(isInLevel(MessageLevel.INFO)) {
    				Log.i(LOG_TAG, msg);
    			}
    		}
        }
	}

    /**
     * Toasts are skipped entirely when neither an activity nor a service is registered.
     */
    public static void shortMessage(String message) {
        synchronized(lock) {
            if(activity != null || service != null) {
                int toastLength = Toast.LENGTH_SHORT;
                display(message, toastLength);
            }
        }
    }

    public static void longMessage(String message) {
        synchronized(lock) {
            if(activity != null || service != null) {
                int toastLength = Toast.LENGTH_LONG;
                display(message, toastLength);
            }
        }
    }
	
	private static void display(String message, int toastLength) {
        // The activity wins when both are registered; the service toast is made on its main
        // thread, as a toast needs a thread with a message loop.
        if(activity != null) {
            // Toasts for an activity are shown on its UI thread.
            MessageRunnable runnable = new MessageRunnable(activity, message, toastLength);
            activity.runOnUiThread(runnable);
        } else if(service != null) {
            new Handler(service.getMainLooper()).post(new MessageRunnable(service, message, toastLength));
        }
	}
	
	/**
	 * Levels are ordered by ordinal, NONE 0 through INFO 3; with level WARNING (2), ERROR (1)
	 * passes and INFO (3) is dropped.
	 */
	private static boolean isInLevel(MessageLevel messageLevel) {
		return messageLevel.ordinal() <= level.ordinal();
	}

	public enum MessageLevel {
		NONE("none"),
		ERROR("error"), 
		WARNING("warning"), 
		INFO("info");
		
	    private final String text;

	    private MessageLevel(String text) {
	        this.text = text;
	    }
	    
	    /**
	     * Matching is exact and case-sensitive; an unknown string such as "debug" yields NONE, and
	     * a null text throws.
	     */
	    public static MessageLevel getMessageLevel(String text) {
	        return 
	                text.equals(NONE.getText()) ? NONE : 
	                text.equals(INFO.getText())  ? INFO : 
	                    text.equals(WARNING.getText()) ? WARNING : 
	                        text.equals(ERROR.getText()) ? ERROR :
	                            NONE;
	    }

	    public String getText() {
	        return this.text;
	    }

	}

}

/*
 * Serves home-screen outlet widgets from the background. onStartCommand reads a serialized
 * WidgetAction from the intent and binds a session data manager to the widget's stored device. It
 * then fetches outlet states, toggles one outlet, deletes the widget, or tears the session down.
 * Results arrive later through the ISessionDataCallbacks methods, which redraw widgets through
 * WidgetManager and update one ongoing status bar notification. Session state sits in static
 * fields, so only one widget is active at a time, and a WidgetDelayedScheduler stops the service
 * after idle time and ends the lock glow.
 */
package com.elsanor.netioid.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.MyCertificate;
import com.elsanor.netioid.crypto.CryptoManager;
import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.NetioDataItem;
import com.elsanor.netioid.netio.data.OutletConfig;
import com.elsanor.netioid.netio.session.ISessionDataCallbacks;
import com.elsanor.netioid.netio.session.SessionDataManager;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.netio230.session.HttpSessionDataManager;
import com.elsanor.netioid.netio4.session.XmlSessionDataManager;
import com.elsanor.netioid.netiolist.NetioList;
import com.elsanor.netioid.netiolist.SessionManager;
import com.elsanor.netioid.widget.WidgetGui.ELockState;
import com.elsanor.netioid.widget.action.WidgetAction;
import com.elsanor.netioid.widget.action.WidgetActionDisconnect;
import com.elsanor.netioid.widget.action.WidgetActionSetPortState;
import com.elsanor.netioid.widget.data.WidgetConfig;

public class WidgetService extends Service implements ISessionDataCallbacks, IWidgetDelayedSchedulerCallbacks {

    /**
     * Each state carries the number written to the notification's iconLevel, which selects how the
     * status bar icon is drawn.
     */
    enum ENotifState {PROGRESS(0), OK(1), OK_SSL(2), ERROR(3);

        private final int level;

        ENotifState(int level) {
            this.level = level;
        }

        int getLevel() {
            return level;
        }
    }

    /**
     * Keeps one Notification posted under a fixed id, so each update replaces the previous one
     * instead of adding another; both methods are synchronized on this manager so the shared
     * notification object is changed by one caller at a time.
     */
    class StatusBarManager {
        private static final int NOTIFICATION_ID = 1;

        private final NotificationManager notificationManager;
        private Notification notification;

        StatusBarManager() {
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notification = null;
        }

        synchronized void showNotification(ENotifState notifState, String title, String message) {
            Messenger.info(TAG, "Status bar notification update. State: " + notifState);
            // Created lazily and reused until cancelNotification drops it, so the next show after
            // a cancel builds a fresh object.
            if (notification == null) {
                notification = new Notification(R.drawable.status_bar_icon, null, 0);
            }
            // A plain OK is promoted to OK_SSL when the active device uses SSL; this reads the
            // static actDataItem, so a device must already be loaded.
            ENotifState state = (actDataItem.useSsl && (notifState == ENotifState.OK)) ? ENotifState.OK_SSL : notifState;
            notification.iconLevel = state.getLevel();
            // Tapping the notification sends a DISCONNECT action back to this service, which ends
            // the session and stops the service.
            Intent notificationIntent = new Intent(WidgetService.this, WidgetService.class);
            WidgetActionDisconnect action = new WidgetActionDisconnect();
            notificationIntent.putExtra("WIDGET_ACTION", action);
            PendingIntent contentIntent = PendingIntent.getService(WidgetService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(WidgetService.this.getApplicationContext(), title, message, contentIntent);
            // These flags stop the user from swiping the notification away; it is removed only
            // through cancelNotification.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

        synchronized void cancelNotification() {
            Messenger.info(TAG, "Status bar notification canceled.");
            notificationManager.cancel(NOTIFICATION_ID);
            notification = null;
        }
    }

    private static final String TAG = "WidgetService";

    /**
     * Delay passed to scheduleLock before a glowing lock returns to plain VISIBLE in
     * onDelayedLock.
     */
    private static final long LOCK_GLOW_TIMEOUT = 600;
    /**
     * Delay passed to scheduleFinish; when it runs out, onDelayedFinish stops the service.
     */
    private static final long SERVICE_TIMEOUT = 12000;

    private NetioDbAdapter mDbHelper;
    private WidgetManager widgetManager;
    private StatusBarManager statusBarManager;
    private WidgetDelayedScheduler scheduler;

    /**
     * Set in onDestroy; the response callbacks check it so replies arriving after teardown do not
     * touch widgets or the database.
     */
    private volatile boolean finished;

    /**
     * These static fields describe the single active session and outlive any one service instance;
     * onCreate resets only actWidgetId and actContextPackage.
     */
    private static SessionManager sessionManager;
    private static SessionDataManager sessionDataManager;
    private static ENetioType actNetioType = null;
    private static int actWidgetId = 0;
    private static NetioDataItem actDataItem = null;
    private static ContextPackageWidgetId actContextPackage = null;

    /**
     * Example: widget 7 is active and PORT_SET arrives for widget 9; the session for 7 is torn
     * down (lock shown, spinner off), widget 9's device is loaded from the database, and a new
     * scheduler is bound to its context package. If widget 9 has no database row, the method
     * returns without acting.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Messenger.info(TAG, "onStartCommand");
        // Intents without a WIDGET_ACTION extra are ignored and only return START_NOT_STICKY.
        if ((intent.getExtras() != null) && intent.getExtras().containsKey("WIDGET_ACTION")) {
            WidgetAction widgetAction = (WidgetAction)intent.getExtras().getSerializable("WIDGET_ACTION");
            // RESTORE only redraws the widget and does not open or change a session.
            if (widgetAction.getAction() == WidgetAction.EAction.RESTORE) {
                widgetManager.updateGui(widgetAction.widgetId);
            } else {
                if (widgetAction.getAction() == WidgetAction.EAction.DISCONNECT) {
                    // Tears down whichever widget is active, then stops the service at once.
                    destroySessionDataManager(actWidgetId);
                    onDelayedFinish();
                } else {
                    // A session is rebuilt when the action targets another widget or no session
                    // exists; otherwise the current one is reused.
                    if ((widgetAction.widgetId != actWidgetId) || (null == sessionDataManager)) {
                        destroySessionDataManager(actWidgetId);
                        if (!initializeSessionDataManager(widgetAction.widgetId)) {
                            return(START_NOT_STICKY);
                        }
                        // Pending timers refer to the old context package, so they are cleared
                        // before a scheduler bound to the new widget replaces them.
                        if (scheduler != null) {
                            scheduler.unscheduleAll();
                        }
                        scheduler = new WidgetDelayedScheduler(this, actContextPackage);
                    }
                    // An active widget id of 0 means no widget is bound, so the action is reported
                    // as an error instead of being run.
                    if (actWidgetId == 0) {
                        reportError(getResources().getString(R.string.netio_internal_error_title), getResources().getString(R.string.netio_widget_invalid_widget_id_message));
                    } else {
                        // Each handled action schedules the finish SERVICE_TIMEOUT from now,
                        // keeping the service alive while the user interacts.
                        scheduler.scheduleFinish(SERVICE_TIMEOUT);
                        switch (widgetAction.getAction()) {
                            case OUTLETS_GET:
                                // The progress notification is shown only while outlets are not
                                // yet loaded, i.e. on the first connect.
                                if (!sessionDataManager.isOutletsReady()) {
                                    statusBarManager.showNotification(ENotifState.PROGRESS,
                                            getResources().getString(R.string.netio_widget_connecting_title),
                                            String.format(getResources().getString(R.string.netio_widget_connecting_message), actDataItem.title));
                                }
                                // The context package travels with the request so onOutletsGet can
                                // match the reply to this widget.
                                sessionDataManager.getOutlets(true, actContextPackage);
                                // While loading, any pending lock restore is cancelled, the lock
                                // is hidden and the spinner shown, so the lock cannot reappear
                                // mid-load.
                                scheduler.unscheduleLock();
                                widgetManager.updateLock(actWidgetId, ELockState.INVISIBLE);
                                widgetManager.updateSpinner(actWidgetId, true);
                                widgetManager.updateGui(actWidgetId);
                                break;
                            case PORT_SET:
                                // Outlets are not loaded yet, so no toggle is possible; unless a
                                // request is already running, the lock glows and the scheduler
                                // returns it to VISIBLE after LOCK_GLOW_TIMEOUT.
                                if (!sessionDataManager.isOutletsReady()) {
                                    if (!sessionDataManager.isCommunicationActive()) {
                                        statusBarManager.cancelNotification();
                                        widgetManager.updateLock(actWidgetId, ELockState.VISIBLE_GLOW);
                                        widgetManager.updateGui(actWidgetId);
                                        scheduler.scheduleLock(LOCK_GLOW_TIMEOUT);
                                    }
                                } else {
                                    WidgetActionSetPortState action = (WidgetActionSetPortState) widgetAction;
                                    // Reads the cached outlet configuration and indexes it by the
                                    // action's portId.
                                    OutletConfig outletConfig = sessionDataManager.getOutlets(false, null).outletsConfig.outlets[action.portId];
                                    // A NETIO4 outlet with its timer enabled is rejected locally
                                    // with the timer error, and no request is sent.
                                    if ((actNetioType == ENetioType.NETIO4) && (outletConfig.timerEnabled)) {
                                        reportError(getResources().getString(R.string.netio_widget_timer_on_error_title),
                                                String.format(getResources().getString(R.string.netio_widget_timer_on_error_message), outletConfig.outletName));
                                    } else {
                                        EOutletState state = outletConfig.outletState.reversePortState();
                                        // Only a reversed state of ON or OFF is sent; any other
                                        // value is dropped without feedback.
                                        if ((state == EOutletState.ON) || (state == EOutletState.OFF)) {
                                            sessionDataManager.runOutletSet(action.portId, state, actContextPackage);
                                        }
                                    }
                                }
                                break;
                            case DELETE:
                                Messenger.info(TAG, "onStartCommand - deleting entry for widget " + actWidgetId);
                                // Removes the widget's GUI state and its database row, then stops
                                // the service, whose onDestroy ends the session.
                                widgetManager.delete(actWidgetId);
                                mDbHelper.deleteNetioWidgetEntry(actWidgetId);
                                this.stopSelf();
                                break;
                        }
                    }
                }
            }
        }
        // Not sticky: the system does not restart the service with a null intent after killing it.
        return(START_NOT_STICKY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Messenger.info(TAG, "onCreate");
        // Registers this service with Messenger and sets the INFO level used by the log calls in
        // this class.
        Messenger.register(this);
        Messenger.setMessageLevel(Messenger.MessageLevel.INFO);

        finished = false;

        // The database is opened before WidgetManager, which receives the adapter and reads widget
        // entries through it.
        mDbHelper = new NetioDbAdapter(this);
        mDbHelper.open();
        widgetManager = new WidgetManager(getApplicationContext(), mDbHelper);
        statusBarManager = new StatusBarManager();
        // A new instance starts with no active widget, so its first session action always builds a
        // session.
        actWidgetId = 0;
        actContextPackage = null;

        // The device id from TelephonyManager feeds the key setup, and the resulting crypto
        // manager decrypts the stored credentials in initializeSessionDataManager.
        TelephonyManager mTelephonyMgr = (TelephonyManager)getBaseContext().getSystemService(TELEPHONY_SERVICE);
        String imei = mTelephonyMgr.getDeviceId();

        sessionManager = new SessionManager();
        sessionManager.setCryptoManager(new CryptoManager(NetioList.getMasterKeyHash("", imei)));
        sessionManager.getCryptoManager().initIpcKey(NetioList.getIPCKey("", imei));
    }

    /**
     * Order matters: the session is torn down while widgetManager and the database are still
     * usable, because destroySessionDataManager updates the widget. finished is set before
     * widgetManager.finish so late callbacks skip their work.
     */
    @Override
    public synchronized void onDestroy() {
        Messenger.info(TAG, "onDestroy");
        destroySessionDataManager(actWidgetId);
        if (scheduler != null) {
            scheduler.unscheduleAll();
        }
        scheduler = null;
        statusBarManager.cancelNotification();
        if (sessionDataManager != null) {
            sessionDataManager.logout();
        }
        finished = true;
        widgetManager.finish();
        if(mDbHelper != null){
            mDbHelper.close();
        }
        Messenger.unregister(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onLoggedIn(ResponseResult responseResult) {
    }

    @Override
    public void onLoggedOut(ResponseResult responseResult) {
    }

    /**
     * For a successful fetch, the connected notification is shown and the finish delay renewed
     * only while a scheduler exists. The lock is hidden only when the reply belongs to the active
     * widget; a reply for any other widget leaves the lock VISIBLE.
     */
    @Override
    public void onOutletsGet(OutletsGet outletsGet) {
        if (!finished) {
            Messenger.info(TAG, "onOutletsGet");
            int widgetId = getWidgetId(outletsGet);
            // 0 means the reply carried no widget context, so it cannot be matched to a widget.
            if (widgetId == 0) {
                reportError(getResources().getString(R.string.netio_internal_error_title), getResources().getString(R.string.netio_widget_invalid_widget_id_message));
            } else {
                widgetManager.updateSpinner(actWidgetId, false);
                if (scheduler != null) {
                    scheduler.unscheduleLock();
                }
                if (outletsGet.isError()) {
                    // An error is reported to the user only for the active widget, but every
                    // failing widget gets its lock shown again.
                    if (widgetId == actWidgetId) {
                        switch (outletsGet.state) {
                            case UNAUTHORIZED:
                                reportError(getResources().getString(R.string.netio_unauthorized_title),
                                        getResources().getString(R.string.netio_unauthorized_message));
                                break;
                            case UNREACHABLE:
                                // Unreachable errors use different texts for NETIO230 and other
                                // device types.
                                if (actNetioType == ENetioType.NETIO230) {
                                    reportError(getResources().getString(R.string.netio230_unreachable_title),
                                            getResources().getString(R.string.netio230_unreachable_message));
                                } else {
                                    reportError(getResources().getString(R.string.netio4_unreachable_title),
                                            getResources().getString(R.string.netio4_unreachable_message));
                                }
                                break;
                            case INCOMPATIBLE:
                                reportError(getResources().getString(R.string.netio_incompatible_title),
                                        getResources().getString(R.string.netio_incompatible_message));
                                break;
                            default:
                                reportError(getResources().getString(R.string.netio_outlets_get_error_title),
                                        String.format(getResources().getString(R.string.netio_outlets_get_error_message), outletsGet.stateMessage));
                                break;
                        }
                    }
                    widgetManager.updateLock(widgetId, ELockState.VISIBLE);
                    widgetManager.updateGui(widgetId);
                } else {
                    if (scheduler != null) {
                        scheduler.scheduleFinish(SERVICE_TIMEOUT);
                        statusBarManager.showNotification(ENotifState.OK,
                                String.format(getResources().getString(R.string.netio_widget_connected_title), actDataItem.title),
                                getResources().getString(R.string.netio_widget_connected_message));
                    }
                    widgetManager.updateOutletsConfig(widgetId, outletsGet.outletsConfig);
                    ELockState state = ((widgetId == actWidgetId) && (scheduler != null)) ? ELockState.INVISIBLE : ELockState.VISIBLE;
                    widgetManager.updateLock(widgetId, state);
                    widgetManager.updateGui(widgetId);
                }
            }
        }
    }

    @Override
    public void onOutletsSetAll(OutletsSetAll outletsSetAll) {
    }

    @Override
    public void onOutletSet(OutletSet portSet) {
        // Results that arrive after onDestroy are ignored.
        if (!finished) {
            Messenger.info(TAG, "onPortSet");
            int widgetId = getWidgetId(portSet);
            if (widgetId == 0) {
                reportError(getResources().getString(R.string.netio_widget_failed_switch_outlet_title),
                        getResources().getString(R.string.netio_widget_invalid_widget_id_message));
            } else {
                if (scheduler != null) {
                    scheduler.scheduleFinish(SERVICE_TIMEOUT);
                }
                if (portSet.isError()) {
                    // "Unknown" is used when the widget has no stored configuration to name the
                    // outlet.
                    String outletName = "Unknown";
                    WidgetConfig widgetConfig = widgetManager.getWidgetConfig(widgetId);
                    if (widgetConfig != null) {
                        outletName = widgetConfig.outletsConfig.getOutletConfig(portSet.outletId).outletName;
                    }
                    switch (portSet.state) {
                        // INVALID_OPERATION is reported with the timer-enabled text used for the
                        // local NETIO4 check in onStartCommand.
                        case INVALID_OPERATION:
                            reportError(getResources().getString(R.string.netio_widget_timer_on_error_title),
                                    String.format(getResources().getString(R.string.netio_widget_timer_on_error_message), outletName));
                            break;
                        default:
                            reportError(getResources().getString(R.string.netio_outlet_set_error_title),
                                    String.format(getResources().getString(R.string.netio_outlet_set_error_message), outletName, portSet.stateMessage));
                    }
                } else {
                    statusBarManager.showNotification(ENotifState.OK,
                            String.format(getResources().getString(R.string.netio_widget_connected_title), actDataItem.title),
                            getResources().getString(R.string.netio_widget_outlet_switched_message));
                    // Only for NETIO230 is the widget patched directly from the set response;
                    // other types are not redrawn here.
                    if (actNetioType == ENetioType.NETIO230) {
                        widgetManager.updateOutletState(widgetId, portSet.outletId, portSet.outletState);
                        widgetManager.updateGui(widgetId);
                    }
                }
            }
        }
    }

    @Override
    public void onTimerSet(TimerSet timerSet) {
    }

    @Override
    public void onWatchdogSet(WatchdogSet watchdogSet) {
    }

    @Override
    public void onPushReceived(ResponseResult responseResult) {
        // Listening is requested again after each push, so pushes continue only while
        // sessionDataManager stays non-null.
        sessionDataManager.listenPush();
    }

    @Override
    public void onCommunicationState(boolean active) {
    }

    @Override
    public void onDelayedFinish() {
        // Stopping leads to onDestroy, which logs out and removes the notification.
        stopSelf();
    }

    @Override
    public synchronized void onDelayedLock(ContextPackage context) {
        // The cast depends on the scheduler being built with actContextPackage, which is always a
        // ContextPackageWidgetId.
        ContextPackageWidgetId contextPackageWidgetId =  (ContextPackageWidgetId)context;
        int widgetId = contextPackageWidgetId.getWidgetId();
        if (widgetId != 0) {
            // Ends the glow started for PORT_SET by setting the active widget's lock back to plain
            // VISIBLE.
            widgetManager.updateLock(actWidgetId, ELockState.VISIBLE);
            widgetManager.updateGui(actWidgetId);
        }
    }

    /**
     * Loads the widget's device row, decrypts username and password through the session manager's
     * crypto module, and treats any non-zero use_ssl as true. It then makes this widget the active
     * one and picks the HTTP manager for NETIO230 or the XML manager for NETIO4. Returns false
     * only when the widget has no row, leaving the active fields unchanged.
     */
    private boolean initializeSessionDataManager(int widgetId) {
        boolean result = false;
        Cursor c = mDbHelper.fetchNetioWidgetEntry(widgetId);
        if(c.getCount() == 0){
            c.close();
        }else{
            ENetioType netioType = ENetioType.getNetioType(c.getInt(c.getColumnIndex("netio_type")));
            actDataItem = new NetioDataItem(
                    c.getString(c.getColumnIndexOrThrow("title")),
                    c.getString(c.getColumnIndexOrThrow("ip")),
                    c.getInt(c.getColumnIndexOrThrow("port")),
                    sessionManager.getCryptoModule().decrypt(c.getString(c.getColumnIndexOrThrow("username"))),
                    sessionManager.getCryptoModule().decrypt(c.getString(c.getColumnIndexOrThrow("password"))),
                    netioType,
                    c.getInt(c.getColumnIndexOrThrow("use_ssl")) != 0 ? true : false,
                    MyCertificate.generate(c.getBlob(c.getColumnIndexOrThrow("certificate")))
            );
            c.close();
            actWidgetId = widgetId;
            actContextPackage = new ContextPackageWidgetId(widgetId);
            actNetioType = netioType;
            switch (actNetioType) {
                case NETIO230:
                    sessionDataManager = new HttpSessionDataManager(actDataItem);
                    break;
                case NETIO4:
                    sessionDataManager = new XmlSessionDataManager(actDataItem);
                    break;
            }
            // Callbacks and the push context package are set before any request, so every reply
            // reaches this service tagged with the widget id.
            sessionDataManager.registerCallbacks(this);
            sessionDataManager.setPushContextPackage(actContextPackage);
            widgetManager.updateTitle(widgetId, actDataItem.title);
            result = true;
        }
        return result;
    }

    /**
     * The argument only decides whether the GUI is reset; the reset itself always targets
     * actWidgetId. Callbacks are detached before logout is requested, and the field is cleared in
     * every case.
     */
    private void destroySessionDataManager(int widgetId) {
        if (widgetId != 0) {
            widgetManager.updateLock(actWidgetId, ELockState.VISIBLE);
            widgetManager.updateSpinner(actWidgetId, false);
            widgetManager.updateGui(actWidgetId);
        }
        if (sessionDataManager != null) {
            sessionDataManager.unregisterCallbacks(this);
            sessionDataManager.logout();
        }
        sessionDataManager = null;
    }

    private int getWidgetId(ResponseResult responseResult) {
        // Returns 0 when the reply has no context package or one of another type; 0 is the "no
        // widget" value checked by every caller.
        return ((responseResult.contextPackage != null) && (responseResult.contextPackage instanceof ContextPackageWidgetId)) ? ((ContextPackageWidgetId)responseResult.contextPackage).getWidgetId() : 0;
    }

    /**
     * Shows each error three ways: in the log, as the ERROR state of the ongoing notification, and
     * as a long toast.
     */
    private void reportError(String title, String message) {
        Messenger.info(TAG, title + ":" + message);
        statusBarManager.showNotification(ENotifState.ERROR, title, message);
        Toast.makeText(this, title  + "; " + message, Toast.LENGTH_LONG).show();
    }

}

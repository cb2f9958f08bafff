/*
 * Android activity that shows the outlets of the current device session and sends switch, timer,
 * watchdog and all-off requests through the shared session data manager held by NetioList. Results
 * come back through the ISessionDataCallbacks methods, which update the NetioGui panel or show
 * error dialogs. Callbacks and push listening are only active between onResume and onPause/onStop.
 * Connection failures are tracked in a static holder that outlives the activity instance; it
 * decides between a silent retry, an error dialog, and handing the failure back to the calling
 * activity as a result. While the PortDetail child activity runs, outlet list results are ignored
 * and re-read from the cache when it returns.
 */
package com.elsanor.netioid.netio4;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.DialogClickListener;
import com.elsanor.netioid.common.DialogFactory;
import com.elsanor.netioid.common.LogoBarHandler;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.netio.ConnectionFailureHolder;
import com.elsanor.netioid.netio.INetioActionListener;
import com.elsanor.netioid.netio.INetioOutletDetailListener;
import com.elsanor.netioid.netio.NetioGui;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletConfig;
import com.elsanor.netioid.netio.session.ISessionDataCallbacks;
import com.elsanor.netioid.netio.session.SessionDataManager;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.netio4.contextPackage.ContextPackageOutletSet;
import com.elsanor.netioid.netio4.session.XmlSessionDataManager;
import com.elsanor.netioid.netiolist.ContextPackageMessage;
import com.elsanor.netioid.netiolist.ContextPackageResult;
import com.elsanor.netioid.netiolist.NetioList;
import com.elsanor.netioid.portdetail.PortDetail;

public class Netio4 extends Activity implements
        INetioActionListener,
        INetioOutletDetailListener,
        ISessionDataCallbacks {

    /**
     * Request code for PortDetail; onActivityResult uses it to recognise that activity's return.
     */
    private static final int ACTIVITY_PORT_DETAILS = 0;

    private LogoBarHandler logoBarHandler;
    private NetioGui netioGui;
    private LoadingDialogManager loadingDialogManager;

    /**
     * Set when PortDetail is started and cleared in onActivityResult. While true, onOutletsGet
     * drops its results.
     */
    private volatile boolean portDetailRunning = false;
    /**
     * Static, so a pending failure survives recreation of the activity. Null means no failure is
     * pending; it is cleared on a successful outlets read and in callFinish.
     */
    private static ConnectionFailureHolder connectionFailure;

    /**
     * Called when the activity is first created
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Messenger.register(this);
        Messenger.info("Netio4", "onCreate");
        // Restores the session state first, because the title and SSL flag read just below come
        // from NetioList's session manager.
        NetioList.restoreState(savedInstanceState);

        setContentView(R.layout.netio);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        logoBarHandler = new LogoBarHandler(this);
        logoBarHandler.setTitle(NetioList.getSessionManager().getActualNetioDataItem().title);
        logoBarHandler.setSslLogoVisibility(NetioList.getSessionManager().getActualNetioDataItem().useSsl);

        loadingDialogManager = new LoadingDialogManager();

        ViewGroup viewGroup = (ViewGroup) this.findViewById(R.id.netio);
        // If the GUI cannot be built, an error dialog is shown whose OK finishes the activity.
        // netioGui stays null, which onResume checks for.
        try {
            netioGui = new NetioGui(viewGroup, this, this);
        } catch (Exception e) {
            Dialog msgDialog =
                    DialogFactory.getErrorMessageDialog(
                            this, getResources().getString(R.string.netio_internal_error_title),
                            getResources().getString(R.string.netio_internal_error_message),
                            false, new FatalErrorClickOk());
            msgDialog.show();
            return;
        }

        // A failure from before recreation whose retries are used up is reported again; (null,
        // null) makes handleConnectionFailure reuse the stored title and message.
        if ((connectionFailure != null) && !connectionFailure.isRetry()) {
            handleConnectionFailure(null, null);
        } else {
            Messenger.info("Netio4", "created");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Messenger.register(this);
        Messenger.info("Netio4", "onResume");
        // netioGui is null when onCreate failed to build it; its error dialog ends the activity.
        if (netioGui == null) {
            return;
        }
        // Registered on every resume and unregistered in onPause, so session results reach this
        // activity only while it is in the foreground.
        NetioList.getSessionDataManager().registerCallbacks(this);

        // With outlets already cached, the GUI is filled at once. Otherwise getOutlets is called
        // without using its return value, and the outlets are handled when they arrive in
        // onOutletsGet.
        if (NetioList.getSessionDataManager().isOutletsReady()) {
            netioGui.setOutlets(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig);
            netioGui.setNetioPortsVisibility(true);
        } else {
            NetioList.getSessionDataManager().getOutlets(false, null);
        }

        // onPause dismisses the loading dialog, so it is shown again here if a request is still
        // running.
        if (NetioList.getSessionDataManager().isCommunicationActive()) {
            loadingDialogManager.setDisplayed(true);
        }
        if ((connectionFailure != null) && !connectionFailure.isRetry()) {
            handleConnectionFailure(null, null);
        }
        // Push listening starts on every resume, stops in onStop, and is re-armed after each push
        // in onPushReceived.
        NetioList.getSessionDataManager().listenPush();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Messenger.info("Netio4", "onPause");
        NetioList.getSessionDataManager().unregisterCallbacks(this);
        loadingDialogManager.setDisplayed(false);
        Messenger.unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        NetioList.getSessionDataManager().cancelPush();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NetioList.saveState(outState);
    }

    /**
     * Clears the static failure so the next Netio4 instance starts without a pending error, then
     * logs out and closes the activity.
     */
    private void callFinish() {
        Messenger.info("Netio4", "callFinish");
        connectionFailure = null;
        NetioList.getSessionDataManager().logout();
        finish();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.netio_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resul;
        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                resul = true;
                break;
            default:
                resul = super.onOptionsItemSelected(item);
        }
        return resul;
    }

    @Override
    public void onCommunicationState(boolean active) {
        Messenger.info("Netio4", "onCommunicationState: " + active);
        // The loading dialog follows the manager's communication state: shown while a request is
        // active, dismissed when it ends.
        loadingDialogManager.setDisplayed(active);
    }

    @Override
    public void onOutletsGet(OutletsGet outletsGet) {
        // Results that arrive while PortDetail is open are dropped; onActivityResult reloads the
        // GUI from the cache instead.
        if (!portDetailRunning) {
            if (outletsGet.isError()) {
                boolean retry;
                // Each error state gets its own title and message. INVALID_OPERATION uses the
                // moved-to-HTTPS texts, and any other state inserts the response's stateMessage
                // into a generic message.
                switch (outletsGet.state) {
                    case UNAUTHORIZED:
                        retry = handleConnectionFailure(
                                getResources().getString(R.string.netio_unauthorized_title),
                                getResources().getString(R.string.netio_unauthorized_message));
                        break;
                    case UNREACHABLE:
                        retry = handleConnectionFailure(
                                getResources().getString(R.string.netio4_unreachable_title),
                                getResources().getString(R.string.netio4_unreachable_message));
                        break;
                    case INCOMPATIBLE:
                        retry = handleConnectionFailure(
                                getResources().getString(R.string.netio_incompatible_title),
                                getResources().getString(R.string.netio_incompatible_message));
                        break;
                    case INVALID_OPERATION:
                        retry = handleConnectionFailure(
                                getResources().getString(R.string.netio_moved_to_https_title),
                                getResources().getString(R.string.netio_moved_to_https_message));
                        break;
                    default:
                        retry = handleConnectionFailure(
                                getResources().getString(R.string.netio_outlets_get_error_title),
                                String.format(getResources().getString(R.string.netio_outlets_get_error_message), outletsGet.stateMessage));
                        break;
                }
                // handleConnectionFailure returns true only from the branch that creates or keeps
                // the holder, so connectionFailure is non-null here. A forced new request is sent
                // and the failure count goes up, which isRetry presumably uses to decide when to
                // stop retrying.
                if (retry) {
                    NetioList.getSessionDataManager().getOutlets(true, null);
                    connectionFailure.incFailures();
                }
            } else {
                // A successful read ends any failure sequence, so the next error starts with a
                // fresh holder.
                connectionFailure = null;
                netioGui.setOutlets(outletsGet.outletsConfig);
                netioGui.setNetioPortsVisibility(true);
            }
        }
    }

    @Override
    public void onOutletSet(OutletSet outletSet) {
        // outletId indexes the cached outlets array, which supplies the outlet name for the error
        // message.
        if (outletSet.isError()) {
            DialogFactory.showErrorMessageDialog(
                    this,
                    getResources().getString(R.string.netio_outlet_set_error_title),
                    String.format(
                            getResources().getString(R.string.netio_outlet_set_error_message),
                            NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[outletSet.outletId].outletName,
                            outletSet.stateMessage),
                    true);
            netioGui.updatePortError(outletSet.outletId);
        } else {
            netioGui.updatePort(outletSet.outletId, outletSet.outletState);
        }
    }

    @Override
    public void onTimerSet(final TimerSet timerSet) {
        if (timerSet.isError()) {
            // The message depends on whether the failed request was enabling or disabling the
            // timer.
            if (timerSet.enabled) {
                DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.timer_error_title),
                        String.format(getResources().getString(R.string.timer_enable_error_message),
                                NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[timerSet.outletId].outletName,
                                timerSet.stateMessage),
                        true);
            } else {
                DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.timer_error_title),
                        String.format(getResources().getString(R.string.timer_disable_error_message),
                                NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[timerSet.outletId].outletName,
                                timerSet.stateMessage),
                        true);
            }
        } else {
            // On success the timer flag is written into the cached outlet config in place, and
            // that port is redrawn from it.
            NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[timerSet.outletId].timerEnabled = timerSet.enabled;
            netioGui.updatePortConfig(timerSet.outletId, NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[timerSet.outletId]);

            // A ContextPackageOutletSet is attached when the timer was turned off only to allow a
            // manual switch (see DisableTimerYesListener). Once the timer is off, the pending
            // switch to the stored state is sent.
            if ((timerSet.contextPackage != null) && (timerSet.contextPackage instanceof ContextPackageOutletSet)) {
                ContextPackageOutletSet contextPackageOutletSet = (ContextPackageOutletSet) timerSet.contextPackage;
                NetioList.getSessionDataManager().runOutletSet(contextPackageOutletSet.getOutletId(), contextPackageOutletSet.getOutletState(), null);
            }
        }
    }

    @Override
    public void onWatchdogSet(final WatchdogSet watchdogSet) {
        if (watchdogSet.isError()) {
            if (watchdogSet.enabled) {
                DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.watchdog_error_title),
                        String.format(getResources().getString(R.string.watchdog_enable_error_message),
                                NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[watchdogSet.outletId].outletName,
                                watchdogSet.stateMessage),
                        true);
            } else {
                DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.watchdog_error_title),
                        String.format(getResources().getString(R.string.watchdog_disable_error_message),
                                NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[watchdogSet.outletId].outletName,
                                watchdogSet.stateMessage),
                        true);
            }
        } else {
            // Same pattern as the timer: the cached watchdog flag is updated and the port is
            // redrawn.
            NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[watchdogSet.outletId].watchdogEnabled = watchdogSet.enabled;
            netioGui.updatePortConfig(watchdogSet.outletId, NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[watchdogSet.outletId]);
        }
    }

    @Override
    public void onOutletsSetAll(OutletsSetAll outletsSetAll) {
        if (outletsSetAll.isError()) {
            DialogFactory.showErrorMessageDialog(this, getResources().getString(R.string.netio_set_all_off_error_title),
                    String.format(getResources().getString(R.string.netio_set_all_off_error_message), outletsSetAll.stateMessage),
                    true);

            // An all-outlets request that fails marks every one of the NetioConf.PORTS ports with
            // an error.
            for (int i = 0; i < NetioConf.PORTS; i++) {
                netioGui.updatePortError(i);
            }
        } else {
            // On success, each cached outlet takes the requested state and has its timer flag
            // cleared. The config and the state are both pushed to the GUI for every port.
            for (int i = 0; i < NetioConf.PORTS; i++) {
                OutletConfig outletConfig = NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[i];
                outletConfig.outletState = outletsSetAll.outletState;
                outletConfig.timerEnabled = false;
                netioGui.updatePortConfig(i, outletConfig);
                netioGui.updatePort(i, outletsSetAll.outletState);
            }
        }
    }

    @Override
    public void onLoggedIn(ResponseResult responseResult) {
    }

    @Override
    public void onLoggedOut(ResponseResult responseResult) {
    }

    @Override
    public void onPushReceived(ResponseResult responseResult) {
        // Re-arms push listening after each received push so later pushes keep arriving.
        NetioList.getSessionDataManager().listenPush();
    }

    @Override
    public void onBackPressed() {
        // Logs out and finishes before the default back handling runs.
        logoutAndFinish();
        super.onBackPressed();
    }

    private void logoutAndFinish() {
        NetioList.getSessionDataManager().logout();
        callFinish();
    }

    /**
     * Decides between retrying and giving up. If ports have already been shown, the failure is
     * kept in the static holder and retried while isRetry() allows; after that its dialog is
     * shown. If ports were never shown, the session is logged out and the title and message go
     * back to the caller as a ContextPackageMessage result before finishing. Null title or message
     * keep the stored values, so a call with (null, null) re-shows the last failure or hands it
     * back to the caller. Returns true
     * only when the caller should request outlets again.
     */
    private synchronized boolean handleConnectionFailure(String title, String message) {
        boolean retry = true;
        Messenger.info("Netio4", "handleConnectionFailure, " + title + ": " + message);
        // Visible ports mean outlets were loaded at least once in this session. Failures are then
        // kept here and retried instead of leaving the activity.
        if (netioGui.getNetioPortsVisibility()) {
            if (connectionFailure == null) {
                connectionFailure = new ConnectionFailureHolder();
            }
            if (title != null) {
                connectionFailure.title = title;
            }
            if (message != null) {
                connectionFailure.message = message;
            }

            // While the holder still allows retries, the failure is only logged as a warning and
            // true is returned. Once it no longer does, the stored title and message are shown in
            // a dialog.
            if (connectionFailure.isRetry()) {
                Messenger.warning(title, message);
            } else {
                DialogFactory.showErrorMessageDialog(this,
                        connectionFailure.title,
                        connectionFailure.message,
                        true);
                retry = false;
            }
        } else {
            // Example: the first outlets read answers UNAUTHORIZED before any port is shown. The
            // session is logged out, the unauthorized texts are set as the activity result, the
            // activity finishes, and false is returned.
            NetioList.getSessionDataManager().logout();
            // A call with (null, null) hands on the stored failure.
            if (title == null && message == null && connectionFailure != null) {
                title = connectionFailure.title;
                message = connectionFailure.message;
            }
            ContextPackageResult resultPackage = new ContextPackageMessage(title, message);
            setResultPackage(resultPackage);
            callFinish();
            retry = false;
        }
        return retry;
    }

    /**
     * The result is always RESULT_OK, so the caller reads the failure from the "result_package"
     * extra and not from the result code.
     */
    private void setResultPackage(ContextPackageResult resultPackage) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result_package", resultPackage);
        setResult(RESULT_OK, resultIntent);
    }

	/**
	 * A manual refresh forces a new outlets request and also asks the XML session manager for
	 * schedules.
	 */
	private void refresh() {
        NetioList.getSessionDataManager().getOutlets(true, null);
        getXmlSessionDataManager().getSchedules(null);
	}

    @Override
    public void onSwitchPortState(final int id) {
        // The all-off slider asks for confirmation first. Yes puts every port into its in-progress
        // state, sends OFF to all outlets (answered in onOutletsSetAll) and closes the drawer. No
        // only closes the drawer.
        if (id == NetioGui.ALL_OFF_SLIDER_ID) {
            DialogFactory.showYesNoQuestionDialog(this,
                    getResources().getString(R.string.netio_turn_all_off_title),
                    getResources().getString(R.string.netio_turn_all_off_message),
                    new DialogClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int i = 0; i < NetioConf.PORTS; i++) {
                                netioGui.startPortAction(i);
                            }
                            NetioList.getSessionDataManager().runSetAll(EOutletState.OFF, null);
                            netioGui.setDrawerPull(false);
                            super.onClick(view);
                        }
                    }, new DialogClickListener() {
                        @Override
                        public void onClick(View view) {
                            netioGui.setDrawerPull(false);
                            super.onClick(view);
                        }
                    });
        } else {
            // The target state is the reverse of the cached state. It is computed before any
            // dialog so it can travel in the context package.
            EOutletState newOutletState = NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[id].outletState.reversePortState();
            // With a timer active, the user must agree to turn it off first. Yes disables the
            // timer and the switch follows in onTimerSet. No redraws the port through
            // updatePortError so it leaves the switch state.
            if (NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.getOutletConfig(id).timerEnabled) {
                DialogFactory.showYesNoQuestionDialog(this,
                        getResources().getString(R.string.netio_disable_timer_title),
                        String.format(getResources().getString(R.string.netio_disable_timer_message),
                                NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig.outlets[id].outletName),
                        new DisableTimerYesListener(id, new ContextPackageOutletSet(id, newOutletState)),
                        new DialogClickListener() {
                            @Override
                            public void onClick(View view) {
                                super.onClick(view);
                                netioGui.updatePortError(id);
                            }
                        });
            } else {
                // Without a timer the switch is sent directly, and its result arrives in
                // onOutletSet.
                NetioList.getSessionDataManager().runOutletSet(id, newOutletState, null);
            }
        }
    }

    @Override
    public void onOutletDetail(int id) {
        Intent i = new Intent(this, PortDetail.class);
        i.putExtra("port_detail_item", id);
        startActivityForResult(i, ACTIVITY_PORT_DETAILS);
        // From here on onOutletsGet ignores results until PortDetail returns.
        portDetailRunning = true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTIVITY_PORT_DETAILS) {
            // The GUI is rebuilt from cached outlets whatever the result code, since the detail
            // screen works on the same session data.
            netioGui.setOutlets(NetioList.getSessionDataManager().getOutlets(false, null).outletsConfig);
            portDetailRunning = false;
        }
    }

    /**
     * Refresh needs schedule calls that only the XML manager offers. A mismatched type is logged,
     * but the cast still runs, so it throws ClassCastException.
     */
    private XmlSessionDataManager getXmlSessionDataManager() {
        SessionDataManager sessionDataManager = NetioList.getSessionDataManager();
        if (!(sessionDataManager instanceof XmlSessionDataManager)) {
            Messenger.error("Netio4", "Internal error, invalid SessionDataManager type.");
        }
        return (XmlSessionDataManager) sessionDataManager;
    }

    /**
     * Keeps at most one loading dialog. A null field means none is shown, so repeated setDisplayed
     * calls with the same value do nothing.
     */
    private class LoadingDialogManager
            implements DialogInterface.OnCancelListener {
        private Dialog loadingDialog;

        private synchronized void setDisplayed(boolean visible) {
            if (visible) {
                if (loadingDialog == null) {
                    loadingDialog = DialogFactory.getLoadingDialog(Netio4.this, this);
                    loadingDialog.show();
                }
            } else {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }

        /**
         * Cancelling the loading dialog abandons the session: it logs out and closes the activity.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            logoutAndFinish();
        }
    }

    /**
     * OK handler for the dialog shown when the GUI cannot be built; it closes the activity.
     */
    private class FatalErrorClickOk
            extends DialogClickListener {
        @Override
        public void onClick(View view) {
            super.onClick(view);
            Netio4.this.finish();
        }
    }

    /**
     * Yes handler for the disable-timer question. It turns the timer off and passes the context
     * package along, so onTimerSet can send the pending outlet switch.
     */
    private class DisableTimerYesListener
            extends DialogClickListener {

        private final int outletId;
        private final ContextPackage contextPackage;

        private DisableTimerYesListener(int outletId, ContextPackage contextPackage) {
            this.outletId = outletId;
            this.contextPackage = contextPackage;
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
            NetioList.getSessionDataManager().runTimerSet(outletId, false, contextPackage);
        }

    }

}

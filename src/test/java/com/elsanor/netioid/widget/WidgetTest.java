/*
 * Robolectric tests that drive the app's home-screen widget end to end, against a NetioStandIn
 * device that answers on the loopback address. The widget is placed through the shadow
 * AppWidgetManager, and its configuration activity runs as the launcher would start it. Every
 * service intent the app starts is routed by deliverServices into one ServiceController. That
 * controller is destroyed and dropped once the service stops itself, so the next intent creates a
 * fresh service. The tests check state in three places: the views the shadow manager holds for the
 * widget id, the notification posted under id 1, and the widget rows in the database. host runs
 * before each test and stopService after it, so no service outlives a test.
 */
package com.elsanor.netioid.widget;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.elsanor.netioid.AppTestBase;
import com.elsanor.netioid.R;
import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio4.session.XmlSessionDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import netio.stub.NetioStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {

    private Application app;
    private AppWidgetManager widgets;
    /**
     * Null whenever no service instance is running. startCommand creates it lazily, and
     * stopIfStopped and restart clear it, so a test can assert null to prove the service stopped
     * itself.
     */
    private ServiceController<WidgetService> service;
    /**
     * Incremented before each start command and never reset, so start ids begin at 1 and stay
     * distinct across every service instance in a test.
     */
    private int startId;
    private NetioStandIn device;
    /**
     * The id returned by createWidget; view() and the database checks look up this widget.
     */
    private int widget;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void stopService() {
        // Skipped when the service already stopped itself or restart dropped it, so the controller
        // is never destroyed twice.
        if (service != null) {
            service.destroy();
        }
    }

    /** Places a widget on the home screen; the host then starts its configuration activity. */
    private Activity placeWidget() throws Exception {
        widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        // Runs any service the provider started while the widget was being created, before the
        // configuration screen opens.
        deliverServices();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, WidgetConfiguration.class.getName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // Clearing the tracked screens leaves the configuration activity as the only one, so top()
        // returns it.
        screens.clear();
        screens.add(Robolectric.buildActivity(WidgetConfiguration.class, configure).setup());
        idle();
        return top();
    }

    /** Hands the service the intents that the app started it with, as Android does. */
    private void deliverServices() {
        idle();
        Intent intent;
        // Loops until no start is queued, because a handled command may start the service again.
        // The idle after each command runs posted work. stopIfStopped then lets the next intent
        // create a new service if this one stopped itself.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startCommand(intent);
            idle();
            stopIfStopped();
        }
    }

    /** The service, created when it does not run, takes one start command. */
    private void startCommand(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(WidgetService.class, intent).create();
        }
        // Flags are 0. The start id is unique, as Android would give it.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopIfStopped() {
        // A service that called stopSelf is destroyed here, as Android would do, so its onDestroy
        // runs before the next command.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private View view() {
        return shadowOf(widgets).getViewFor(widget);
    }

    private boolean visible(int id) {
        return view().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String widgetText(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationTitle() {
        Notification notification = notification();
        // Null when nothing is posted, so a test can compare the title directly or assert that the
        // notification is gone.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private void press(int id) {
        pressOnly(id);
        deliverServices();
    }

    /** Taps a widget button and lets the service take the command, the replies still pending. */
    private void pressOnly(int id) {
        // performClick returns true only if a click listener is set, so this also checks that the
        // widget wired the button. The click's intent is then taken from the started-service
        // queue.
        assertTrue(view().findViewById(id).performClick());
        idle();
        // Unlike press, later service starts are left queued, so a test can look at the
        // intermediate state, such as the spinner, before the replies are handled.
        startCommand(shadowOf(app).getNextStartedService());
    }

    private void waitForWidget(String what, java.util.function.BooleanSupplier condition) {
        // Each poll first delivers queued service starts, so work the service handed back to
        // itself runs before the condition is checked.
        waitFor(what, () -> {
            deliverServices();
            return condition.getAsBoolean();
        });
    }

    /** A widget for a device whose password is stored, connected and showing its outlets. */
    private void connectedWidget(NetioStandIn.Kind kind) throws Exception {
        device = device(kind);
        startApp();
        addDevice("Office", "127.0.0.1", device.port(), "admin", "admin", kind == NetioStandIn.Kind.NETIO4
                ? ENetioType.NETIO4 : ENetioType.NETIO230);
        Activity configuration = placeWidget();
        tap(0);
        assertTrue(configuration.isFinishing());
        // For Kind.NETIO4, the wait also covers schedule loading, read from WidgetService's static
        // sessionDataManager by reflection. Otherwise later presses could run before the schedules
        // are known.
        waitForWidget("the outlets and, on a NETIO-4, the schedules that follow them",
                () -> widgetText(R.id.textPort1).equals("Lamp") && (kind == NetioStandIn.Kind.NETIO230
                        || ((XmlSessionDataManager) ReflectionHelpers.getStaticField(WidgetService.class,
                        "sessionDataManager")).isSchedulesReady()));
    }

    @Test
    public void addingAWidgetAsksThePasswordsAndShowsTheDevicesOutlets() throws Exception {
        device = device(NetioStandIn.Kind.NETIO230);
        startApp();
        // An empty device password makes the configuration ask for it later. The application
        // password set next makes the app ask for "secret" first after newProcess.
        addDevice("Office", "127.0.0.1", device.port(), "admin", "", ENetioType.NETIO230);
        menu(R.id.application_password);
        Dialog change = dialog();
        type(change, R.id.netioList_password_new, "secret");
        type(change, R.id.netioList_password_confirm, "secret");
        click(change, R.id.netioList_ok_button);
        click(dialog(), R.id.button_ok);

        newProcess();
        Activity configuration = placeWidget();
        type(dialog(), R.id.password_dialog_password, "secret");
        click(dialog(), R.id.password_dialog_ok_button);
        tap(0);
        type(dialog(), R.id.password_dialog_password, "admin");
        click(dialog(), R.id.password_dialog_ok_button);

        assertTrue(configuration.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        // The result must carry the widget id, as Android requires of a configuration activity
        // whose widget is to be kept.
        assertEquals(widget, shadowOf(configuration).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        waitForWidget("the outlets", () -> widgetText(R.id.textPort4).equals("Fan"));
        assertEquals("Office", widgetText(R.id.textDevice));
        assertEquals("Router", widgetText(R.id.textPort2));
        assertTrue(visible(R.id.button1on));
        assertFalse(visible(R.id.button1off));
        assertTrue(visible(R.id.button3off));
        assertEquals(app.getString(R.string.netio_widget_connected_title, "Office"), notificationTitle());
    }

    @Test
    public void withoutDevicesTheConfigurationClosesAndBackCancelsIt() throws Exception {
        // This first half runs with no device stored, so the configuration can only report that
        // and close.
        startApp();
        Activity configuration = placeWidget();
        assertEquals(app.getString(R.string.netio_widget_no_device_added_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);
        assertTrue(configuration.isFinishing());

        device = device(NetioStandIn.Kind.NETIO230);
        startApp();
        addDevice("Office", "127.0.0.1", device.port(), "admin", "admin", ENetioType.NETIO230);
        configuration = placeWidget();
        configuration.onBackPressed();
        // Pausing the top screen runs the lifecycle step that follows the back press.
        screens.peekLast().pause();
        assertTrue(configuration.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
        deliverServices();
        // A cancelled configuration must leave no widget row behind.
        try (Cursor rows = new NetioDbAdapter(app).open().fetchNetioWidgetEntry(widget)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void tappingAnOutletSwitchesItAndTheWidgetShowsIt() throws Exception {
        connectedWidget(NetioStandIn.Kind.NETIO230);
        // button4off is visible because the Fan starts off, so this tap switches it on. The device
        // state is then read under its lock, since its handler threads change the outlets.
        press(R.id.button4off);
        waitForWidget("the fan on", () -> visible(R.id.button4on));
        synchronized (device) {
            assertTrue(device.outlet(4).on);
        }
    }

    @Test
    public void onANetio4AnOutletWithItsTimerOnIsNotSwitched() throws Exception {
        connectedWidget(NetioStandIn.Kind.NETIO4);
        press(R.id.button3off);
        assertEquals(app.getString(R.string.netio_widget_timer_on_error_title), notificationTitle());
        press(R.id.button4off);
        waitForWidget("the fan on", () -> visible(R.id.button4on));
        synchronized (device) {
            assertFalse(device.outlet(3).on);
        }
    }

    @Test
    public void aTapBeforeTheOutletsAreKnownMakesTheLockGlow() throws Exception {
        connectedWidget(NetioStandIn.Kind.NETIO230);
        // After the restart the process no longer holds the outlet states. A tap before they are
        // read again makes the lock glow instead of switching.
        restart();
        press(R.id.button1on);
        assertTrue(visible(R.id.lock_glow));
        assertFalse(visible(R.id.lock));
        waitForWidget("the lock to show again", () -> visible(R.id.lock));
        assertFalse(visible(R.id.lock_glow));
    }

    @Test
    public void refreshAndLockReadTheOutletsAgainWithTheSpinnerMeanwhile() throws Exception {
        connectedWidget(NetioStandIn.Kind.NETIO230);
        restart();
        // The device answers only once the spinner has been seen.
        synchronized (device) {
            pressOnly(R.id.lock);
            assertTrue(visible(R.id.spinner));
        }
        waitForWidget("the outlets", () -> visible(R.id.refresh));
        assertFalse(visible(R.id.spinner));

        // The lamp is switched off at the device itself, so only a fresh read can show it off.
        device.press(1, false);
        synchronized (device) {
            pressOnly(R.id.refresh);
            assertTrue(visible(R.id.spinner));
        }
        waitForWidget("the lamp off", () -> visible(R.id.button1off));
    }

    @Test
    public void theNotificationDisconnectsAndLocksTheWidget() throws Exception {
        connectedWidget(NetioStandIn.Kind.NETIO230);
        // The one session opened by connectedWidget.
        assertEquals(1, device.openSessions());
        // Fires the notification's pending intent, as a tap on it would.
        notification().contentIntent.send();
        deliverServices();
        assertNull(service);
        assertTrue(visible(R.id.lock));
        assertNull(notification());
        // The device drops the session only when the logout request reaches it, which happens on
        // another thread, so this is polled.
        waitFor("the session to end", () -> device.openSessions() == 0);
    }

    @Test
    public void anUpdateAfterARestartRestoresTheOutletsAndDeletingRemovesTheRows() throws Exception {
        connectedWidget(NetioStandIn.Kind.NETIO230);
        restart();
        // Forcing recreation makes the next update replace the views with a bare layout. The empty
        // outlet name shows the widget has lost its content.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
        widgets.updateAppWidget(widget, new RemoteViews(app.getPackageName(), R.layout.widget));
        assertEquals("", widgetText(R.id.textPort1));

        // A plain update broadcast for this widget id must rebuild the outlets from what the app
        // stored.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));
        deliverServices();
        assertEquals("Office", widgetText(R.id.textDevice));
        assertEquals("Lamp", widgetText(R.id.textPort1));
        assertTrue(visible(R.id.button2on));
        assertTrue(visible(R.id.button4off));

        // Deleting the widget must remove both its widget entry and its stored data.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, WidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        deliverServices();
        NetioDbAdapter db = new NetioDbAdapter(app).open();
        try (Cursor entry = db.fetchNetioWidgetEntry(widget); Cursor data = db.fetchWidgetDataEntry(widget)) {
            assertEquals(0, entry.getCount());
            assertEquals(0, data.getCount());
        }
    }

    /** The service is stopped and the process restarts. */
    private void restart() throws Exception {
        // The service must be running here; connectedWidget is called before each use.
        service.destroy();
        service = null;
        newProcess();
    }
}

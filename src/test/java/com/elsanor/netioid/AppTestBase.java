package com.elsanor.netioid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio230.Netio230;
import com.elsanor.netioid.netio4.Netio4;
import com.elsanor.netioid.netiolist.NetioList;
import com.elsanor.netioid.widget.WidgetConfiguration;
import com.elsanor.netioid.widget.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import netio.stub.NetioStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as Android and a user would: activities start from the launcher and from each
 * other's intents with the lifecycle Android gives them, views are clicked, typed into and slid,
 * and the app talks to stand-in devices over loopback.
 */
@RunWith(RobolectricTestRunner.class)
// The stand-ins serve HTTPS with the JDK's own TLS in this JVM, which fails to start while
// Conscrypt is the first security provider; the app's HTTPS runs on the JDK's TLS too.
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    /** The activity stack, top last. */
    protected final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final List<NetioStandIn> devices = new ArrayList<>();

    /** A new process: the app's static state is what a fresh start has. */
    @Before
    public void newProcess() throws Exception {
        setStatic(NetioList.class, "sessionManager", null);
        setStatic(NetioList.class, "sessionDataManager", null);
        setStatic(Netio230.class, "connectionFailure", null);
        setStatic(Netio4.class, "connectionFailure", null);
        setStatic(WidgetConfiguration.class, "sessionManager", null);
        setStatic(WidgetService.class, "sessionDataManager", null);
        setStatic(WidgetService.class, "actDataItem", null);
        setStatic(Messenger.class, "activity", null);
        setStatic(Messenger.class, "service", null);
    }

    /** The app's screens end before the devices, so no reply of theirs reaches the next test. */
    @After
    public void closeDevices() {
        if (!screens.isEmpty()) {
            screens.peekLast().pause().stop();
        }
        while (!screens.isEmpty()) {
            screens.removeLast().destroy();
        }
        idle();
        for (NetioStandIn device : devices) {
            device.close();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected NetioStandIn device(NetioStandIn.Kind kind) throws Exception {
        return device(kind, false);
    }

    protected NetioStandIn device(NetioStandIn.Kind kind, boolean httpsOnly) throws Exception {
        NetioStandIn.Settings settings = settings(kind);
        settings.httpsOnly = httpsOnly;
        return device(settings);
    }

    protected static NetioStandIn.Settings settings(NetioStandIn.Kind kind) {
        NetioStandIn.Settings settings = new NetioStandIn.Settings();
        settings.kind = kind;
        settings.resetMillis = 400;
        settings.pollMillis = 300;
        return settings;
    }

    protected NetioStandIn device(NetioStandIn.Settings settings) throws Exception {
        NetioStandIn device = NetioStandIn.start(settings);
        devices.add(device);
        return device;
    }

    // ------------------------------------------------------------------ activities

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher does. */
    protected Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        screens.clear();
        requestCodes.clear();
        return push(intent);
    }

    /** Starts the app and accepts the licence in its welcome dialog, as every user must. */
    protected NetioList startApp() throws Exception {
        NetioList list = (NetioList) launch();
        acceptLicence(false);
        return list;
    }

    protected void acceptLicence(boolean neverShow) {
        Dialog welcome = dialog();
        if (!((CheckBox) welcome.findViewById(R.id.checkbox_licence)).isChecked()) {
            click(welcome.findViewById(R.id.checkbox_licence));
        }
        if (neverShow) {
            click(welcome.findViewById(R.id.checkbox_never_show));
        }
        click(welcome.findViewById(R.id.button_ok));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T top() {
        return (T) screens.peekLast().get();
    }

    private ShadowActivity shadowTop() {
        Activity activity = top();
        return shadowOf(activity);
    }

    /** Starts the activity that the top one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next() throws Exception {
        ShadowActivity.IntentForResult started = shadowTop().getNextStartedActivityForResult();
        assertNotNull("no activity was started", started);
        ActivityController<? extends Activity> parent = screens.peekLast();
        parent.pause();
        requestCodes.addLast(started.requestCode);
        T activity = (T) push(started.intent);
        parent.stop();
        idle();
        return activity;
    }

    private Activity push(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        screens.addLast(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** The screen turns: Android saves the top activity's state and builds it anew. */
    protected Activity turn() {
        screens.peekLast().recreate();
        idle();
        return top();
    }

    /**
     * A refresh of the device screen on top ends in the failure dialog; once the screen turns, the
     * device screen closes and the list shows the same failure.
     */
    protected void assertAFailureShownBeforeTheScreenTurnsReachesTheList(int title, int message) {
        menu(R.id.refresh);
        String titleText = top().getString(title);
        waitFor("the failure", () -> titleText.equals(text(shown(), R.id.title)));
        assertTrue(turn().isFinishing());
        closeFinished();
        assertEquals(titleText, text(dialog(), R.id.title));
        assertEquals(top().getString(message), text(dialog(), R.id.message));
    }

    /**
     * Android ends the app's process while the top activity is in the background, then a new
     * process builds that activity from its saved state.
     */
    protected Activity restartProcess() throws Exception {
        ActivityController<? extends Activity> old = screens.removeLast();
        Bundle state = new Bundle();
        old.pause().saveInstanceState(state).stop();
        newProcess();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(old.get().getClass(), old.get().getIntent());
        screens.addLast(controller);
        controller.setup(state);
        idle();
        return controller.get();
    }

    /** The user presses back on the top activity. */
    protected void back() {
        top().onBackPressed();
        idle();
        closeFinished();
    }

    /** Once the top activity finishes, its result goes to the one below, which comes back. */
    protected void closeFinished() {
        Activity child = top();
        assertTrue(child + " has not finished", child.isFinishing());
        ActivityController<? extends Activity> controller = screens.removeLast();
        controller.pause();
        if (!screens.isEmpty()) {
            shadowTop().callOnActivityResult(requestCodes.removeLast(),
                    shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            screens.peekLast().restart().start().resume();
        }
        controller.stop().destroy();
        idle();
    }

    /**
     * Adds a device from the list's options menu, filling in NetioEdit as a user does; with
     * ENetioType.UNKNOWN ("detect") the save waits for the type probe.
     */
    protected void addDevice(String name, String host, int port, String user, String password,
                             ENetioType type) throws Exception {
        menu(R.id.add_netio);
        Activity edit = next();
        fillDevice(edit, name, host, port, user, password, type);
        click(edit.findViewById(R.id.netioEdit_save));
        waitFor("the device to be saved", edit::isFinishing);
        closeFinished();
    }

    protected void fillDevice(Activity edit, String name, String host, int port, String user,
                              String password, ENetioType type) {
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioName, name);
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioIp, host);
        ((Spinner) edit.findViewById(R.id.type_spinner)).setSelection(type.ordinal());
        idle();
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioPort, String.valueOf(port));
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioUsername, user);
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioPassword, password);
    }

    /** Taps a row of the device list on top. */
    protected void tap(int position) {
        ListView rows = top().findViewById(R.id.netioList);
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        idle();
    }

    /** Opens a device from the list; its screen shows the outlets, or closes on an error. */
    protected Activity openDevice(int position) throws Exception {
        tap(position);
        Activity netio = next();
        waitFor("the outlets", () -> netio.findViewById(R.id.netio_ports).getVisibility() == View.VISIBLE
                || netio.isFinishing());
        return netio;
    }

    /** The slot of an outlet on the device screen, from 0. */
    protected View slot(Activity netio, int index) {
        return ((ViewGroup) netio.findViewById(R.id.netio_ports)).getChildAt(index);
    }

    /** Timer (0), watchdog (1) or reset (2) of the outlet detail. */
    protected View detailItem(Activity detail, int index) {
        return ((ViewGroup) detail.findViewById(R.id.port_detail_items)).getChildAt(index);
    }

    protected String detailText(Activity detail, int index) {
        return ((TextView) detailItem(detail, index).findViewById(R.id.item_text)).getText().toString();
    }

    /** The drawable level of an image: the state that an indicator or slider shows. */
    protected int level(View root, int id) {
        return ((ImageView) root.findViewById(id)).getDrawable().getLevel();
    }

    protected static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // ------------------------------------------------------------------ views and dialogs

    /** The dialog on top of the screen. */
    protected Dialog dialog() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("the last dialog is not showing", dialog.isShowing());
        return dialog;
    }

    /** The dialog on top of the screen, or null while none shows. */
    protected Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A text of the dialog, or "" where there is no dialog or it has no such view. */
    protected String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(View view) {
        assertTrue(view + " is not enabled", view.isEnabled());
        view.performClick();
        idle();
    }

    protected void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    protected void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Long-presses a row of the list and picks an item of the context menu that opens. */
    protected void contextMenu(int position, int itemId) {
        ListView rows = top().findViewById(R.id.netioList);
        assertTrue(rows.getChildAt(position).performLongClick());
        idle();
        Dialog menu = dialog();
        ListView items = (ListView) findByClass(menu.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        fail("no context menu item " + itemId);
    }

    private static View findByClass(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByClass(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void menu(int id) {
        assertTrue(shadowTop().clickMenuItem(id));
        idle();
    }

    /** Drags a slider's thumb from its left end to its right end and lets go. */
    protected void slide(View slider) {
        View thumb = slider.findViewById(R.id.power_button);
        int width = thumb.getWidth();
        int y = thumb.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, width / 2f, y, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, width - 2, y, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, width - 2, y, 0));
        idle();
    }

    // ------------------------------------------------------------------ time

    /** Lets the app's clock and the real one run for a while. */
    protected void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's background requests and the stand-ins run, with the app's clock going as fast
     * as the real one, until the condition holds.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > 20000) {
                Dialog shown = ShadowDialog.getLatestDialog();
                fail("timed out waiting for " + what + (shown == null ? "" : "; last dialog: "
                        + text(shown, R.id.title) + " / " + text(shown, R.id.message)));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}

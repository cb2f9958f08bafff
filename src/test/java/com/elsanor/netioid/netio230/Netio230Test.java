package com.elsanor.netioid.netio230;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elsanor.netioid.AppTestBase;
import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.portdetail.PortDetail;

import org.junit.Test;

import netio.stub.NetioStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Netio230Test extends AppTestBase {

    private NetioStandIn device;

    private Activity open(String password) throws Exception {
        device = device(NetioStandIn.Kind.NETIO230);
        startApp();
        addDevice("Office", "127.0.0.1", device.port(), "admin", password, ENetioType.NETIO230);
        tap(0);
        if (password.isEmpty()) {
            Dialog prompt = dialog();
            type(prompt, R.id.password_dialog_password, "admin");
            click(prompt, R.id.password_dialog_ok_button);
        }
        Activity netio = next();
        // Unlike openDevice, this waits only for the outlet panel, so a screen that finishes on an
        // error times out here.
        waitFor("the outlets", () -> netio.findViewById(R.id.netio_ports).getVisibility() == View.VISIBLE);
        return netio;
    }

    private String name(View slot) {
        return ((TextView) slot.findViewById(R.id.netio_slot_item_text)).getText().toString();
    }

    @Test
    public void openingLogsInAndShowsTheFourOutlets() throws Exception {
        Activity netio = open("admin");
        assertEquals("Office", text(netio, R.id.logo_title_text));
        String[] names = {"Lamp", "Router", "Heater", "Fan"};
        // Drawable levels per slot, where 1 is on or set and 0 is off or unset: slot 2 starts with
        // a timer and slot 1 with a watchdog.
        int[] power = {1, 1, 0, 0};
        int[] timer = {0, 0, 1, 0};
        int[] watchdog = {0, 1, 0, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], name(slot(netio, i)));
            assertEquals(power[i], level(slot(netio, i), R.id.power_button));
            assertEquals(timer[i], level(slot(netio, i), R.id.timer_indicator));
            assertEquals(watchdog[i], level(slot(netio, i), R.id.watchdog_indicator));
        }
        assertEquals(1, device.openSessions());
    }

    @Test
    public void withoutAStoredPasswordTheListAsksForItAndCancelStaysThere() throws Exception {
        Activity netio = open("");
        assertEquals("Lamp", name(slot(netio, 0)));
        // Back returns to the list. Because no password was stored, the second tap asks again, and
        // cancelling that prompt must start nothing and leave the list on top.
        back();
        tap(0);
        dialog().cancel();
        idle();
        assertNull(shadowNext());
        assertFalse(top().isFinishing());
    }

    /**
     * The next activity the list asked to start, or null when none was started.
     */
    private Object shadowNext() {
        Activity list = top();
        return shadowOf(list).getNextStartedActivityForResult();
    }

    private boolean on(int number) {
        synchronized (device) {
            return device.outlet(number).on;
        }
    }

    private boolean timerMode(int number) {
        synchronized (device) {
            return device.outlet(number).timerMode;
        }
    }

    @Test
    public void slidingSwitchesTheOutletOnTheDevice() throws Exception {
        Activity netio = open("admin");
        slide(slot(netio, 3));
        waitFor("the fan to switch on", () -> on(4) && level(slot(netio, 3), R.id.power_button) == 1);
        slide(slot(netio, 0));
        waitFor("the lamp to switch off", () -> !on(1) && level(slot(netio, 0), R.id.power_button) == 0);
    }

    @Test
    public void anOutletInTimerModeAsksToEndTheTimerFirst() throws Exception {
        Activity netio = open("admin");
        // Slot 2 (outlet 3) is in timer mode, so the slide asks first instead of switching; No
        // leaves the outlet off and its timer mode on.
        slide(slot(netio, 2));
        waitFor("the question", () -> netio.getString(R.string.netio_disable_timer_title).equals(text(shown(), R.id.title)));
        assertTrue(text(dialog(), R.id.message).contains("Heater"));
        click(dialog(), R.id.button_no);
        assertTrue(timerMode(3));
        assertFalse(on(3));

        // After No the slider stays disabled for a while, so the test waits for it and lets a
        // further 500 ms of app and real time pass before sliding again.
        waitFor("the slider to come back", () -> slot(netio, 2).findViewById(R.id.power_button).isEnabled());
        idleFor(500);
        slide(slot(netio, 2));
        waitFor("the question", () -> netio.getString(R.string.netio_disable_timer_title).equals(text(shown(), R.id.title)));
        // Yes ends the timer mode on the device and switches the outlet on, and the timer
        // indicator drops to 0.
        click(dialog(), R.id.button_yes);
        waitFor("the heater to switch on", () -> on(3) && level(slot(netio, 2), R.id.power_button) == 1);
        assertFalse(timerMode(3));
        assertEquals(0, level(slot(netio, 2), R.id.timer_indicator));
    }

    @Test
    public void theDrawerTurnsEveryOutletOffAfterConfirming() throws Exception {
        Activity netio = open("admin");
        SlidingDrawer drawer = netio.findViewById(R.id.wrapping_sliding_drawer);
        View allOff = netio.findViewById(R.id.content);
        // The drawer is opened first so that its all-off slider is showing when it is slid.
        drawer.open();
        idle();
        slide(allOff);
        // Declining closes the drawer and leaves outlets 1 and 2, which started on, untouched.
        click(dialog(), R.id.button_no);
        assertFalse(drawer.isOpened());
        assertTrue(on(1) && on(2));

        drawer.open();
        idle();
        slide(allOff);
        assertEquals(netio.getString(R.string.netio_turn_all_off_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_yes);
        // Confirming switches all four outlets off and also ends outlet 3's timer mode; the screen
        // is checked on slots 0 and 1, the ones that started on.
        waitFor("every outlet off, the heater's timer ended", () -> !on(1) && !on(2) && !on(3) && !on(4)
                && !timerMode(3) && level(slot(netio, 0), R.id.power_button) == 0
                && level(slot(netio, 1), R.id.power_button) == 0);
    }

    @Test
    public void refreshShowsAChangeMadeOnTheDevice() throws Exception {
        Activity netio = open("admin");
        device.press(1, false);
        menu(R.id.refresh);
        waitFor("the lamp to show off", () -> level(slot(netio, 0), R.id.power_button) == 0);
    }

    @Test
    public void afterTheProcessIsRestoredAnExpiredLoginIsRenewed() throws Exception {
        open("admin");
        Activity netio = restartProcess();
        device.expireLogins();
        device.press(1, false);
        menu(R.id.refresh);
        waitFor("the lamp to show off", () -> level(slot(netio, 0), R.id.power_button) == 0);
    }

    @Test
    public void aFailureShownBeforeTheScreenTurnsGoesBackToTheListWithItsMessage() throws Exception {
        open("admin");
        device.close();
        assertAFailureShownBeforeTheScreenTurnsReachesTheList(R.string.netio230_unreachable_title,
                R.string.netio230_unreachable_message);
    }

    @Test
    public void backLogsOut() throws Exception {
        open("admin");
        back();
        waitFor("the session to end", () -> device.openSessions() == 0);
        assertTrue(top() instanceof com.elsanor.netioid.netiolist.NetioList);
    }

    @Test
    public void wrongCredentialsAndAnUnreachableDeviceReturnToTheListWithTheirMessage() throws Exception {
        device = device(NetioStandIn.Kind.NETIO230);
        startApp();
        addDevice("Office", "127.0.0.1", device.port(), "admin", "wrong", ENetioType.NETIO230);
        // closedPort gives a port with no listener; the rows keep the order the devices were added
        // in.
        addDevice("Gone", "127.0.0.1", closedPort(), "admin", "admin", ENetioType.NETIO230);

        // openDevice also returns a screen that finishes; closeFinished hands its result to the
        // list, which then shows the error dialog. OK dismisses that dialog before the second row
        // is opened.
        Activity netio = openDevice(0);
        assertTrue(netio.isFinishing());
        closeFinished();
        assertEquals(top().getString(R.string.netio_unauthorized_message), text(dialog(), R.id.message));
        click(dialog(), R.id.button_ok);

        assertTrue(openDevice(1).isFinishing());
        closeFinished();
        assertEquals(top().getString(R.string.netio230_unreachable_message), text(dialog(), R.id.message));
    }

    @Test
    public void aUserNameWithAnAmpersandLogsIn() throws Exception {
        NetioStandIn.Settings settings = settings(NetioStandIn.Kind.NETIO230);
        settings.user = "R&D";
        device = device(settings);
        startApp();
        addDevice("Lab", "127.0.0.1", device.port(), "R&D", "admin", ENetioType.NETIO230);
        assertFalse(openDevice(0).isFinishing());
        assertEquals(1, device.openSessions());
    }


    /**
     * Long-presses a view and starts the detail activity that the press asked for.
     */
    private Activity detail(Activity netio, View touched) throws Exception {
        assertTrue(touched.performLongClick());
        idle();
        return next();
    }

    @Test
    public void theDetailDescribesTimerAndWatchdogAsTheDeviceReportsThem() throws Exception {
        Activity netio = open("admin");
        // Per slot: two fragments that the timer text must contain, then the exact watchdog text.
        String[][] expected = {
                {"Every day", "08:00 - 17:00", "Watchdog: none set"},
                {"From 2026-12-24 18:00", "to 2026-12-26 08:00", "192.168.1.1\nevery 30s (timeout 10s)"},
                {"Mo, Tu, We, Th, Fr", "06:00 - 07:30", "Watchdog: none set"},
                {"Timer: none set", "", "10.0.0.7\nevery 60s (timeout 20s)"}};
        for (int i = 0; i < 4; i++) {
            // Slot 1 is opened with a click on its timer indicator and the other slots with a long
            // press on the whole slot, so both ways into the detail are covered.
            View touched = i == 1 ? slot(netio, i).findViewById(R.id.timer_indicator) : slot(netio, i);
            Activity detail = i == 1 ? clickDetail(touched) : detail(netio, touched);
            // The detail's title is the outlet name and its subtitle the device name.
            assertEquals(name(slot(netio, i)), text(detail, R.id.logo_title_text));
            assertEquals("Office", text(detail, R.id.logo_message_text));
            assertTrue(detailText(detail, 0), detailText(detail, 0).contains(expected[i][0]));
            assertTrue(detailText(detail, 0), detailText(detail, 0).contains(expected[i][1]));
            assertEquals(expected[i][2], detailText(detail, 1));
            back();
        }
    }

    private Activity clickDetail(View touched) throws Exception {
        click(touched);
        return next();
    }

    @Test
    public void aDetailOpenedWithoutAnOutletShowsAnErrorAndCloses() throws Exception {
        Activity netio = open("admin");
        // An intent that carries no outlet must end in the internal error dialog, and the detail
        // finishes once OK is pressed.
        netio.startActivityForResult(new Intent(netio, PortDetail.class), 0);
        Activity detail = next();
        assertEquals(detail.getString(R.string.netio_internal_error_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void theDetailResetsTheOutletAndTogglesWatchdogAndTimer() throws Exception {
        Activity netio = open("admin");
        // Slot 1 is outlet 2, which starts on with a watchdog; the detail items are timer 0,
        // watchdog 1 and reset 2.
        Activity detail = detail(netio, slot(netio, 1));
        View reset = detailItem(detail, 2);
        slide(reset);
        // A reset first shows the disabled icon at level 1, then brings the slider back, and the
        // outlet ends up on again.
        waitFor("the outlet to reset", () -> reset.findViewById(R.id.disabled_icon).getVisibility() == View.VISIBLE
                && level(reset, R.id.disabled_icon) == 1);
        waitFor("the outlet to come back on", () -> reset.findViewById(R.id.slider_holder).getVisibility() == View.VISIBLE);
        assertTrue(on(2));

        slide(detailItem(detail, 1));
        waitFor("the watchdog to go off", () -> level(detailItem(detail, 1), R.id.power_button) == 0);
        synchronized (device) {
            assertFalse(device.outlet(2).watchdog);
        }
        slide(detailItem(detail, 0));
        waitFor("the timer to go on", () -> timerMode(2) && level(detailItem(detail, 0), R.id.power_button) == 1);

        // Back returns to the device screen, whose indicators show the new timer and watchdog
        // states without a refresh.
        back();
        assertEquals(1, level(slot(netio, 1), R.id.timer_indicator));
        assertEquals(0, level(slot(netio, 1), R.id.watchdog_indicator));
    }
}

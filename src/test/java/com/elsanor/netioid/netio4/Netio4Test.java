package com.elsanor.netioid.netio4;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.elsanor.netioid.AppTestBase;
import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio4.session.XmlSessionDataManager;
import com.elsanor.netioid.netiolist.NetioList;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netio.stub.NetioStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Netio4Test extends AppTestBase {

    /**
     * Set by open() or at the start of a test; on(), post() and the outlet checks all read it, so
     * it must be assigned before any of them run.
     */
    private NetioStandIn device;

    /**
     * The device must exist before addDevice because its port goes into the entry; that entry is
     * the only one stored, so it opens as row 0.
     */
    private Activity open() throws Exception {
        device = device(NetioStandIn.Kind.NETIO4);
        startApp();
        addDevice("Rack", "127.0.0.1", device.port(), "admin", "admin", ENetioType.NETIO4);
        return openDevice(0);
    }

    /** Adds a NETIO-4 over HTTPS, accepting the certificate that the given device shows. */
    private void addHttpsDevice(String name, NetioStandIn shows, int port) throws Exception {
        menu(R.id.add_netio);
        Activity edit = next();
        // The port typed here is replaced below, since ticking HTTPS changes the port field, which
        // NetioEditTest checks with 443 and 80.
        fillDevice(edit, name, "127.0.0.1", 80, "admin", "admin", ENetioType.NETIO4);
        click(edit.findViewById(R.id.netioEdit_useHttps));
        // The certificate is fetched from the port in this field, so it first holds the HTTPS port
        // of the device whose certificate is to be accepted.
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioPort, String.valueOf(shows.httpsPort()));
        click(edit.findViewById(R.id.netioEdit_certificateButton));
        // The certificate arrives asynchronously, so the dialog title is polled until the accept
        // question is shown.
        waitFor("the certificate question", () -> edit.getString(R.string.netioEdit_certificate_accept_title)
                .equals(text(dialog(), R.id.title)));
        click(dialog(), R.id.button_yes);
        // Only now is the stored port set; when it differs from shows.httpsPort(), the entry keeps
        // one device's certificate while pointing at another device, as in the foreign-certificate
        // test.
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioPort, String.valueOf(port));
        click(edit.findViewById(R.id.netioEdit_save));
        closeFinished();
    }

    private String slotText(Activity netio, int index, int id) {
        return ((TextView) slot(netio, index).findViewById(id)).getText().toString();
    }

    /**
     * Outlet numbers start at 1, so on(4) is the Fan in slot 3; the read holds the device's
     * monitor like every other access to its outlets here.
     */
    private boolean on(int number) {
        synchronized (device) {
            return device.outlet(number).on;
        }
    }

    /**
     * Checks the device's initial state slot by slot: slot i shows outlet i+1, and level is 1 for
     * on or active and 0 for off. For example, slot 1 is Router at 8 W, switched on, with its
     * schedule off and its watchdog on.
     */
    private void assertOutlets(Activity netio) {
        String[] names = {"Lamp", "Router", "Heater", "Fan"};
        String[] watts = {"12 W", "8 W", "0 W", "0 W"};
        int[] power = {1, 1, 0, 0};
        int[] schedule = {0, 0, 1, 0};
        int[] watchdog = {0, 1, 0, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], slotText(netio, i, R.id.netio_slot_item_text));
            assertEquals(watts[i], slotText(netio, i, R.id.consumption_text));
            assertEquals(power[i], level(slot(netio, i), R.id.power_button));
            assertEquals(schedule[i], level(slot(netio, i), R.id.timer_indicator));
            assertEquals(watchdog[i], level(slot(netio, i), R.id.watchdog_indicator));
        }
        // Schedules load separately from the outlets; waiting here keeps later steps that rely on
        // schedule data from running before it is loaded.
        waitFor("the schedules", () -> ((XmlSessionDataManager) NetioList.getSessionDataManager()).isSchedulesReady());
    }

    @Test
    public void openingOverHttpShowsOutletsWithTheirConsumption() throws Exception {
        assertOutlets(open());
        // Over plain HTTP the SSL logo stays hidden; the HTTPS test expects it visible.
        assertEquals(View.GONE, top().findViewById(R.id.logo_ssl).getVisibility());
    }

    @Test
    public void openingOverHttpsUsesTheAcceptedCertificate() throws Exception {
        device = device(NetioStandIn.Kind.NETIO4);
        startApp();
        // The entry uses the HTTPS port of the same device whose certificate was accepted, so
        // opening succeeds.
        addHttpsDevice("Secure rack", device, device.httpsPort());
        Activity netio = openDevice(0);
        assertOutlets(netio);
        assertEquals(View.VISIBLE, netio.findViewById(R.id.logo_ssl).getVisibility());
    }

    @Test
    public void slidingSwitchesTheOutletAndThePushShowsIt() throws Exception {
        Activity netio = open();
        // Slot 3 is the Fan, off at 0 W. The wait passes only once the device has it on and the
        // screen shows the 40 W the device now reports, with no refresh from the test.
        slide(slot(netio, 3));
        waitFor("the fan to show on", () -> on(4) && level(slot(netio, 3), R.id.power_button) == 1
                && slotText(netio, 3, R.id.consumption_text).equals("40 W"));
    }

    @Test
    public void anExpiredLoginIsRenewedAndTheSwitchSucceedsWithoutAnError() throws Exception {
        Activity netio = open();
        // Invalidates the app's current login on the device, so the switch below only succeeds if
        // the app obtains a new one.
        device.expireLogins();
        slide(slot(netio, 3));
        // The power button must also be enabled again, not only show on.
        waitFor("the fan to show on", () -> on(4) && level(slot(netio, 3), R.id.power_button) == 1
                && slot(netio, 3).findViewById(R.id.power_button).isEnabled());
        // Gives any late error time to appear before checking that the shown title is empty.
        idleFor(300);
        assertEquals("", text(shown(), R.id.title));
    }

    @Test
    public void aFailureShownBeforeTheScreenTurnsGoesBackToTheListWithItsMessage() throws Exception {
        open();
        // Closing the device after the screen opened makes its next request fail; the inherited
        // check expects the unreachable title and message to reach the list.
        device.close();
        assertAFailureShownBeforeTheScreenTurnsReachesTheList(R.string.netio4_unreachable_title,
                R.string.netio4_unreachable_message);
    }

    @Test
    public void anOutletWithItsScheduleOnAsksToDisableItFirst() throws Exception {
        Activity netio = open();
        // Slot 2 is the Heater (outlet 3), whose schedule is on, so sliding first asks whether to
        // disable the schedule.
        slide(slot(netio, 2));
        assertEquals(netio.getString(R.string.netio_disable_timer_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_no);
        // After No, the pause lets any request reach the device, which must still have the
        // schedule on and the outlet off.
        idleFor(400);
        synchronized (device) {
            assertTrue(device.outlet(3).scheduleEnabled);
        }
        assertFalse(on(3));

        slide(slot(netio, 2));
        // Answering Yes disables the schedule and switches the outlet on, so the timer indicator
        // drops to 0 as the power button rises to 1.
        click(dialog(), R.id.button_yes);
        waitFor("the heater to switch on", () -> on(3) && level(slot(netio, 2), R.id.power_button) == 1
                && level(slot(netio, 2), R.id.timer_indicator) == 0);
        synchronized (device) {
            assertFalse(device.outlet(3).scheduleEnabled);
        }
    }

    @Test
    public void theDrawerTurnsAllOutletsOffInOneRequest() throws Exception {
        Activity netio = open();
        SlidingDrawer drawer = netio.findViewById(R.id.wrapping_sliding_drawer);
        drawer.open();
        // Lets the drawer finish opening before its content is slid.
        idle();
        slide(netio.findViewById(R.id.content));
        click(dialog(), R.id.button_yes);
        // The drawer is already closed right after confirming, before the device reports anything.
        assertFalse(drawer.isOpened());
        // Only Lamp and Router start on, so those two are the ones that can be seen turning off.
        waitFor("all outlets off", () -> !on(1) && !on(2) && level(slot(netio, 0), R.id.power_button) == 0
                && level(slot(netio, 1), R.id.power_button) == 0);
    }

    @Test
    public void anotherSessionsChangeShowsLiveAndRefreshRereadsOutletsAndSchedules() throws Exception {
        Activity netio = open();
        // Logs in as a second client and keeps the sessionID from the reply.
        String session = post("/xml", "<request><session action=\"login\"><credentials><username>admin</username>"
                + "<password>admin</password></credentials></session></request>", "sessionID");
        // Switches output 1 (Lamp) off through that second session; slot 0 must follow without any
        // action in the app.
        post("/xml", "<request sessionID=\"" + session + "\"><device action=\"doAction\" actionName=\"SetOut\">"
                + "<param name=\"output\" type=\"integer\">1</param><param name=\"value\" type=\"integer\">0</param>"
                + "</device></request>", null);
        waitFor("the lamp to show off", () -> level(slot(netio, 0), R.id.power_button) == 0);

        // Renames outlet 1 and schedule 1 on the device only; the app picks up the new names
        // through Refresh below.
        synchronized (device) {
            device.outlet(1).name = "Desk lamp";
            device.schedule(1).name = "Office hours";
        }
        menu(R.id.refresh);
        waitFor("the new name", () -> slotText(netio, 0, R.id.netio_slot_item_text).equals("Desk lamp"));
        // Opens the Heater's detail; its first row is expected to carry the new name of schedule
        // 1.
        assertTrue(slot(netio, 2).performLongClick());
        Activity detail = next();
        waitFor("the new schedule name", () -> detailText(detail, 0).contains("Office hours"));
    }

    /** A request of another client of the device; returns the text of the named element. */
    private String post(String path, String xml, String element) throws Exception {
        // Talks to the device's plain HTTP port directly, outside the app.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + device.port() + path)
                .openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The reply serves as the failure message, so a failing call shows what the device
            // answered.
            assertTrue(reply, reply.contains("<error code=\"0\""));
            // Takes the text after the opening tag up to the next '<', so
            // <sessionID>abc</sessionID> gives abc; a null element gives null.
            Matcher m = Pattern.compile("<" + element + ">([^<]*)<").matcher(reply);
            return element != null && m.find() ? m.group(1) : null;
        }
    }

    @Test
    public void wrongCredentialsHttpsOnlyAndAForeignCertificateReturnToTheList() throws Exception {
        device = device(NetioStandIn.Kind.NETIO4, true);
        NetioStandIn other = device(NetioStandIn.Kind.NETIO4);
        startApp();
        addDevice("Wrong", "127.0.0.1", other.port(), "admin", "nope", ENetioType.NETIO4);
        addDevice("Moved", "127.0.0.1", device.port(), "admin", "admin", ENetioType.NETIO4);
        addHttpsDevice("Foreign", other, device.httpsPort());

        // Rows pair with messages by index. Wrong has a bad password on other (unauthorized).
        // Moved uses the plain port of the device made with true (moved to HTTPS). Foreign
        // accepted other's certificate but points at this device's HTTPS port (outlets error).
        String[] messages = {top().getString(R.string.netio_unauthorized_message),
                top().getString(R.string.netio_moved_to_https_message),
                top().getString(R.string.netio_outlets_get_error_title)};
        for (int row = 0; row < 3; row++) {
            // Each entry fails while opening: the screen is already finishing and its outlet area
            // stays invisible.
            Activity netio = openDevice(row);
            assertTrue(netio.isFinishing());
            assertEquals(View.INVISIBLE, netio.findViewById(R.id.netio_ports).getVisibility());
            closeFinished();
            Dialog error = dialog();
            // Some messages sit in the dialog title and others in its body, so either may match;
            // the failure text shows both.
            assertTrue(text(error, R.id.title) + " / " + text(error, R.id.message),
                    text(error, R.id.title).equals(messages[row]) || text(error, R.id.message).equals(messages[row]));
            // The dialog must be dismissed before the next row is opened.
            click(error, R.id.button_ok);
        }
    }

    @Test
    public void backLogsOut() throws Exception {
        open();
        assertEquals(1, device.openSessions());
        back();
        // Logging out finishes after back returns, so the session count is polled.
        waitFor("the session to end", () -> device.openSessions() == 0);
    }

    @Test
    public void theDetailTogglesScheduleAndWatchdogAndResets() throws Exception {
        Activity netio = open();
        assertTrue(slot(netio, 1).performLongClick());
        Activity detail = next();
        // In the detail of slot 1 (Router), row 0 is the schedule, row 1 the watchdog with its
        // target and timing, and row 2 the reset.
        assertTrue(detailText(detail, 0), detailText(detail, 0).contains("Schedule Never"));
        assertEquals("192.168.1.1\nevery 30s (timeout 10s)", detailText(detail, 1));

        View reset = detailItem(detail, 2);
        slide(reset);
        // During the reset the row swaps its slider for a disabled icon at level 1; the slider's
        // return marks the outlet back on.
        waitFor("the outlet to reset", () -> reset.findViewById(R.id.disabled_icon).getVisibility() == View.VISIBLE
                && level(reset, R.id.disabled_icon) == 1);
        waitFor("the outlet to come back on", () -> reset.findViewById(R.id.slider_holder).getVisibility() == View.VISIBLE);

        View watchdog = detailItem(detail, 1);
        slide(watchdog);
        // Router's watchdog starts on, so sliding turns it off.
        waitFor("the watchdog off", () -> level(watchdog, R.id.power_button) == 0);
        View schedule = detailItem(detail, 0);
        slide(schedule);
        // Enabling the schedule while Router is on asks to turn Router off, with the outlet name
        // filled into the title.
        assertEquals(String.format(detail.getString(R.string.netio_turn_off_outlet_title), "Router"),
                text(dialog(), R.id.title));
        click(dialog(), R.id.button_yes);
        waitFor("the schedule on", () -> level(schedule, R.id.power_button) == 1);
        synchronized (device) {
            assertTrue(device.outlet(2).scheduleEnabled);
            assertFalse(device.outlet(2).watchdog);
        }
        back();
        // Back on the list, the Router slot already shows its schedule on and its watchdog off.
        assertEquals(1, level(slot(netio, 1), R.id.timer_indicator));
        assertEquals(0, level(slot(netio, 1), R.id.watchdog_indicator));
    }

    @Test
    public void aScheduleThatStartsIsEnabledWithoutAskingToTurnTheOutletOff() throws Exception {
        Activity netio = open();
        assertTrue(slot(netio, 1).performLongClick());
        Activity detail = next();
        synchronized (device) {
            // Changes schedule 2 on the device; the wait below holds until the app's data reports
            // schedule index 1 enabled.
            device.schedule(2).to = LocalTime.MAX;
        }
        waitFor("the start to reach the app",
                () -> ((XmlSessionDataManager) NetioList.getSessionDataManager()).isScheduleEnabled(1));
        View schedule = detailItem(detail, 0);
        // Unlike in the Router detail test, no question is shown here and outlet 2 stays on.
        slide(schedule);
        waitFor("the schedule on", () -> level(schedule, R.id.power_button) == 1 && device.outlet(2).scheduleEnabled);
        assertEquals("", text(shown(), R.id.title));
        assertTrue(on(2));
    }
}

/*
 * Tests the list screen's start-up flow and its password dialog: the welcome dialog with its
 * licence checkbox, the list of stored entries, the application password, a debug level set
 * through the same dialog, and entry credentials surviving a password change. Persistence is
 * checked by calling newProcess and launch again, then looking at which dialog, if any, appears.
 * Each successful action in the password dialog ends with the app finishing, so tests restart
 * before checking its effect.
 */
package com.elsanor.netioid.netiolist;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elsanor.netioid.AppTestBase;
import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.ENetioType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import netio.stub.NetioStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetioListTest extends AppTestBase {

    @Test
    public void welcomeDialogRollsOutSectionsAndRemembersTheChoice() throws Exception {
        launch();
        Dialog welcome = dialog();
        View safety = welcome.findViewById(R.id.safety);
        // Sections start collapsed, and each tap on a title toggles them.
        assertEquals(View.GONE, safety.getVisibility());
        click(welcome.findViewById(R.id.safety_title));
        assertEquals(View.VISIBLE, safety.getVisibility());
        click(welcome.findViewById(R.id.safety_title));
        assertEquals(View.GONE, safety.getVisibility());

        Button ok = welcome.findViewById(R.id.button_ok);
        // OK is enabled only while the licence box is ticked.
        assertFalse(ok.isEnabled());
        click(welcome.findViewById(R.id.checkbox_licence));
        assertTrue(ok.isEnabled());
        click(welcome.findViewById(R.id.checkbox_licence));
        assertFalse(ok.isEnabled());
        acceptLicence(true);
        assertFalse(welcome.isShowing());

        newProcess();
        launch();
        // After the restart the latest dialog is still the old welcome, so no new dialog was shown
        // once the licence was accepted.
        assertEquals(welcome, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, top().findViewById(R.id.netioList_empty_button).getVisibility());
    }

    @Test
    public void cancellingTheWelcomeDialogClosesTheApp() throws Exception {
        launch();
        dialog().cancel();
        // Cancelling the welcome ends the app; idle runs the pending work before the check.
        idle();
        assertTrue(top().isFinishing());
    }

    @Test
    public void listShowsTheAddButtonUntilDevicesAreStored() throws Exception {
        startApp();
        View list = top().findViewById(R.id.netioList);
        assertEquals(View.VISIBLE, top().findViewById(R.id.netioList_empty_button).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        addDevice("Office", "office.example", 80, "admin", "admin", ENetioType.NETIO230);
        addDevice("Garage", "192.0.2.7", 8230, "admin", "admin", ENetioType.NETIO4);

        ListView rows = top().findViewById(R.id.netioList);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(2, rows.getAdapter().getCount());
        // Port 80 is left off the host column, while 8230 is appended as :8230.
        assertRow(rows, 0, "Office", "office.example");
        assertRow(rows, 1, "Garage", "192.0.2.7:8230");
    }

    private void assertRow(ListView rows, int position, String name, String host) {
        // Builds the row view straight from the adapter, with no recycled view.
        View row = rows.getAdapter().getView(position, null, rows);
        assertEquals(name, ((TextView) row.findViewById(R.id.session_name)).getText().toString());
        assertEquals(host, ((TextView) row.findViewById(R.id.hostname)).getText().toString());
    }

    @Test
    public void changingThePasswordClosesTheAppAndTheNextStartAsksForIt() throws Exception {
        launch();
        acceptLicence(true);
        menu(R.id.application_password);
        Dialog change = dialog();
        type(change, R.id.netioList_password_new, "secret1");
        type(change, R.id.netioList_password_confirm, "secret2");
        click(change, R.id.netioList_ok_button);
        // Differing entries give the mismatch error and leave the dialog open for a retry.
        assertEquals(top().getString(R.string.netioList_password_dialog_password_missmatch_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);

        type(change, R.id.netioList_password_confirm, "secret1");
        click(change, R.id.netioList_ok_button);
        assertEquals(top().getString(R.string.netioList_password_dialog_password_changed_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);
        // A successful change finishes the app.
        assertTrue(top().isFinishing());

        newProcess();
        launch();
        Dialog prompt = dialog();
        type(prompt, R.id.password_dialog_password, "wrong");
        click(prompt, R.id.password_dialog_ok_button);
        // A wrong password at start-up shows an error and finishes the app; cancelling the prompt
        // below does the same.
        assertEquals(top().getString(R.string.netioList_wrong_password_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);
        assertTrue(top().isFinishing());

        newProcess();
        launch();
        dialog().cancel();
        idle();
        assertTrue(top().isFinishing());

        // This launch follows without newProcess; the right password dismisses the prompt and
        // shows the empty list.
        launch();
        prompt = dialog();
        type(prompt, R.id.password_dialog_password, "secret1");
        click(prompt, R.id.password_dialog_ok_button);
        assertFalse(prompt.isShowing());
        assertFalse(top().isFinishing());
        assertEquals(View.VISIBLE, top().findViewById(R.id.netioList_empty_button).getVisibility());
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndAnEmptyNewOneRemovesThePrompt() throws Exception {
        launch();
        acceptLicence(true);
        changePassword("", "secret1");
        newProcess();
        launch();
        type(dialog(), R.id.password_dialog_password, "secret1");
        click(dialog(), R.id.password_dialog_ok_button);

        menu(R.id.application_password);
        Dialog change = dialog();
        type(change, R.id.netioList_password_old, "secret2");
        click(change, R.id.netioList_ok_button);
        // The old password must match the current one; after the error the dialog is dismissed by
        // hand.
        assertEquals(top().getString(R.string.netioList_password_dialog_wrong_password_title), text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);
        change.dismiss();

        changePassword("secret1", "");
        newProcess();
        launch();
        Dialog latest = ShadowDialog.getLatestDialog();
        // An empty new password removes the start-up prompt, so after the restart no dialog is
        // showing.
        assertTrue(latest == null || !latest.isShowing());
        assertEquals(View.VISIBLE, top().findViewById(R.id.netioList_empty_button).getVisibility());
    }

    private void changePassword(String old, String password) {
        // Fills in the old password, the new one and its confirmation, then confirms the result
        // dialog; callers restart afterwards because the app finishes.
        menu(R.id.application_password);
        Dialog change = dialog();
        type(change, R.id.netioList_password_old, old);
        type(change, R.id.netioList_password_new, password);
        type(change, R.id.netioList_password_confirm, password);
        click(change, R.id.netioList_ok_button);
        click(dialog(), R.id.button_ok);
        assertTrue(top().isFinishing());
    }

    @Test
    public void debugLevelIsStoredAndRemovedThroughThePasswordDialog() throws Exception {
        launch();
        acceptLicence(true);
        setDebugLevel("info");
        newProcess();
        launch();
        // The level stays set across a restart, where it is announced by a toast; setting none
        // removes it.
        assertEquals("Debug mode enabled.", ShadowToast.getTextOfLatestToast());

        setDebugLevel("none");
        // Clears the toast recorded at the earlier launch, so the next check only sees this
        // launch.
        ShadowToast.reset();
        newProcess();
        launch();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void setDebugLevel(String level) {
        menu(R.id.application_password);
        Dialog change = dialog();
        // These fixed old and new entries make the dialog set the debug level named in the
        // confirmation field rather than a password.
        type(change, R.id.netioList_password_old, "debug");
        type(change, R.id.netioList_password_new, "level");
        type(change, R.id.netioList_password_confirm, level);
        click(change, R.id.netioList_ok_button);
        assertEquals("Debug mode set", text(dialog(), R.id.title));
        click(dialog(), R.id.button_ok);
        assertTrue(top().isFinishing());
    }

    @Test
    public void storedDeviceCredentialsStillOpenAfterAPasswordChange() throws Exception {
        NetioStandIn device = device(NetioStandIn.Kind.NETIO230);
        launch();
        acceptLicence(true);
        addDevice("Office", "127.0.0.1", device.port(), "admin", "admin", ENetioType.NETIO230);
        // The password changes after the entry was stored, yet its stored credentials still log
        // in: the screen shows its ports and the device has one session.
        changePassword("", "secret1");
        newProcess();
        launch();
        type(dialog(), R.id.password_dialog_password, "secret1");
        click(dialog(), R.id.password_dialog_ok_button);

        Activity netio = openDevice(0);
        assertEquals(View.VISIBLE, netio.findViewById(R.id.netio_ports).getVisibility());
        assertEquals(1, device.openSessions());
    }
}

/*
 * Tests the screen that adds and edits device entries: detecting the device type on save, storing
 * credentials encrypted, refusing to save when detection fails, the HTTPS certificate steps, and
 * editing and deleting entries. Stored rows are read straight from the database through
 * NetioDbAdapter rather than from the list. The certificate fingerprint is recomputed from the
 * device's certificate so it can be compared with what the screen shows.
 */
package com.elsanor.netioid.netioedit;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.elsanor.netioid.AppTestBase;
import com.elsanor.netioid.R;
import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netiolist.NetioList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import netio.stub.NetioStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class NetioEditTest extends AppTestBase {

    @Test
    public void savingWithDetectStoresTheProbedTypeAndEncryptedCredentials() throws Exception {
        NetioStandIn netio4 = device(NetioStandIn.Kind.NETIO4);
        NetioStandIn netio230 = device(NetioStandIn.Kind.NETIO230);
        startApp();
        click(top().findViewById(R.id.netioList_empty_button));
        Activity edit = next();
        // With an empty name and UNKNOWN type, saving must probe the device for its type and fill
        // in a default title.
        fillDevice(edit, "", "127.0.0.1", netio4.port(), "admin", "secret", ENetioType.UNKNOWN);
        // The device answers only once the loading dialog has been seen.
        synchronized (netio4) {
            click(edit.findViewById(R.id.netioEdit_save));
            assertTrue(dialog().findViewById(R.id.spinner) != null);
        }
        // Once the lock is released the device answers, the probe completes and the edit screen
        // finishes.
        waitFor("the type probe", edit::isFinishing);
        closeFinished();
        addDevice("Cellar", "127.0.0.1", netio230.port(), "admin", "secret", ENetioType.UNKNOWN);

        assertEquals(2, ((ListView) top().findViewById(R.id.netioList)).getAdapter().getCount());
        try (Cursor rows = storedDevices()) {
            // The empty name was stored as Netio and the probed type as NETIO4.
            assertEquals("Netio", rows.getString(rows.getColumnIndexOrThrow("title")));
            assertEquals(ENetioType.NETIO4.ordinal(), rows.getInt(rows.getColumnIndexOrThrow("netio_type")));
            // The stored username differs from the typed one yet decrypts back to admin with the
            // app's crypto module; the password is likewise not stored as typed.
            String username = rows.getString(rows.getColumnIndexOrThrow("username"));
            assertNotEquals("admin", username);
            assertEquals("admin", NetioList.getSessionManager().getCryptoModule().decrypt(username));
            assertNotEquals("secret", rows.getString(rows.getColumnIndexOrThrow("password")));
            // The second row is the entry added afterwards, whose type was probed as NETIO230.
            rows.moveToNext();
            assertEquals("Cellar", rows.getString(rows.getColumnIndexOrThrow("title")));
            assertEquals(ENetioType.NETIO230.ordinal(), rows.getInt(rows.getColumnIndexOrThrow("netio_type")));
        }
    }

    @Test
    public void anUnreachableHostIsNotDetectedAndNothingIsStored() throws Exception {
        startApp();
        menu(R.id.add_netio);
        Activity edit = next();
        // closedPort() gives a port with nothing listening, so the probe gets no answer.
        fillDevice(edit, "Nowhere", "127.0.0.1", closedPort(), "admin", "admin", ENetioType.UNKNOWN);
        click(edit.findViewById(R.id.netioEdit_save));
        waitFor("the undetected error", () -> edit.getString(R.string.netioList_undetected_netio_type_title)
                .equals(text(dialog(), R.id.title)));
        // After a failed detection the screen stays open and the database stays empty.
        assertFalse(edit.isFinishing());
        try (Cursor rows = storedDevices()) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void httpsNeedsAnAcceptedCertificateBeforeSaving() throws Exception {
        NetioStandIn netio4 = device(NetioStandIn.Kind.NETIO4);
        startApp();
        menu(R.id.add_netio);
        Activity edit = next();
        CheckBox https = edit.findViewById(R.id.netioEdit_useHttps);
        View save = edit.findViewById(R.id.netioEdit_save);
        ((Spinner) edit.findViewById(R.id.type_spinner)).setSelection(ENetioType.NETIO230.ordinal());
        // The HTTPS box is offered only for NETIO4; idle lets the spinner's selection handling run
        // before visibility is checked.
        idle();
        assertEquals(View.GONE, https.getVisibility());
        ((Spinner) edit.findViewById(R.id.type_spinner)).setSelection(ENetioType.NETIO4.ordinal());
        idle();
        assertEquals(View.VISIBLE, https.getVisibility());
        // Ticking HTTPS sets the port to 443 and unticking restores 80; left ticked without a
        // certificate, saving is disabled.
        click(https);
        assertEquals("443", text(edit, R.id.netioEdit_netioPort));
        click(https);
        assertEquals("80", text(edit, R.id.netioEdit_netioPort));
        click(https);
        assertFalse(save.isEnabled());

        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioIp, "127.0.0.1");
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioPort, String.valueOf(closedPort()));
        // Fetching a certificate from a closed port shows the no-response error.
        click(edit.findViewById(R.id.netioEdit_certificateButton));
        waitFor("the no-answer error", () -> text(dialog(), R.id.message)
                .contains(edit.getString(R.string.netioEdit_certificate_no_response_error_message)));
        click(dialog(), R.id.button_ok);

        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioPort, String.valueOf(netio4.httpsPort()));
        click(edit.findViewById(R.id.netioEdit_certificateButton));
        waitFor("the certificate question", () -> edit.getString(R.string.netioEdit_certificate_accept_title)
                .equals(text(dialog(), R.id.title)));
        String fingerprint = fingerprint(netio4);
        // The accept question shows the full fingerprint. After Yes, the field shows its first and
        // last 8 characters joined by " ... ", and saving is enabled.
        assertTrue(text(dialog(), R.id.message).contains(fingerprint));
        click(dialog(), R.id.button_yes);
        assertEquals(fingerprint.substring(0, 8) + " ... " + fingerprint.substring(fingerprint.length() - 8),
                text(edit, R.id.netioEdit_certificateFingerprint));
        assertTrue(save.isEnabled());

        // Pressing the certificate button again clears the accepted certificate, so saving is
        // disabled again.
        click(edit.findViewById(R.id.netioEdit_certificateButton));
        assertEquals(edit.getString(R.string.netioEdit_certificate_none), text(edit, R.id.netioEdit_certificateFingerprint));
        assertFalse(save.isEnabled());
    }

    @Test
    public void editShowsTheStoredValuesAndDeleteRemovesTheEntry() throws Exception {
        startApp();
        addDevice("Office", "office.example", 8230, "admin", "secret", ENetioType.NETIO230);
        addDevice("Garage", "garage.example", 80, "root", "pw", ENetioType.NETIO230);

        contextMenu(0, R.id.edit);
        Activity edit = next();
        // The edit screen shows the stored values, with the password shown as typed.
        assertEquals("Office", text(edit, R.id.netioEdit_netioName));
        assertEquals("8230", text(edit, R.id.netioEdit_netioPort));
        assertEquals("admin", text(edit, R.id.netioEdit_netioUsername));
        assertEquals("secret", text(edit, R.id.netioEdit_netioPassword));
        assertEquals(ENetioType.NETIO230.ordinal(), ((Spinner) edit.findViewById(R.id.type_spinner)).getSelectedItemPosition());
        type(edit.getWindow().getDecorView(), R.id.netioEdit_netioName, "Main office");
        click(edit.findViewById(R.id.netioEdit_save));
        closeFinished();

        // Deleting row 1 (Garage) leaves only the renamed first entry, whose adapter item is its
        // title.
        contextMenu(1, R.id.delete);
        ListView rows = top().findViewById(R.id.netioList);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Main office", rows.getAdapter().getItem(0));
    }

    private Cursor storedDevices() {
        // Opens a fresh adapter on the application context; callers close the returned cursor with
        // try-with-resources.
        NetioDbAdapter db = new NetioDbAdapter(RuntimeEnvironment.getApplication()).open();
        return db.fetchAllNetioEntries();
    }

    private static String fingerprint(NetioStandIn device) throws Exception {
        // SHA-1 of the certificate's DER encoding, written as uppercase hex pairs joined by
        // colons: bytes 0A and FF give 0A:FF, and 20 bytes give 59 characters.
        byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(device.certificate().getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return hex.toString();
    }
}

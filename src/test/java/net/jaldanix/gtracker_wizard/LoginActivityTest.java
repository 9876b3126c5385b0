/*
 * Covers login, QR-scan checks, device naming and registration, and sharing against the server
 * replacement held by AppTest. Outcomes are read from Common's account arrays, the "loginData"
 * preferences, stored records via record(n), and the server's per-SID state. Each login call
 * builds a fresh activity and keeps its controller, so a test can drive that activity's lifecycle
 * afterwards.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * Controller of the activity most recently built by login; the share test uses it to simulate
     * returning from the share sheet.
     */
    ActivityController<LoginActivity> controller;

    /**
     * setup has already run the activity to resumed before the fields are filled. The login button
     * is found by its label text, and saveAccount sets the remember-account checkbox.
     */
    LoginActivity login(String email, String password, boolean saveAccount) {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        type(activity, R.id.txtEmail, email);
        type(activity, R.id.txtpassword, password);
        ((CheckBox) activity.findViewById(R.id.chkSaveAuuount)).setChecked(saveAccount);
        withText(activity, R.string.btnLogin).performClick();
        return activity;
    }

    /** The camera reads a QR code: the scanner hands its text back. */
    static void scan(Activity activity, Intent scanRequest, String text) {
        // Delivers the text to the activity's result handling as the reply to scanRequest, under
        // the "SCAN_RESULT" extra.
        shadowOf(activity).receiveResult(scanRequest, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void loginFetchesAccountStartsScannerAndIsRemembered() {
        LoginActivity activity = login("alice@home.example", "alice1234", true);
        assertEquals(activity.getString(R.string.adddevice), activity.getTitle().toString());
        // A successful login retitles the screen to adddevice and starts the scanner for a result.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // The account's IDs go into slot 0 of Common's arrays, and its additional info lists both
        // SIDs, 8988600001 and 8988600002.
        assertEquals("c-alice", Common.customerId[0]);
        assertEquals("u-alice", Common.UserID[0]);
        assertTrue(Common.szadditionalInfo[0].contains("8988600001,8988600002"));

        // A fresh activity shows the remembered email and password because the first login ticked
        // the checkbox.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("alice@home.example", text(again, R.id.txtEmail));
        assertEquals("alice1234", text(again, R.id.txtpassword));
    }

    @Test
    public void wrongPasswordShowsLoginFailEvenAfterAnEarlierLogin() {
        // The first login succeeds without remembering. Then a wrong email fails even though
        // Common still holds the earlier account. "loginData" stays empty despite the ticked
        // checkbox.
        assertNotNull(shadowOf(login("alice@home.example", "alice1234", false)).getNextStartedActivityForResult());
        LoginActivity activity = login("bob@home.example", "alice1234", true);
        assertEquals(activity.getString(R.string.loginfail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, app.getSharedPreferences("loginData", 0).getAll().size());
    }

    @Test
    public void scannedOwnDeviceIsCheckedNamedRegisteredAndStored() throws Exception {
        // OWN1 is stored first, so the later scan of SID 8988600001 is refused as already present.
        storeRecords(OWN1);
        LoginActivity activity = login("alice@home.example", "alice1234", false);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Three scans are rejected in turn, each with its own toast: a text with a different first
        // field, an SID not on the account (8988600003), and an SID already stored.
        scan(activity, scanner, "1," + "0A0B");
        assertEquals("這不是你的設備或是QRCode不正確.", ShadowToast.getTextOfLatestToast());
        scan(activity, scanner, "0,Device Type:GT02,SID:8988600003");
        assertEquals("設備擁有者不符!", ShadowToast.getTextOfLatestToast());
        scan(activity, scanner, "0,Device Type:GT01,SID:8988600001");
        assertEquals("設備已經存在,無法重複加入!", ShadowToast.getTextOfLatestToast());

        // An accepted scan fills type and SID and proposes the type plus "01" as name: GT05 gives
        // GT0501.
        scan(activity, scanner, "0,Device Type:GT05,SID:8988600002");
        assertEquals("GT05", text(activity, R.id.txtMyDeviceType));
        assertEquals("8988600002", text(activity, R.id.txtMySID));
        assertEquals("GT0501", text(activity, R.id.txtMyDeviceName));
        type(activity, R.id.txtMyDeviceName, "Dad");
        type(activity, R.id.txtMyPwd, "2222");
        // "Dad" is already OWN1's name, so saving is refused with devicenameduplicate and nothing
        // is registered.
        activity.findViewById(R.id.btnIgnore).performClick();
        assertEquals(activity.getString(R.string.devicenameduplicate), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.txtMyDeviceName, "Mum");
        activity.findViewById(R.id.btnIgnore).performClick();
        // After a valid save, the server holds the device's type and share password. The record is
        // appended as record 2 with DeviceName and Pwd added, and the screen returns to
        // MainActivity and finishes.
        assertEquals("GT05", server.deviceType("8988600002"));
        assertEquals("2222", server.sharePassword("8988600002"));
        assertEquals("0,Device Type:GT05,SID:8988600002,DeviceName:Mum,Pwd:2222", record(2));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareFromNamingSharesThenStoresAndReturnsAfterTheShareSheet() throws Exception {
        LoginActivity activity = login("alice@home.example", "alice1234", false);
        // Here nextStarted returns the scanner intent, which is passed back as the scan request.
        scan(activity, nextStarted(activity), "0,Device Type:GT05,SID:8988600002");
        type(activity, R.id.txtMyPwd, "2222");
        // Sharing keeps the proposed name GT0501.
        withText(activity, R.string.btnShare).performClick();

        // The record is stored by the time the chooser is up, but MainActivity must not start
        // until the user comes back (asserted null below).
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("0,Device Type:GT05,SID:8988600002,DeviceName:GT0501,Pwd:2222", record(1));
        assertNull(nextStarted(activity));

        // This lifecycle sequence stands in for the return from the share sheet; only then is
        // MainActivity started.
        controller.pause().stop().restart().start().resume();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}

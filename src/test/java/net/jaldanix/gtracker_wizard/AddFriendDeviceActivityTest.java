/*
 * Drives AddFriendDeviceActivity under Robolectric, with the shared helpers of AppTest. The tests
 * cover three things: scanned codes it refuses, a QR image opened through the FileDialog chain,
 * and the password and naming steps that add the device. Stored QR records are the fixtures, and
 * each test ends by checking the record the activity writes.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import iotserver.IotServer;

public class AddFriendDeviceActivityTest extends AppTest {

    /** The user picks the entry of this name in the file dialog shown last. */
    static void pick(String name) {
        // FileDialog opens a new dialog for each folder, so the latest dialog is the folder now on
        // screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(name);
        // A missing label fails here with its name, instead of clicking index -1.
        assertTrue(name + " not listed", index >= 0);
        shadowOf(dialog).clickOnItem(index);
    }

    @Test
    public void scannedQRCodeMustBeAFriendsNewDevice() {
        storeRecords(OWN1, FRIEND3);
        AddFriendDeviceActivity activity = Robolectric.buildActivity(AddFriendDeviceActivity.class).setup().get();
        assertEquals(activity.getString(R.string.addFriendDevice), activity.getTitle().toString());
        withText(activity, R.string.btnScanQRCode).performClick();
        Intent scanner = nextStarted(activity);
        // A code that starts with "0," has the form of an own-device record, and the activity
        // refuses it with a toast.
        LoginActivityTest.scan(activity, scanner, "0,Device Type:GT01,SID:8988600001");
        assertEquals("QRCode錯誤,非好友分享的設備", ShadowToast.getTextOfLatestToast());
        // This is FRIEND3 cut just before ",Device", which is the code that record was added with,
        // so the activity reports a duplicate.
        LoginActivityTest.scan(activity, scanner, FRIEND3.substring(0, FRIEND3.indexOf(",Device")));
        assertEquals("設備已經存在,無法重複加入!", ShadowToast.getTextOfLatestToast());
        // A friend code for a SID not yet stored is accepted, and the share-password field
        // appears.
        LoginActivityTest.scan(activity, scanner, "1," + IotServer.encode("8988600001"));
        assertTrue(activity.findViewById(R.id.txtPwd).isShown());
    }

    @Test
    public void friendQRImageIsLoadedThroughTheFileDialog() throws Exception {
        // The external storage root gets a Pictures folder with the generated QR image and a text
        // file, so both kinds of file can be picked.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        assertTrue(pictures.mkdirs());
        Common.GenericQRCode(pictures, IotServer.encode("8988600001"));
        assertTrue(new File(pictures, "notes.txt").createNewFile());

        AddFriendDeviceActivity activity = Robolectric.buildActivity(AddFriendDeviceActivity.class).setup().get();
        withText(activity, R.string.btnLoadQRCode).performClick();
        pick("Pictures");
        // notes.txt is listed and can be picked, so the refusal comes from the activity's toast
        // and not from the dialog's filter.
        pick("notes.txt");
        assertEquals("不支援的檔案格式", ShadowToast.getTextOfLatestToast());
        // ".." leads back to the start folder in a new dialog, which is why Pictures is picked
        // again.
        pick("..");
        pick("Pictures");
        // The QR image is read from the file and opens the same password step as a camera scan.
        pick("QRCodeImage.png");
        assertTrue(activity.findViewById(R.id.txtPwd).isShown());
    }

    @Test
    public void sharePasswordUnlocksTheDeviceWhichIsNamedAndStored() {
        // Two records are already stored, so the new device must land in slot 3.
        storeRecords(DeviceSettingTest.OWN2, OWN1);
        AddFriendDeviceActivity activity = Robolectric.buildActivity(AddFriendDeviceActivity.class).setup().get();
        withText(activity, R.string.btnScanQRCode).performClick();
        String qrCode = "1," + IotServer.encode("8988600003");
        LoginActivityTest.scan(activity, nextStarted(activity), qrCode);

        // A wrong password brings up the PwdErr dialog. The right one, 3333 as in FRIEND3, loads
        // the device's type, SID and default name.
        type(activity, R.id.txtPwd, "0000");
        withText(activity, R.string.btnOK).performClick();
        assertEquals(activity.getString(R.string.PwdErr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        type(activity, R.id.txtPwd, "3333");
        withText(activity, R.string.btnOK).performClick();
        assertEquals("GT02", text(activity, R.id.txtDeviceType));
        assertEquals("8988600003", text(activity, R.id.txtSID));
        assertEquals("GT0201", text(activity, R.id.txtDeviceName));

        type(activity, R.id.txtDeviceName, "");
        activity.findViewById(R.id.btnFinish).performClick();
        // An empty name is refused first. "Dad" is then refused because the stored OWN1 already
        // uses that name.
        assertEquals(activity.getString(R.string.inputdevicename), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.txtDeviceName, "Dad");
        activity.findViewById(R.id.btnFinish).performClick();
        assertEquals(activity.getString(R.string.devicenameduplicate), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.txtDeviceName, "Bob");
        activity.findViewById(R.id.btnFinish).performClick();
        // The new record adds to the scanned code the type, name and password, with "DeviceType:"
        // written without a space as in FRIEND3.
        assertEquals(qrCode + ",DeviceType:GT02,DeviceName:Bob,Pwd:3333", record(3));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

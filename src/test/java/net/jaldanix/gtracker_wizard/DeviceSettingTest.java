/*
 * Tests the device settings screen that MainActivity shows after a long press on a device and the
 * context-menu choice. openSettings performs that gesture. Each test then edits fields and checks
 * three places: the toast, the share password the IotServer replacement holds, and the QRCodeList
 * record. OWN2 is shared with the other test classes as a second own device.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import iotserver.IotServer;

public class DeviceSettingTest extends AppTest {

    static final String OWN2 = "0,Device Type:GT01,SID:8988600002,DeviceName:Mum,Pwd:2222";

    /** Long-press a device in a list, then pick devicesetting from the context menu. */
    static MainActivity openSettings(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // row() lays the list out first; without that the row views do not exist and getChildAt
        // returns null.
        android.view.View row = row(list, position);
        // The long-click listener returns false, so the event is not consumed and the context menu
        // can still open for the row.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, row, position, position));
        assertTrue(list.showContextMenuForChild(row));
        // Robolectric shows the context menu as an alert dialog; its item 0 is the devicesetting
        // entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return activity;
    }

    @Test
    public void saveChecksPasswordThenChangesServerAndRecord() {
        String daddy = "0,Device Type:GT01,SID:8988600002,DeviceName:Daddy,Pwd:2222";
        // The list shows the records in stored order, so position 1 is OWN1 ("Dad"), and record 1
        // gives a control that must stay unchanged.
        storeRecords(daddy, OWN1, FRIEND3);
        MainActivity activity = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.lstmydevice, 1);
        assertEquals(activity.getString(R.string.devicesetting), activity.getTitle().toString());
        assertEquals("GT01", text(activity, R.id.txtDevSetDeviceType));
        assertEquals("8988600001", text(activity, R.id.txtDevSetSID));
        assertEquals("Dad", text(activity, R.id.txtDevSetDeviceName));
        assertEquals("1111", text(activity, R.id.txtDevSetPwd));
        assertTrue(activity.findViewById(R.id.btnSetShare).isEnabled());

        ((CheckBox) activity.findViewById(R.id.chkShowChar)).setChecked(true);
        // Ticking the show-characters box switches the password field to plain text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((android.widget.TextView) activity.findViewById(R.id.txtDevSetPwd)).getInputType());
        ((Switch) activity.findViewById(R.id.Msgswitch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.Homeswitch)).setChecked(true);

        type(activity, R.id.txtDevSetDeviceName, "Papa");
        // The three-digit "567" is refused with inputSharePwdError and the server password stays
        // 1111, while the four-digit "5678" below passes.
        type(activity, R.id.txtDevSetPwd, "567");
        activity.findViewById(R.id.btnSaveDeviceSetting).performClick();
        assertEquals(activity.getString(R.string.inputSharePwdError), ShadowToast.getTextOfLatestToast());
        assertEquals("1111", server.sharePassword("8988600001"));

        type(activity, R.id.txtDevSetPwd, "5678");
        activity.findViewById(R.id.btnSaveDeviceSetting).performClick();
        assertEquals(activity.getString(R.string.saveSucc), ShadowToast.getTextOfLatestToast());
        assertEquals("5678", server.sharePassword("8988600001"));
        // Saving rewrites record 2 in place with the new name and password, and leaves record 1
        // alone.
        assertEquals("0,Device Type:GT01,SID:8988600001,DeviceName:Papa,Pwd:5678", record(2));
        assertEquals(daddy, record(1));
        // The two switches are stored as MsgOn and HomeLocationActive in the MapConfig
        // preferences, which the map screen reads.
        assertTrue(app.getSharedPreferences("MapConfig", Context.MODE_PRIVATE).getBoolean("MsgOn", false));
        assertTrue(app.getSharedPreferences("MapConfig", Context.MODE_PRIVATE).getBoolean("HomeLocationActive", false));
    }

    @Test
    public void shareOffersQRCodeOfEncodedSIDThenSaves() throws Exception {
        storeRecords(OWN1, OWN2);
        MainActivity activity = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.lstmydevice, 1);
        // The share button takes the password typed in the field, not the stored 2222.
        type(activity, R.id.txtDevSetPwd, "2468");
        activity.findViewById(R.id.btnSetShare).performClick();

        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.szinvitefriends), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real ACTION_SEND intent as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content scheme shows the file went out through the FileProvider branch of
        // FileUtil.getFileUri.
        assertEquals("content", uri.getScheme());
        File png = new File(activity.getExternalCacheDir(), "QRCodeImage.png");
        // The PNG left in the external cache decodes back to the friend form of the code: "1,"
        // followed by the encoded SID.
        assertEquals("1," + IotServer.encode("8988600002"), AddFriendDeviceActivity.scanQRCodeImage(BitmapFactory.decodeFile(png.getPath())));

        assertEquals("2468", server.sharePassword("8988600002"));
        assertEquals("0,Device Type:GT01,SID:8988600002,DeviceName:Mum,Pwd:2468", record(2));
        // Sharing also saves the password to the server and the record, and sets the global share
        // flag.
        assertTrue(Common.m_bShare);
    }

    @Test
    public void friendDeviceIsSavedButNotSharedBackListsAgainAndHomeIconOpensHomeSelection() {
        storeRecords(OWN1, FRIEND3);
        // FRIEND3 is the only friend record, so it is row 0 of the friend list.
        MainActivity activity = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.lstfrienddevice, 0);
        assertEquals("GT02", text(activity, R.id.txtDevSetDeviceType));
        assertEquals("8988600003", text(activity, R.id.txtDevSetSID));
        assertEquals("Bob", text(activity, R.id.txtDevSetDeviceName));
        assertFalse(activity.findViewById(R.id.btnSetShare).isEnabled());
        type(activity, R.id.txtDevSetDeviceName, "Rob");
        type(activity, R.id.txtDevSetPwd, "4444");
        activity.findViewById(R.id.btnSaveDeviceSetting).performClick();
        assertEquals(activity.getString(R.string.saveSucc), ShadowToast.getTextOfLatestToast());
        // For a friend device the password is changed on the server as well, and the record keeps
        // its "1,"-prefixed friend form.
        assertEquals("4444", server.sharePassword("8988600003"));
        assertEquals("1," + IotServer.encode("8988600003") + ",DeviceType:GT02,DeviceName:Rob,Pwd:4444", record(2));
        // The about item stays hidden while the settings page is up and returns once back leads to
        // the device list.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.about).isVisible());
        HomeSelectActivityTest.pressBack(activity);
        assertEquals(activity.getString(R.string.mnuDeviceList), activity.getTitle().toString());
        // The friend list is rebuilt from the saved record, so the new name shows.
        assertEquals(java.util.Arrays.asList("Rob"), items((ListView) activity.findViewById(R.id.lstfrienddevice)));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.about).isVisible());
        openSettings(activity, R.id.lstfrienddevice, 0);
        // The home icon on the settings page starts HomeSelectActivity and closes this screen.
        activity.findViewById(R.id.imgConfig).performClick();
        assertEquals(HomeSelectActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

/*
 * Opening a device from the device lists. A tap starts GoogleMapsActivity with the stored record
 * and ID extras. When the stored share password no longer matches, the screen instead asks for it
 * again, and a correct answer rewrites the record in place. tapDevice taps a row, waits for it to
 * fade, then returns whatever was started, or null.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

public class OpenDeviceTest extends AppTest {

    /** The user taps a device name and waits for its row to fade. */
    static Intent tapDevice(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row view is passed with the position as both position and id; waitFor comes from
        // AppTest.
        list.performItemClick(row(list, position), position, position);
        waitFor(Duration.ofSeconds(3));
        return nextStarted(activity);
    }

    @Test
    public void tappingOwnOrFriendDeviceOpensItsMap() {
        // OWN2 is stored first, so OWN1 sits at position 1 of the own list, because list order
        // follows storage order.
        storeRecords(DeviceSettingTest.OWN2, OWN1, FRIEND3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent map = tapDevice(activity, R.id.lstmydevice, 1);
        assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(OWN1, map.getStringExtra("QRCodeData_EXTRA"));
        // An own device gets IsActive true and FriendDevice 0, while a friend device below gets
        // false and 1. For d-0001 the device and entity IDs are the same.
        assertTrue(map.getBooleanExtra("IsActive_EXTRA", false));
        assertEquals(0, map.getIntExtra("FriendDevice_EXTRA", -1));
        assertEquals("d-0001", map.getStringExtra("DeviceID_EXTRA"));
        assertEquals("d-0001", map.getStringExtra("EntityID_EXTRA"));
        assertFalse(map.getStringExtra("Token_EXTRA").isEmpty());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        map = tapDevice(activity, R.id.lstfrienddevice, 0);
        assertEquals(FRIEND3, map.getStringExtra("QRCodeData_EXTRA"));
        assertFalse(map.getBooleanExtra("IsActive_EXTRA", true));
        assertEquals(1, map.getIntExtra("FriendDevice_EXTRA", -1));
        assertEquals("d-0003", map.getStringExtra("DeviceID_EXTRA"));
    }

    @Test
    public void changedSharePasswordIsAskedAgainAndStored() {
        // The stale record keeps Pwd:9999 for SID 8988600001, so tapping it opens no map and shows
        // the txtPwd2 prompt instead.
        String stale = "0,Device Type:GT01,SID:8988600001,DeviceName:Dad,Pwd:9999";
        storeRecords(FRIEND3, stale);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(tapDevice(activity, R.id.lstmydevice, 0));
        assertTrue(activity.findViewById(R.id.txtPwd2).isShown());
        // Back closes the prompt without finishing the screen, the list is unchanged, and a second
        // tap asks again.
        HomeSelectActivityTest.pressBack(activity);
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Dad"), items((ListView) activity.findViewById(R.id.lstmydevice)));
        assertNull(tapDevice(activity, R.id.lstmydevice, 0));

        // A wrong password shows PwdErr and leaves the stored record as it was.
        type(activity, R.id.txtPwd2, "1234");
        withText(activity, R.string.btnOK).performClick();
        assertEquals(activity.getString(R.string.PwdErr), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(stale, record(2));

        // The correct password replaces the record in place: OWN1 is now at position 2 and FRIEND3
        // stays at 1.
        type(activity, R.id.txtPwd2, "1111");
        withText(activity, R.string.btnOK).performClick();
        assertEquals(OWN1, record(2));
        assertEquals(FRIEND3, record(1));
        assertEquals(Arrays.asList("Dad"), items((ListView) activity.findViewById(R.id.lstmydevice)));
        assertEquals(Arrays.asList("Bob"), items((ListView) activity.findViewById(R.id.lstfrienddevice)));
    }
}

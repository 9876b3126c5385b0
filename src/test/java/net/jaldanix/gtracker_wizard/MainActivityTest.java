/*
 * Checks the start screen in its two modes: a setup wizard with add-device buttons when no records
 * are stored, and own and friend device lists when records exist. It also covers options-menu
 * switching between the two, the about dialog and the clear action. Records are seeded with
 * storeRecords before each activity is built, because the mode is chosen as the screen starts.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.Arrays;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithoutRecordsShowsSetupScreen() {
        // With no records the title is app_name, and adding an own device goes to LoginActivity
        // and finishes this screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        withText(activity, R.string.adddevice).performClick();
        Intent next = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A fresh instance is needed because the first one is finishing; the friend button opens
        // AddFriendDeviceActivity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        withText(activity, R.string.addFriendDevice).performClick();
        assertEquals(AddFriendDeviceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void optionsMenuSwitchesScreensAndDisablesTheCurrentOne() {
        // With no records both switch items are disabled.
        Menu menu = optionsMenu(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertFalse(menu.findItem(R.id.devicelist).isEnabled());
        assertFalse(menu.findItem(R.id.settingwizard).isEnabled());

        storeRecords(OWN1, FRIEND3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = optionsMenu(activity);
        // With records, only the item for the screen now shown is disabled.
        assertFalse(menu.findItem(R.id.devicelist).isEnabled());
        // Switching happens in place: the title and the adddevice button change without starting a
        // new activity.
        tap(menu, R.id.settingwizard);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        withText(activity, R.string.adddevice);

        menu = optionsMenu(activity);
        assertFalse(menu.findItem(R.id.settingwizard).isEnabled());
        tap(menu, R.id.devicelist);
        assertEquals(activity.getString(R.string.mnuDeviceList), activity.getTitle().toString());
        assertEquals(Arrays.asList("Dad"), items((ListView) activity.findViewById(R.id.lstmydevice)));
        assertEquals(Arrays.asList("Bob"), items((ListView) activity.findViewById(R.id.lstfrienddevice)));
    }

    @Test
    public void aboutShowsVersionAndClearKeepsOnlyLibAndPreferences() throws Exception {
        storeRecords(OWN1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(optionsMenu(activity), R.id.about);
        // The about dialog's message is exactly Common.g_szVersion.
        assertEquals(Common.g_szVersion, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A file planted in the files directory and one in the cache must both be deleted by
        // clear, while stored record 1 (OWN1) survives.
        File saved = new File(activity.getFilesDir(), "Dad_InstantMsg.dat");
        assertTrue(saved.createNewFile());
        File cached = new File(activity.getCacheDir(), "QRCodeImage.png");
        assertTrue(cached.createNewFile());
        tap(optionsMenu(activity), R.id.clear);
        assertFalse(saved.exists());
        assertFalse(cached.exists());
        assertEquals(OWN1, record(1));
        assertEquals("清除數據成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithRecordsListsOwnAndFriendDevices() {
        // The own list keeps storage order, Dad before Mum, with FRIEND3 stored between them and
        // shown only in the friend list.
        storeRecords(OWN1, FRIEND3, "0,Device Type:GT01,SID:8988600002,DeviceName:Mum,Pwd:2222");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.mnuDeviceList), activity.getTitle().toString());
        assertEquals(Arrays.asList("Dad", "Mum"), items((ListView) activity.findViewById(R.id.lstmydevice)));
        assertEquals(Arrays.asList("Bob"), items((ListView) activity.findViewById(R.id.lstfrienddevice)));
    }
}

/*
 * Drives the home-location map screen, and the back key on two device-adding screens, through
 * Robolectric. Results are read from the "MapConfig" preferences, from the map stub's camera
 * target, and from the next activity started. The app field and the map, text and nextStarted
 * helpers are inherited from AppTest.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeSelectActivityTest extends AppTest {

    /**
     * Sends only the key-down half of a back press. The screens tested here and in OpenDeviceTest
     * are expected to act on that event alone.
     */
    static void pressBack(android.app.Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mapCentresOnStoredHomeAndATappedPlaceIsSavedAsHome() {
        // Home coordinates are stored as strings. commit writes them synchronously, so they are in
        // place before the activity is built and reads them.
        SharedPreferences config = app.getSharedPreferences("MapConfig", 0);
        config.edit().putString("HomeLocation_latitude", "24.8").putString("HomeLocation_longitude", "121.01").commit();
        HomeSelectActivity activity = Robolectric.buildActivity(HomeSelectActivity.class).setup().get();
        assertEquals(activity.getString(R.string.map), activity.getTitle().toString());
        GoogleMap map = map(activity, R.id.mapHome);
        assertEquals(24.8, map.getCameraTarget().latitude, 1e-9);
        assertEquals(121.01, map.getCameraTarget().longitude, 1e-9);
        // The label shows two decimals: 24.8 appears as 24.80 and 121.01 stays 121.01.
        assertEquals("緯度: 24.80\n經度: 121.01", text(activity, R.id.txtlatlng));

        map.click(new LatLng(24.7655, 121.0451));
        // Only the label is rounded (24.7655 becomes 24.77, 121.0451 becomes 121.05); the save
        // below must keep the full tapped values.
        assertEquals("緯度: 24.77\n經度: 121.05", text(activity, R.id.txtlatlng));
        activity.findViewById(R.id.btnSaveAddress).performClick();
        assertEquals("24.7655", config.getString("HomeLocation_latitude", ""));
        assertEquals("121.0451", config.getString("HomeLocation_longitude", ""));
        assertEquals(activity.getString(R.string.SaveSucc), ShadowToast.getTextOfLatestToast());

        pressBack(activity);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Common.HomeLocation_latitude = 24.777003; // the app starts again
        Common.HomeLocation_longitude = 121.006219;
        activity = Robolectric.buildActivity(HomeSelectActivity.class).setup().get();
        // The new activity centres on the saved 24.7655 from the preferences, not on the latitude
        // just put into Common.
        assertEquals(24.7655, map(activity, R.id.mapHome).getCameraTarget().latitude, 1e-9);
        // Saving with no new tap leaves the stored latitude unchanged.
        activity.findViewById(R.id.btnSaveAddress).performClick();
        assertEquals("24.7655", config.getString("HomeLocation_latitude", ""));
    }

    @Test
    public void backFromAddingADeviceReturnsToTheStartScreen() {
        // Both device-adding screens must answer back by starting MainActivity and finishing
        // themselves.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pressBack(login);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        AddFriendDeviceActivity friend = Robolectric.buildActivity(AddFriendDeviceActivity.class).setup().get();
        pressBack(friend);
        assertEquals(MainActivity.class.getName(), nextStarted(friend).getComponent().getClassName());
        assertTrue(friend.isFinishing());
    }
}

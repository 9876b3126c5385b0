package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import iotserver.IotServer;

/**
 * Runs each test against a fresh IoT server replacement, with Common pointed at it and the
 * manifest's permissions granted as a user's "Allow" would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String OWN1 = "0,Device Type:GT01,SID:8988600001,DeviceName:Dad,Pwd:1111";
    static final String FRIEND3 = "1," + IotServer.encode("8988600003") + ",DeviceType:GT02,DeviceName:Bob,Pwd:3333";

    IotServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        server = IotServer.start();
        Common.iotServer = server.httpUrl();
        Common.iotServer1 = server.httpUrl();
        Common.iotServerWs = server.wsUrl();
        Common.sztoken[0] = "";
        Common.customerId[0] = "";
        Common.UserID[0] = "";
        Common.szadditionalInfo[0] = "";
        Common.m_szContents = "";
        Common.m_bShare = false;
        Common.m_bSettingDevice = false;
        Common.m_binHomeArea = false;
        Common.HomeLocation_latitude = 24.777003;
        Common.HomeLocation_longitude = 121.006219;
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // FileProvider keeps the folders it resolved in a static cache; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The phone's default notification sound, which the map screen plays.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    void storeRecords(String... records) {
        SharedPreferences.Editor editor = app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < records.length; i++)
            editor.putString("QRCodeData" + (i + 1), records[i]);
        editor.commit();
    }

    String record(int n) {
        return app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).getString("QRCodeData" + n, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run for a while, as the user waits. */
    static void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds, for at most 20 s of real time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The visible button (or other text view) showing this text. */
    static View withText(Activity activity, int textId) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), activity.getString(textId), found);
        assertTrue("no view shows " + activity.getString(textId), !found.isEmpty());
        return found.get(0);
    }

    private static void collect(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text, found);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    /** The row view the user touches in a list. */
    static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The map a map fragment of this screen holds, as its getMapAsync hands it on. */
    static GoogleMap map(FragmentActivity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The options menu the action bar holds, once it has caught up with the screen. */
    static Menu optionsMenu(Activity activity) {
        waitFor(Duration.ofMillis(100));
        return shadowOf(activity).getOptionsMenu();
    }

    /** The user taps a menu item. */
    static void tap(Menu menu, int itemId) {
        assertTrue("menu item not enabled", menu.findItem(itemId).isEnabled());
        menu.performIdentifierAction(itemId, 0);
    }
}

/*
 * Tests GoogleMapsActivity against the IotServer replacement. Each test opens the map the way
 * MainActivity would, feeds location samples with server.track, and checks the result: markers,
 * paths, battery icon, message bar, and the message logs in the files folder. Live updates arrive
 * off the main thread, so checks on them go through await. One shared controller lets @After
 * finish whichever map a test left open.
 */
package net.jaldanix.gtracker_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class GoogleMapsActivityTest extends AppTest {

    /**
     * Holds the last map opened by openMap; a test that reopens the map overwrites it, so only the
     * latest activity is finished after the test.
     */
    ActivityController<GoogleMapsActivity> controller;

    /** Opens the map of the device at this row of the own (or friend) list, as MainActivity does. */
    GoogleMapsActivity openMap(int listId, int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tapDevice returns the intent MainActivity would start for that row, so the map gets the
        // same extras as in the app.
        Intent intent = OpenDeviceTest.tapDevice(main, listId, position);
        controller = Robolectric.buildActivity(GoogleMapsActivity.class, intent).setup();
        // The 100 ms lets work the activity posts while starting run before the test looks at it.
        waitFor(Duration.ofMillis(100));
        return controller.get();
    }

    static GoogleMap map(GoogleMapsActivity activity) {
        return map(activity, R.id.map);
    }

    static Marker marker(GoogleMap map, String snippetOrTitle) {
        // Device markers are found by their time text and the home marker by "Home", so both
        // fields are tried. The method returns null when nothing matches, which callers check with
        // assertNotNull.
        for (Marker m : map.getMarkers())
            if (snippetOrTitle.equals(m.getSnippet()) || snippetOrTitle.equals(m.getTitle()))
                return m;
        return null;
    }

    @After
    public void closeMap() {
        if (controller != null)
            controller.get().finish();
    }

    /**
     * These are ARGB values sampled from marker icons: GREY shows an inactive device and BLUE an
     * active one, as the status test checks.
     */
    static final int BLUE = 0xff1e64dc, GREY = 0xff9696a0, RED = 0xffdc1e1e;

    /** The colour at the middle of a marker's icon: the placeholder art is one solid shape. */
    static int iconColor(Marker marker) {
        // Pixel (35, 37) lies inside the icon's solid shape, so it reads the fill colour rather
        // than the edge or the background.
        return marker.getIcon().getBitmap().getPixel(35, 37);
    }

    static int iconOf(GoogleMapsActivity activity, int imageViewId) {
        // The resource id the ImageView's drawable was created from, which tests compare with
        // R.mipmap battery icons.
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    static List<String> instantLog(GoogleMapsActivity activity, String deviceName) throws Exception {
        // Each device has its own log file named after it in the files folder. A missing file
        // counts as an empty log, so counts come out zero instead of throwing.
        File log = new File(activity.getFilesDir(), deviceName + "_InstantMsg.dat");
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    static long count(List<String> lines, String text) {
        // This counts lines that contain the text, so prefixes such as timestamps do not matter.
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    public void latestPositionPlacesMarkerBatteryAndTitle() throws Exception {
        storeRecords(OWN1, FRIEND3);
        GoogleMapsActivity activity = openMap(R.id.lstfrienddevice, 0);
        assertEquals("Bob", activity.getTitle().toString());
        // Before any track call, this friend device opens with the low-battery icon, and the power
        // warning is shown and logged once.
        assertEquals(R.mipmap.ic_bettary_low, iconOf(activity, R.id.powerStatus));
        String warning = activity.getString(R.string.szPowerWarning);
        assertEquals("08:00:00 " + warning, text(activity, R.id.txtMsg));
        assertEquals(1, count(instantLog(activity, "Bob"), "2025/12/01 08:00:00 " + warning));
        // Finishing here makes the second openMap build a fresh activity, which reloads the
        // samples recorded below.
        activity.finish();

        server.track("8988600003", 1764554400000L, 24.7861, 121.0121, 50, 10, 0);
        server.track("8988600003", 1764558000000L, 0, 0, 9, 0, 0);
        activity = openMap(R.id.lstfrienddevice, 0);
        GoogleMap map = map(activity);
        // The two markers are Home, at the home location AppTest sets, and the device at its last
        // usable sample.
        assertEquals(2, map.getMarkers().size());
        assertEquals(Common.HomeLocation_latitude, marker(map, "Home").getPosition().latitude, 1e-9);
        Marker device = marker(map, "2025/12/01 10:00:00");
        assertNotNull("the sample without a position is passed over", device);
        assertEquals(24.7861, device.getPosition().latitude, 1e-9);
        assertEquals(121.0121, map.getCameraTarget().longitude, 1e-9);
        // With 50 in the sample's battery slot the icon is mid, and no warning is shown.
        assertEquals(R.mipmap.ic_bettary_mid, iconOf(activity, R.id.powerStatus));
        assertEquals("", text(activity, R.id.txtMsg));
    }

    @Test
    public void liveSamplesMoveMarkerAndLogHelpLowBatteryAndHomeCrossings() throws Exception {
        // Home-area checks are switched on before the map opens so the crossing messages appear.
        app.getSharedPreferences("MapConfig", 0).edit().putBoolean("HomeLocationActive", true).commit();
        storeRecords(OWN1);
        GoogleMapsActivity activity = openMap(R.id.lstmydevice, 0);
        GoogleMap map = map(activity);
        String inHome = activity.getString(R.string.szinHomeArea);
        String help = activity.getString(R.string.szHelp);
        String outHome = activity.getString(R.string.szoutHomeArea);
        long now = new Date().getTime();

        // This sample sits about 0.0002 degrees from the home location AppTest sets, so it counts
        // as inside the home area.
        server.track("8988600001", now, 24.7772, 121.0063, 80, 5, 0);
        await(() -> text(activity, R.id.txtMsg).contains(inHome));
        // The last argument of 1 is logged and shown as a help event.
        server.track("8988600001", now + 1000, 24.7773, 121.0064, 80, 5, 1);
        await(() -> text(activity, R.id.txtMsg).contains(help));
        // Moving to 24.79, 121.02 leaves the home area, and the battery value of 10 adds the power
        // warning.
        server.track("8988600001", now + 2000, 24.7900, 121.0200, 10, 20, 0);
        await(() -> text(activity, R.id.txtMsg).contains(outHome));

        List<String> log = instantLog(activity, "Dad");
        // Each event appears once in the log, even though the message bar was checked only for
        // three of them.
        assertEquals(1, count(log, inHome));
        assertEquals(1, count(log, help));
        assertEquals(1, count(log, activity.getString(R.string.szPowerWarning)));
        assertEquals(1, count(log, outHome));
        assertEquals(R.mipmap.ic_bettary_low, iconOf(activity, R.id.powerStatus));
        // The device marker is moved rather than added, so the count stays at two.
        assertEquals(2, map.getMarkers().size());
        assertEquals(24.79, map.getMarkers().get(1).getPosition().latitude, 1e-9);
    }

    @Test
    public void statusCheckFollowsTheDeviceGoingOnAndOffLine() throws Exception {
        storeRecords(OWN1, FRIEND3);
        GoogleMapsActivity activity = openMap(R.id.lstfrienddevice, 0);
        GoogleMap map = map(activity);
        // The friend device starts inactive, so its marker is grey.
        Marker device = marker(map, "2025/12/01 08:00:00");
        assertEquals(GREY, iconColor(device));

        server.setActive("8988600003", true);
        // The status task is run by hand instead of waiting for its schedule; the same marker
        // object turns blue.
        activity.ChkDeviceIsActive_task.run();
        assertEquals(BLUE, iconColor(device));
        server.track("8988600003", new Date().getTime(), 24.80, 120.98, 60, 3, 0);
        await(() -> map.getMarkers().size() == 2 && map.getMarkers().get(1).getPosition().latitude == 24.80);

        server.setActive("8988600003", false);
        activity.ChkDeviceIsActive_task.run();
        // When the device goes offline, the progress text with szLocationing appears.
        assertTrue(activity.findViewById(R.id.txtprogressBar).isShown());
        assertEquals(activity.getString(R.string.szLocationing), text(activity, R.id.txtprogressBar));
        activity.finish();

        storeRecords(DeviceSettingTest.OWN2);
        activity = openMap(R.id.lstmydevice, 0);
        // With only one marker on this map, the status check below still hides the progress text
        // for an active device.
        assertEquals(1, map(activity).getMarkers().size());
        server.setActive("8988600002", true);
        activity.ChkDeviceIsActive_task.run();
        assertFalse(activity.findViewById(R.id.txtprogressBar).isShown());
    }

    static void pickDate(GoogleMapsActivity activity, int fieldId, int year, int month, int day) {
        activity.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so the 1-based month is reduced by one: 11 becomes 10.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the dialog's callback write the chosen value into the field
        // before the test reads it.
        idle();
    }

    static void pickTime(GoogleMapsActivity activity, int fieldId, int hour, int minute) {
        activity.findViewById(fieldId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void historyReplayDrawsOneColourADayAndLogsEvents() throws Exception {
        // One day is 86 400 000 ms. The second sample of each day comes 600 000 ms (ten minutes)
        // later.
        long day = 86400000L, noon = 1761969600000L; // 2025/11/01 12:00 GMT+8
        for (int d = 0; d < 3; d++) {
            server.track("8988600001", noon + d * day, 24.70 + d * 0.01, 121.0, 80, 10, 0);
            // Day 1's second sample has battery 10, which is logged as a power warning, and day
            // 2's second sample has the help flag.
            server.track("8988600001", noon + d * day + 600000, 24.701 + d * 0.01, 121.001, d == 1 ? 10 : 80, 10, d == 2 ? 1 : 0);
        }
        storeRecords(OWN1);
        GoogleMapsActivity activity = openMap(R.id.lstmydevice, 0);
        GoogleMap map = map(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        tap(menu, 2);
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd");
        date.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // With no range chosen yet, the dialog offers today as the end and three days back as the
        // start, both formatted in GMT+8.
        assertEquals(date.format(new Date()), text(activity, R.id.edtEndDate));
        assertEquals(date.format(new Date(new Date().getTime() - 3 * day)), text(activity, R.id.edtStartDate));
        withText(activity, R.string.btnCancel).performClick();
        server.track("8988600001", new Date().getTime(), 24.75, 121.0, 80, 10, 0);
        // After Cancel, live samples still move the device marker.
        await(() -> lastMarker(map).getPosition().latitude == 24.75);

        tap(menu, 2);

        pickDate(activity, R.id.edtStartDate, 2025, 11, 1);
        pickTime(activity, R.id.edtStartTime, 0, 0);
        pickDate(activity, R.id.edtEndDate, 2025, 11, 4);
        pickTime(activity, R.id.edtEndTime, 0, 0);
        assertEquals("2025/11/01", text(activity, R.id.edtStartDate));
        assertEquals("00:00", text(activity, R.id.edtStartTime));
        withText(activity, R.string.btnReplay).performClick();

        assertNotNull(marker(map, "Home"));
        List<PolylineOptions> paths = map.getPolylines();
        // Each day is one polyline, coloured green, blue and red in turn. Paths come newest day
        // first and, within a path, the later sample first. So for i = 0 (day 2), point 1 is its
        // first sample at 24.70 + 2 × 0.01 = 24.72.
        assertEquals(3, paths.size());
        int[] colours = {Color.GREEN, Color.BLUE, Color.RED};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], paths.get(i).getColor());
            assertEquals(2, paths.get(i).getPoints().size());
            assertEquals(24.72 - i * 0.01, paths.get(i).getPoints().get(1).latitude, 1e-9);
        }
        // Events found during replay are written to HistoryMsg.dat, apart from the per-device live
        // logs.
        List<String> log = Files.readAllLines(new File(activity.getFilesDir(), "HistoryMsg.dat").toPath());
        assertEquals(1, count(log, "2025/11/03 12:10:00 " + activity.getString(R.string.szHelp)));
        assertEquals(1, count(log, "2025/11/02 12:10:00 " + activity.getString(R.string.szPowerWarning)));

        tap(menu, 2);
        // Reopening the range dialog keeps the end date chosen for the last replay.
        assertEquals("2025/11/04", text(activity, R.id.edtEndDate));
        withText(activity, R.string.btnCancel).performClick();
        assertTrue(activity.findViewById(R.id.txtMsg).isShown());
        // Menu item 1 leaves replay: the polylines are cleared, and the Home and device markers
        // are back.
        tap(menu, 1);
        assertEquals(0, map.getPolylines().size());
        assertEquals(2, map.getMarkers().size());
        server.track("8988600001", new Date().getTime() + 1000, 24.76, 121.0, 80, 10, 0);
        await(() -> lastMarker(map).getPosition().latitude == 24.76);
        // Later live samples move the existing marker rather than adding one.
        assertEquals(2, map.getMarkers().size());
    }

    static Marker lastMarker(GoogleMap map) {
        return map.getMarkers().get(map.getMarkers().size() - 1);
    }

    @Test
    public void messagesSwitchIsStoredAndLogEntriesShowTheirPlace() throws Exception {
        storeRecords(OWN1, FRIEND3);
        GoogleMapsActivity activity = openMap(R.id.lstfrienddevice, 0);
        GoogleMap map = map(activity);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Menu item 3 toggles messages; its checked state and the MsgOn preference follow each
        // tap.
        tap(menu, 3);
        assertEquals(activity.getString(R.string.MsgOn), ShadowToast.getTextOfLatestToast());
        assertTrue(menu.findItem(3).isChecked());
        assertTrue(app.getSharedPreferences("MapConfig", 0).getBoolean("MsgOn", false));
        tap(menu, 3);
        assertEquals(activity.getString(R.string.MsgOff), ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("MapConfig", 0).getBoolean("MsgOn", true));

        // Tapping the message bar opens the list of logged entries.
        activity.findViewById(R.id.txtMsg).performClick();
        ListView list = activity.findViewById(R.id.MsgList);
        assertEquals(Arrays.asList("2025/12/01 08:00:00 " + activity.getString(R.string.szPowerWarning) + " ()"), items(list));
        // Picking an entry returns to the message bar and centres the map on that entry's place.
        // The marker added there takes the date and time joined with no space as its text.
        list.performItemClick(row(list, 0), 0, 0);
        assertTrue(activity.findViewById(R.id.txtMsg).isShown());
        assertEquals(24.8010, map.getCameraTarget().latitude, 1e-9);
        assertNotNull(marker(map, "2025/12/0108:00:00"));

        // Menu item 4 shows the same message list.
        tap(menu, 4);
        assertEquals(1, items((ListView) activity.findViewById(R.id.MsgList)).size());
        // The first back closes the list; the second leaves the map for MainActivity and finishes
        // it.
        HomeSelectActivityTest.pressBack(activity);
        assertTrue(activity.findViewById(R.id.txtMsg).isShown());
        HomeSelectActivityTest.pressBack(activity);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activeDeviceMarkerSendsChosenSoundAndInactiveOneShowsItsTime() throws Exception {
        storeRecords(OWN1, FRIEND3);
        GoogleMapsActivity activity = openMap(R.id.lstmydevice, 0);
        GoogleMap map = map(activity);
        assertEquals(R.mipmap.ic_bettary_high, iconOf(activity, R.id.powerStatus));
        // A click on the Home marker is not consumed, so the map's default handling applies.
        assertFalse(map.clickMarker(marker(map, "Home")));
        Marker device = marker(map, "2025/12/01 09:00:00");
        assertTrue(map.clickMarker(device));
        AlertDialog sounds = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the active device lists five sounds. Picking index 2 sends the setGpio command
        // with bz 3.
        assertEquals(5, shadowOf(sounds).getItems().length);
        shadowOf(sounds).clickOnItem(2);
        // The command reaches the server off the main thread, so the test polls for it.
        await(() -> !commands().isEmpty());
        assertEquals("{\"method\":\"setGpio\",\"params\":\"{\\\"bz\\\":3}\"}", commands().get(0));

        server.setActive("8988600001", false);
        assertTrue(map.clickMarker(device));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String failed = activity.getString(R.string.szPlaySoundFail);
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // With the device inactive, a sound pick only shows the failure toast, and no second
        // command is recorded.
        assertEquals(1, commands().size());

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        activity.findViewById(R.id.MyLocation).performClick();
        // MyLocation recentres the camera on the device even after the camera was moved away to
        // 0,0.
        assertEquals(24.7853, map.getCameraTarget().latitude, 1e-9);
        activity.finish();

        activity = openMap(R.id.lstfrienddevice, 0);
        map = map(activity);
        // A click on a friend's inactive device shows an info dialog with its name and time
        // instead of the sound list.
        assertTrue(map.clickMarker(marker(map, "2025/12/01 08:00:00")));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("2025/12/01 08:00:00"));
    }

    List<String> commands() {
        // The server call throws a checked exception, which is wrapped here so commands() can be
        // used inside the BooleanSupplier lambdas that await takes.
        try {
            return server.commands("8988600001");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

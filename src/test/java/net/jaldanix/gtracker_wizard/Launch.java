/*
 * Runs the whole app once under Robolectric against a local IoT server replacement. main hands the
 * single test to JUnit. start points Common's three server addresses at the local server before
 * the launcher activity is built, then prints every visible text on the launcher screen and stops
 * the server.
 */
package net.jaldanix.gtracker_wizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import iotserver.IotServer;

/**
 * The start (not a test): runs the IoT server replacement, points Common at it, grants what the
 * manifest asks for as a user's "Allow" would, opens the launcher activity and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        // The exit code is 0 only when the run succeeded and 1 otherwise, so a calling script can
        // test the outcome.
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        IotServer server = IotServer.start();
        // iotServer and iotServer1 both get the HTTP address; iotServerWs gets the WebSocket
        // address.
        Common.iotServer = server.httpUrl();
        Common.iotServer1 = server.httpUrl();
        Common.iotServerWs = server.wsUrl();
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS makes requestedPermissions hold the manifest's permission list, which is
        // then granted in one call.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the package's launch intent rather than named here, so
        // a launcher change in the manifest is followed without edits.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("IoT server replacement: " + server.httpUrl() + " and " + server.wsUrl());
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE hides its whole subtree. Buttons
     * are TextViews, so their labels print too, while empty texts are skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

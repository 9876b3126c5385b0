package net.jaldanix.gtracker_wizard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service started and stopped by MainActivity; it binds to nothing.
 */
public class GtrackerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

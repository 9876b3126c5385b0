package net.jaldanix.gtracker_wizard.API;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileUtil {

    /**
     * A Uri of the file that another app can read: from Android 7.0 through the app's FileProvider
     * (file:// Uris may no longer leave the app), before that the plain file Uri. The type is not
     * part of the Uri; the share intent carries it.
     */
    public static Uri getFileUri(Context context, String type, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        return Uri.fromFile(file);
    }
}

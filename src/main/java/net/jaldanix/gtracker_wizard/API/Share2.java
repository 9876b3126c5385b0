/*
 * A Builder gathers the activity, the MIME type (by default any type), the file Uri and the
 * chooser title. build() copies them into final fields. shareBySystem then sends one ACTION_SEND
 * intent through a chooser. The builder has no checks, so a missing Uri or title goes out
 * unchanged.
 */
package net.jaldanix.gtracker_wizard.API;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers one file to other apps through the system's share chooser.
 */
public class Share2 {

    private final Activity activity;
    private final String contentType;
    private final Uri shareFileUri;
    private final String title;

    private Share2(Builder builder) {
        activity = builder.activity;
        contentType = builder.contentType;
        shareFileUri = builder.shareFileUri;
        title = builder.title;
    }

    public void shareBySystem() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(contentType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static class Builder {
        private final Activity activity;
        /**
         * This wildcard stays as the type unless setContentType replaces it.
         */
        private String contentType = "*/*";
        private Uri shareFileUri;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setShareFileUri(Uri shareFileUri) {
            this.shareFileUri = shareFileUri;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Share2 build() {
            return new Share2(this);
        }
    }
}

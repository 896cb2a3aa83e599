// Stand-in for Firebase Analytics (not served by any registry): events are written to the log, not sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Logs each event, with its parameters, under the tag "FirebaseAnalytics". */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * Ignores the context, which Firebase uses to set up its instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only logs the event here; Firebase also stores it and uploads it.
     */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("Logging event: ").append(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, text.append('}').toString());
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";

        private Param() {
        }
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }
}

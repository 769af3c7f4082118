// Stand-in for Google Cloud Messaging, the push service. No push server can be reached here, so
// register answers a token made from the sender id and the app, the same for the same pair.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        String app = mContext.getPackageName();
        // Never throws IOException here; the real call does when the server can't be reached.
        String key = String.join(",", senderIds) + "@" + app;
        return app + ":" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}

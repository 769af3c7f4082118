// Stand-in for Google Play services' advertising-ID service. Where Google Play services is
// installed it answers a random ID made once for the device and kept; elsewhere it can't be reached.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services is not available");
        }
        // The ID lives in this app's private preferences, so each app gets its own, unlike the
        // real advertising ID shared across apps.
        SharedPreferences prefs = context.getSharedPreferences("adid_service", Context.MODE_PRIVATE);
        String id = prefs.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adid", id).commit();
        }
        return new Info(id);
    }
}

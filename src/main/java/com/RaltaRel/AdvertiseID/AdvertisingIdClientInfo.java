/*
 * Wraps the Play services advertising ID in an immutable AdInfo. getAdvertisingIdInfo checks the
 * calling thread before it makes the blocking call.
 */
package com.RaltaRel.AdvertiseID;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising ID, asked of Google Play services' advertising-ID service. It blocks, so it may
 * not be called on the UI thread.
 */
public final class AdvertisingIdClientInfo {

    public static final class AdInfo {
        private final String advertisingId;

        AdInfo(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }

    /** Throws where the service can't be reached, or on the UI thread. */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // A thread with no looper gets null from myLooper, which differs from the main looper, so
        // such a thread passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        return new AdInfo(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
    }
}

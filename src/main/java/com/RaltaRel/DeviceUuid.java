/*
 * The ID is settled once, in the constructor. A stored value wins; otherwise one is derived,
 * written back and then parsed, so every later object reads the same string.
 */
package com.RaltaRel;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The device's stable ID: a name-based UUID of ANDROID_ID, or a random UUID where the device has
 * none. The first one made is kept in the app's preferences, so every call and start gives it.
 */
public class DeviceUuid {
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The same ANDROID_ID always maps to the same name-based UUID, so clearing the
            // preferences gives the old ID back. Only the random case changes after a clear.
            UUID made = (androidId == null || androidId.isEmpty())
                    ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
            id = made.toString();
            // commit writes synchronously, so the value is stored before the constructor returns.
            prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
        }
        uuid = UUID.fromString(id);
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}

// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): the values the service
// sends are read from the app's assets file remote_config.json (a flat JSON object).
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private JSONObject values = new JSONObject();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
            try (InputStream in = ActivityThread.currentApplication().getAssets().open("remote_config.json")) {
                instance.values = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } catch (Exception e) {
                Log.w("FirebaseRemoteConfig", "no remote_config.json: " + e);
            }
        }
        return instance;
    }

    // a missing key gives "", false or 0, as in Firebase
    public String getString(String key) {
        return values.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            // An unparsable value gives 0 in this stub, unlike Firebase, which throws
            // IllegalArgumentException.
            return 0L;
        }
    }
}

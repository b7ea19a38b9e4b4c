// Stand-in for Firebase Remote Config (not served here): fetchAndActivate reads the values from the
// replacement server in stubs/server (GET {remoteConfigurationHost}/firebase/remote-config, answering
// {"entries":{"key":"value"}}), at the host the project's environment file gives.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.lormeren.appengine.configuration.EnvironmentManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, FirebaseRemoteConfigValue> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        FirebaseRemoteConfigValue value = values.get(key);
        return value == null ? new Value("") : value;
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        return new HashMap<>(values);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are stored but never read, so every fetchAndActivate call goes to the
        // server, whereas Firebase throttles fetches by the minimum interval.
        this.settings = settings;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        EnvironmentManager.remoteConfigurationHost() + "/firebase/remote-config").openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() != 200) {
                    throw new IllegalStateException("Remote config fetch failed: HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
                in.close();
                JSONObject entries = new JSONObject(body.toString("UTF-8")).getJSONObject("entries");
                synchronized (this) {
                    values.clear();
                    for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, new Value(entries.getString(key)));
                    }
                }
                // The result is always true on success here, while Firebase gives false when the
                // fetched values were already activated.
                source.setResult(true);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    private static class Value implements FirebaseRemoteConfigValue {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        @Override
        public String asString() {
            return value;
        }

        @Override
        public double asDouble() {
            return value.isEmpty() ? 0 : Double.parseDouble(value);
        }

        @Override
        public boolean asBoolean() {
            // Only "true" in any case and "1" give true, and anything else gives false; Firebase
            // also accepts forms such as "yes" and throws on text it cannot read.
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }

        @Override
        public String toString() {
            return value;
        }
    }
}

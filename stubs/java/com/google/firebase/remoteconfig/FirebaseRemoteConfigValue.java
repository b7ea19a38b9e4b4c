// Stand-in for Firebase Remote Config (not served here): one fetched value.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    double asDouble();

    boolean asBoolean();
}

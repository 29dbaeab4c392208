// Stand-in for Firebase's FirebaseInstanceId (a sign-in/messaging service that can't be had here):
// it hands out one random token for this install, which the app sends with its login.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The instance's token. */
    public String getToken() {
        return token;
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: this app instance's registration
 * token, a random token made on first request and kept for the run, given as a (served)
 * play-services-tasks Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** With auto-init on, the token is made at once rather than on the first request. */
    public void setAutoInitEnabled(boolean enable) {
        if (enable) getToken();
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }
}

/*
 * Stand-in for the Firebase instance id client, whose builds before AndroidX are not served and
 * which needs Google Play services on the device. It gives one token for the install (a random
 * id made the first time it is asked for) and hands it back through a real play-services-tasks
 * Task.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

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

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult());
    }

    public String getToken() {
        return token;
    }
}

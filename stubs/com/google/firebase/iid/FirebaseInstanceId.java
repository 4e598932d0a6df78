// Stand-in for Firebase Instance ID (FirebaseInstanceId): a completed task with a token made once
// per process; no Firebase, nothing is registered anywhere.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String TOKEN = "local:" + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.<InstanceIdResult>forResult(() -> TOKEN);
    }

    /** The older form: the token at once. */
    public String getToken() {
        return TOKEN;
    }
}

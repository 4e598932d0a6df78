// Stand-in for Firebase Instance ID (InstanceIdResult); no Firebase.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}

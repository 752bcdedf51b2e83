// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase is not served by any registry
// here): holds the device's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}

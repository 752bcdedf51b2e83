// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics is not served by any registry
// here): a kit that Fabric.with accepts and that reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}

// Stand-in for com.facebook.FacebookSdk (the Facebook SDK is not served by any registry here, and
// no Facebook server is reached).
//
// Who may sign in: only the person that the system property "renroria.facebook.user" names (set it
// on the start command, -Drenroria.facebook.user=..., or in a test with System.setProperty). Its
// value is "ID[,EMAIL[,NAME]]": the Facebook user id, then optionally the e-mail and the name that
// the Graph "me" request answers (e.g. "1000001,ana@example.org,Ana Pop"). The access token given
// to that person is "standin-fb-ID". With the property unset or empty, every login answers
// cancelled.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** System property naming the one person this stand-in signs in (see above). */
    public static final String USER_PROPERTY = "renroria.facebook.user";

    /**
     * Unlike the SDK, this initializes nothing.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}

// Stand-in for com.facebook.AccessToken (the Facebook SDK is not served by any registry here): the
// token of the person named by the system property "renroria.facebook.user" (format in
// FacebookSdk), made when that person signs in; it lasts 60 days.
package com.facebook;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AccessToken {

    private static final long LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static volatile AccessToken sCurrentAccessToken;

    private final String mUserId;
    private final String mEmail;
    private final String mName;
    private final Date mExpires;

    private AccessToken(String userId, String email, String name, Date expires) {
        mUserId = userId;
        mEmail = email;
        mName = name;
        mExpires = expires;
    }

    /** The token for the person the system property names now, or null when it names nobody. */
    static AccessToken forNamedUser() {
        return forUser(System.getProperty(FacebookSdk.USER_PROPERTY));
    }

    /** The token for the person "ID[,EMAIL[,NAME]]" describes, or null for none. */
    static AccessToken forUser(String spec) {
        spec = spec == null ? "" : spec.trim();
        if (spec.isEmpty()) {
            return null;
        }
        String[] parts = spec.split(",", 3);
        return new AccessToken(parts[0].trim(),
                parts.length > 1 ? parts[1].trim() : "",
                parts.length > 2 ? parts[2].trim() : "",
                new Date(System.currentTimeMillis() + LIFETIME_MILLIS));
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }

    /** Renews the current token when the property still names its person; else leaves it. */
    public static void refreshCurrentAccessTokenAsync() {
        AccessToken current = sCurrentAccessToken;
        AccessToken named = forNamedUser();
        if (current != null && named != null && named.mUserId.equals(current.mUserId)) {
            sCurrentAccessToken = named;
        }
    }

    public String getToken() {
        return "standin-fb-" + mUserId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Date getExpires() {
        return mExpires;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }

    String getEmail() {
        return mEmail;
    }

    String getName() {
        return mName;
    }
}

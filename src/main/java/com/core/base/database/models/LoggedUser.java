/*
 * Keeps the profile of the signed-in user in memory: server id, username, phone, name, email,
 * remote photo URL, local photo file name, birthday, gender and the two verification flags. The
 * TAG constants name the keys this profile uses in server messages, and the GENDER constants are
 * the only values setGender will store. clean puts every field back to the same defaults its
 * declaration gives it, so the same instance can be reused after sign-out; a field added later
 * must also be reset there.
 */
package com.core.base.database.models;

public class LoggedUser {

    // Tags for server communication
    public static final String TAG_ID = "id";
    public static final String TAG_USER_NAME = "username";
    public static final String TAG_PHONE = "phone";
    public static final String TAG_NAME = "name";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_PHOTO = "photo";
    public static final String TAG_BIRTHDAY = "birthday";
    public static final String TAG_VERIFIED_PHONE = "verified_phone";
    public static final String TAG_VERIFIED_EMAIL = "verified_email";
    public static final String TAG_PHOTO_LOCAL = "local_photo";

    public static final String TAG_GENDER = "gender";
    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";
    public static final String GENDER_OTHER = "other";

    // Fields values
    private long mUserServerId = -1;
    private String mUserName = "";
    private String mPhone = "";

    private String mName = "";
    private String mEmail = "";
    private String mRemotePhotoUrl = "";
    private String mLocalPhotoFileName = "";

    private String mBirthday = "";
    /**
     * Empty only before the first setGender call or after clean; setGender itself never stores an
     * empty string.
     */
    private String mGender = "";
    private boolean mVerifiedPhone = false;
    private boolean mVerifiedEmail = false;

    public LoggedUser() {
    }

    public void clean() {
        this.mUserServerId = -1;
        this.mUserName = "";
        this.mPhone = "";
        this.mName = "";
        this.mEmail = "";
        this.mRemotePhotoUrl = "";
        this.mLocalPhotoFileName = "";
        this.mBirthday = "";
        this.mGender = "";
        this.mVerifiedPhone = false;
        this.mVerifiedEmail = false;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public long getUserServerId() {
        return mUserServerId;
    }

    /**
     * Despite the name, this sets the server id that getUserServerId returns.
     */
    public void setUserId(long userId) {
        this.mUserServerId = userId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getRemotePhotoUrl() {
        return mRemotePhotoUrl;
    }

    public void setRemotePhotoUrl(String remotePhotoUrl) {
        this.mRemotePhotoUrl = remotePhotoUrl;
    }

    public String getLocalPhotoFileName() {
        return mLocalPhotoFileName;
    }

    public void setLocalPhotoFileName(String photoFileName) {
        this.mLocalPhotoFileName = photoFileName;
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setGender(String gender) {
        // Normalises the input so that only the three GENDER values are stored: "male" and
        // "female" are kept, while any other text, including "" or "Male", becomes "other". A null
        // argument throws NullPointerException, because switching on a null String does.
        switch (gender) {
            case GENDER_MALE:
                mGender = GENDER_MALE;
                break;
            case GENDER_FEMALE:
                mGender = GENDER_FEMALE;
                break;
            default:
                mGender = GENDER_OTHER;
        }
    }

    public String getGender() {
        return mGender;
    }

    public void setVerifiedPhone(boolean verifiedPhone) {
        this.mVerifiedPhone = verifiedPhone;
    }

    public boolean isPhoneVerified() {
        return mVerifiedPhone;
    }

    public void setVerifiedEmail(boolean verifiedEmail) {
        this.mVerifiedEmail = verifiedEmail;
    }

    public boolean isEmailVerified() {
        return mVerifiedEmail;
    }
}

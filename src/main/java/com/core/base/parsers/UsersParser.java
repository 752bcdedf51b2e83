/*
 * Converts server JSON into User models or string maps. The response-based methods read the data
 * key of the inherited mResponseJsonObj, and the string-based ones take JSON directly. All User
 * building goes through getUser(JSONObject), which subclasses can override because both it and the
 * constructor are protected. Errors are printed and yield null, an empty map or a partial list.
 */
package com.core.base.parsers;

import android.support.annotation.NonNull;

import com.core.base.database.models.User;
import com.core.base.utils.api.BaseApiResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersParser extends BaseApiResponseParser {

    private static UsersParser mInstance;

    /**
     * Created lazily on first call and shared afterwards.
     */
    public static UsersParser getInstance() {
        if (mInstance == null) {
            mInstance = new UsersParser();
        }

        return mInstance;
    }

    protected UsersParser() {
    }

    //region response methods
    public HashMap<String, String> getData() {

        HashMap<String, String>data = new HashMap<String, String>();

        if(mResponseJsonObj == null) return data;

        try {
            // The map has a single key, user, holding the data value as a string; with no response
            // or no data the map is empty.
            data.put("user", mResponseJsonObj.getString("data"));

        }catch (JSONException e){
            e.printStackTrace();
        }

        return data;
    }

    @NotNull
    public ArrayList<User> getUsersList() {
        ArrayList<User> users = new ArrayList<>();
        if(mResponseJsonObj == null) return users;

        try {
            // getUser throws on a user lacking id, name or username, which ends the loop here, so
            // users after it are dropped while earlier ones are kept.
            JSONArray jArr = mResponseJsonObj.getJSONArray("data");

            for(int i = 0; i < jArr.length(); i++) {
                JSONObject jUserObj = jArr.getJSONObject(i);
                User user = getUser(jUserObj);
                if (user != null) {
                    users.add(user);
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return users;
    }

    public User getUser() {
        if(mResponseJsonObj == null) return null;

        try {
            JSONObject jUserObj = mResponseJsonObj.getJSONObject("data");
            return getUser(jUserObj);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return null;
    }

    public User parseUser(@NonNull String userJson) {
        JSONObject jUserObj;

        User user = null;

        try {
            jUserObj = new JSONObject(userJson);
            user = getUser(jUserObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Returns a map of profile strings, or an empty map if the JSON is invalid. Missing email,
     * name, photo, birthday, gender and username become empty strings, and missing phone and
     * from_agenda become null values. The verified flags become "true" only for 1, e.g.
     * verified_email 0 or absent gives "false".
     */
    @NotNull
    public HashMap<String, String> parseUserToHashMap(@NonNull String userJson) {
        JSONObject jUserObj;

        HashMap<String, String> user = new HashMap<>();

        try {
            jUserObj = new JSONObject(userJson);

            user.put("email", jUserObj.optString("email"));
            user.put("name", jUserObj.optString("name", ""));
            user.put("photo", jUserObj.optString("photo", ""));
            user.put("birthday", jUserObj.optString("birthday", ""));
            user.put("gender", jUserObj.optString("gender", ""));
            user.put("username", jUserObj.optString("username", ""));
            user.put("phone", jUserObj.optString("phone", null));
            user.put("from_agenda", jUserObj.optString("from_agenda", null));
            user.put("verified_phone", String.valueOf(jUserObj.optInt("verified_phone", 0) == 1));
            user.put("verified_email", String.valueOf(jUserObj.optInt("verified_email", 0) == 1));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Returns null for a null object. id, name and username are required, and a missing one throws
     * JSONException to the caller. The rest default, e.g. country to an empty string and
     * friend_status to FRIEND_STATUS_APPROVED.
     */
    protected User getUser(JSONObject jUserObj) throws JSONException {
        if (jUserObj == null) return null;
        long id = jUserObj.getLong("id");
        String name = jUserObj.getString("name");
        String username = jUserObj.getString("username");
        String remotePhotoUrl = jUserObj.optString("photo");
        int friendStatus = jUserObj.optInt("friend_status", User.FRIEND_STATUS_APPROVED);
        String countryCode = jUserObj.optString("country", "");
        String userPhone = jUserObj.optString("phone", null);
        String phoneFromAgenda = jUserObj.optString("from_agenda", null);

        User user = new User();
        user.setName(name);
        user.setUsername(username);
        user.setRemotePhotoUrl(remotePhotoUrl);
        user.setServerId(id);
        user.setFriendStatus(friendStatus);
        user.setNeedSync(false);
        user.setCountryCode(countryCode);
        user.setPhone(userPhone);
        user.setPhoneFromAgenda(phoneFromAgenda);
        return user;
    }
    //endregion
}

/*
 * Builds conversation models, their members and their last messages from server JSON. The
 * response-based methods read the data key of the inherited mResponseJsonObj, either an array of
 * conversations or a single one, and pair each conversation with its last message in a
 * ConversationLastMessageWrapper. The string-based methods parse JSON passed in directly. Last
 * messages are delegated to the AudioMessagesParser singleton. Parsing a conversation has a side
 * effect: a mute_group field is written to the shared-preferences mute setting under the
 * conversation's server id.
 */
package com.core.base.parsers;

import android.support.annotation.NonNull;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.database.models.helpers.ConversationLastMessageWrapper;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.Utils;
import com.core.base.utils.api.BaseApiResponseParser;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationsParser extends BaseApiResponseParser {

    private static ConversationsParser mInstance;

    /**
     * Created lazily on first call and shared afterwards, so callers share one instance and its
     * response object.
     */
    public static ConversationsParser getInstance() {
        if (mInstance == null) {
            mInstance = new ConversationsParser();
        }

        return mInstance;
    }
    
    private ConversationsParser() {

    }

    //region response methods
    public ArrayList<ConversationLastMessageWrapper> getConversationsLastMessagesWrapper() {
        ArrayList<ConversationLastMessageWrapper> conversationsLastMessagesWrapper = new ArrayList<>();
        if (mResponseJsonObj == null) return conversationsLastMessagesWrapper;

        try {
            // A missing data array gives an empty list. An element without a members array throws
            // from parseConversation and stops the loop, keeping the wrappers built before it. A
            // wrapper's last message may be null.
            JSONArray jDataArr =  mResponseJsonObj.getJSONArray("data");

            for (int i = 0; i < jDataArr.length(); i++) {
                JSONObject jConversationObj = jDataArr.getJSONObject(i);
                Conversation conversation = parseConversation(jConversationObj);
                AudioMessage lastMessage = getLastMessage(jConversationObj);
                conversationsLastMessagesWrapper.add(new ConversationLastMessageWrapper(conversation, lastMessage));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return conversationsLastMessagesWrapper;
    }

    /**
     * Only the members array is required, and mute_group must be an integer when present. Every
     * other field has a default, e.g. a missing id gives server id -1, and is_group maps to true
     * only for 1. Throws JSONException to the caller instead of returning null.
     */
    private Conversation parseConversation(JSONObject jConversationObj) throws JSONException {
        Conversation conversation = new Conversation();

        conversation.setServerId(jConversationObj.optLong("id", -1));
        conversation.setName(jConversationObj.optString("name", ""));
        conversation.setRemotePhotoUrl(jConversationObj.optString("photo", ""));
        conversation.setIsGroup(jConversationObj.optInt("is_group", 0) == 1);
        conversation.setStatus(jConversationObj.optInt("conversation_status", Conversation.ACTIVE));
        conversation.addMembers(getMembers(jConversationObj.getJSONArray("members")));
        conversation.setOwnerId(jConversationObj.optLong("owner_id", -1));
        conversation.setIsFromStranger(jConversationObj.optBoolean("stranger", false));
        conversation.setSyncToken(jConversationObj.optString(Conversation.TAG_SYNC_TOKEN));
        conversation.setCreatedAt(Utils.getTimestamp(jConversationObj.optString(Conversation.TAG_CREATED_AT, "")));
        conversation.setUpdateAt(Utils.getTimestamp(jConversationObj.optString(Conversation.TAG_UPDATED_AT, "")));
        conversation.setNeedSync(false);

        if (jConversationObj.has("mute_group")) {
            boolean conversationIsMuted = jConversationObj.getInt("mute_group") == 1;
            // Persisted immediately, even though the returned conversation is not saved here. When
            // mute_group is absent, any stored setting is left untouched.
            saveMuteSettingForFetchConversation(conversation.getServerId(), conversationIsMuted);
        }

        return conversation;
    }

    private void saveMuteSettingForFetchConversation(long serverId, boolean isMuted) {
        // Objects.requireNonNull throws NullPointerException if the prefs object is null. That is
        // not a JSONException, so it escapes the parse methods' catch blocks.
        Objects.requireNonNull(CustomSharedPrefs.getInstance().getCustomSharedPrefs()).setMuteConversationSetting(serverId, isMuted);
    }

    public ConversationLastMessageWrapper getConversationLastMessageWrapper() {
        if (mResponseJsonObj == null) return null;

        try {
            // Repeats parseConversation's field mapping for the single data object, then adds the
            // last message. A missing data object or members array gives null.
            JSONObject jConversationObj =  mResponseJsonObj.getJSONObject("data");
            Conversation conversation = new Conversation();

            conversation.setServerId(jConversationObj.optLong("id", -1));
            conversation.setName(jConversationObj.optString("name", ""));
            conversation.setRemotePhotoUrl(jConversationObj.optString("photo", ""));
            conversation.setIsGroup(jConversationObj.optInt("is_group", 0) == 1);
            conversation.setStatus(jConversationObj.optInt("conversation_status", Conversation.ACTIVE));
            conversation.addMembers(getMembers(jConversationObj.getJSONArray("members")));
            conversation.setOwnerId(jConversationObj.optLong("owner_id", -1));
            conversation.setIsFromStranger(jConversationObj.optBoolean("stranger", false));
            conversation.setSyncToken(jConversationObj.optString(Conversation.TAG_SYNC_TOKEN));
            conversation.setNeedSync(false);
            conversation.setCreatedAt(Utils.getTimestamp(jConversationObj.optString(Conversation.TAG_CREATED_AT, "")));
            conversation.setUpdateAt(Utils.getTimestamp(jConversationObj.optString(Conversation.TAG_UPDATED_AT, "")));

            AudioMessage lastMessage = getLastMessage(jConversationObj);

            // A non-integer mute_group throws here and makes the whole method return null.
            if (jConversationObj.has("mute_group")) {
                boolean conversationIsMuted = jConversationObj.getInt("mute_group") == 1;
                saveMuteSettingForFetchConversation(conversation.getServerId(), conversationIsMuted);
            }

            return new ConversationLastMessageWrapper(conversation, lastMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return null;
    }

    private AudioMessage getLastMessage(JSONObject jConversationObj) {
        AudioMessage lastMessage = null;
        // Null when last_message is absent or is not a JSON object, for example JSON null.
        // Otherwise it is the AudioMessagesParser result, itself null when the message lacks a
        // required field. The message's local conversation id is not set.
        if (jConversationObj.has("last_message")) {
            JSONObject jMessageObj = jConversationObj.optJSONObject("last_message");
            if (jMessageObj != null) {
                lastMessage = AudioMessagesParser.getInstance().getMessage(jMessageObj);
            }
        }
        return lastMessage;
    }

    /**
     * Builds User models. Each member has its own try, so a member missing id, name or username is
     * skipped while the others stay. friend_status defaults to FRIEND_STATUS_APPROVED.
     */
    private ArrayList<User> getMembers(JSONArray members) {
        ArrayList<User> conversationMembers = new ArrayList<>();
        JSONObject memberJson;

        for (int i = 0; i < members.length(); i++) {
            try {
                memberJson = members.getJSONObject(i);
                User user = new User();

                user.setServerId(memberJson.getLong("id"));
                user.setName(memberJson.getString("name"));
                user.setUsername(memberJson.getString("username"));
                user.setRemotePhotoUrl(memberJson.optString("photo", ""));
                user.setSyncToken(memberJson.optString(User.TAG_SYNC_TOKEN));
                user.setFriendStatus(memberJson.optInt("friend_status", User.FRIEND_STATUS_APPROVED));
                user.setNeedSync(false);
                conversationMembers.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return conversationMembers;
    }

    /**
     * Reads conversation ids under the conversations key of a raw JSON string. If a failure
     * happens partway, the ids already read are returned.
     */
    public ArrayList<Long> parseConversationsForRemove(@NonNull String conversationsForRemoveJson) {
        ArrayList<Long> conversations = new ArrayList<>();

        JSONObject jConversationsForRemove = null;
        try {
            jConversationsForRemove = new JSONObject(conversationsForRemoveJson);
            JSONArray jConversationsArr = jConversationsForRemove.getJSONArray("conversations");

            for (int i = 0; i < jConversationsArr.length(); i++) {
                conversations.add(jConversationsArr.getLong(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return conversations;
    }

    /**
     * Returns null when the string is not valid JSON or lacks members. Parsing a valid payload
     * also stores its mute setting.
     */
    public Conversation parseConversationForUpdate(@NonNull String conversationJson) {

        JSONObject jConversationObj;

        Conversation conversation = null;

        try {
            jConversationObj = new JSONObject(conversationJson);
            conversation = parseConversation(jConversationObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return conversation;
    }

    /**
     * Returns -1 when the string is not valid JSON or has no conversation_id.
     */
    public long parseGroupCreated(String groupCreatedJsonStr) {

        JSONObject jConversationObj;

        long conversationId = -1;

        try {
            jConversationObj = new JSONObject(groupCreatedJsonStr);
            conversationId = jConversationObj.getLong("conversation_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return conversationId;
    }

    public boolean parseLoadMore() {
        // With no response loaded the result is false, and a missing loadMore key also gives
        // false.
        if (mResponseJsonObj != null) {
            return mResponseJsonObj.optBoolean("loadMore", false);
        }
        return false;
    }

    //endregion
}

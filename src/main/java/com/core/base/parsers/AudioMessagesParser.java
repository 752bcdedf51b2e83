/*
 * Turns server JSON into audio message and delivery status models. The response-based methods read
 * the data key of the inherited mResponseJsonObj, which holds one message object or an array of
 * them; parseStatus and parseMessagesForRemove take raw JSON strings instead. Every message path
 * goes through getMessage(JSONObject), which also builds the message's status list with
 * parseStatuses. Parse failures are printed and become null, an empty list or a partial list
 * rather than being thrown.
 */
package com.core.base.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.utils.Utils;
import com.core.base.utils.api.BaseApiResponseParser;
import com.core.base.utils.filters.FilterTypes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioMessagesParser extends BaseApiResponseParser {

    private static AudioMessagesParser mInstance;

    /**
     * Created lazily on first call and shared afterwards, so every caller reads the same inherited
     * response object.
     */
    public static AudioMessagesParser getInstance() {
        if (mInstance == null) {
            mInstance = new AudioMessagesParser();
        }

        return mInstance;
    }

    private AudioMessagesParser() {

    }

    //region response methods
    public ArrayList<AudioMessage> getMessages(long conversationId) {
        ArrayList<AudioMessage> messages = new ArrayList<>();

        if (mResponseJsonObj == null) return messages;

        try {
            // A missing data array leaves the list empty. A non-object element stops the loop but
            // keeps the messages parsed before it, while a message that fails field parsing comes
            // back null and is skipped.
            JSONArray jArr = mResponseJsonObj.getJSONArray("data");

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jMessageObj = jArr.getJSONObject(i);
                AudioMessage message = getMessage(jMessageObj);

                if (message != null) {
                    // The parser reads only the server conversation id, so the local one is taken
                    // from the argument.
                    message.setConversationLocalId(conversationId);
                    messages.add(message);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messages;
    }

    public AudioMessage getMessage() {
        if (mResponseJsonObj == null) return null;

        try {
            // Same as getMessage(long), but the local conversation id is left unset.
            JSONObject jMessageObj =  mResponseJsonObj.getJSONObject("data");
            return getMessage(jMessageObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * message_id, owner_id, conversation_id, statuses and created_at are required, and a missing
     * one makes the caught JSONException return null. Every other field falls back to a default,
     * e.g. msg_type to AUDIO_MESSAGE, duration to 0 and effect_type to NO_FILTER.
     */
    @Nullable
    public AudioMessage getMessage(JSONObject jMessageObj) {
        if (jMessageObj == null) return null;
        
        AudioMessage message = null;
        try {
            // only handed out once every field parsed
            AudioMessage parsedMessage = new AudioMessage();

            parsedMessage.setType(jMessageObj.optInt("msg_type", AudioMessage.AUDIO_MESSAGE));
            parsedMessage.setServerId(jMessageObj.getLong("message_id"));
            parsedMessage.setUserServerId(jMessageObj.getLong("owner_id"));
            parsedMessage.setRecordRemoteUrl(jMessageObj.optString("url"));
            parsedMessage.setConversationServerId(jMessageObj.getLong("conversation_id"));
            parsedMessage.setMessageToken(jMessageObj.optString("message_token"));
            parsedMessage.setDuration(jMessageObj.optLong("duration", 0));
            parsedMessage.setSyncToken(jMessageObj.optString(AudioMessage.TAG_SYNC_TOKEN));
            // Must come after setServerId, because each status is tagged with the server id read
            // back here.
            parsedMessage.setStatuses(parseStatuses(parsedMessage.getServerId(), jMessageObj.getJSONArray("statuses")));
            parsedMessage.setText(jMessageObj.optString("message_text", ""));
            parsedMessage.setEffectType(jMessageObj.optInt("effect_type", FilterTypes.NO_FILTER));
            parsedMessage.setCreatedAt(Utils.getTimestamp(jMessageObj.getString(AudioMessage.TAG_CREATED_AT)));
            // The update time is copied from the creation time; any updated_at in the JSON is not
            // read.
            parsedMessage.setUpdateAt(parsedMessage.getCreatedAt());
            // Built from server data, so the sync flag is cleared.
            parsedMessage.setNeedSync(false);
            parsedMessage.generateLocalFileName();

            message = parsedMessage;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    public ArrayList<AudioMessageStatus> parseStatuses(long messageId, JSONArray statusesArr) {
        ArrayList<AudioMessageStatus> statuses = new ArrayList<>();

        // Each entry has its own try, so an entry missing status_type or user_id is skipped while
        // the rest are kept. A missing user_messages_id becomes -1.
        for (int i = 0; i < statusesArr.length(); i++) {
            try {
                JSONObject statusJsonObj = statusesArr.getJSONObject(i);

                AudioMessageStatus status = new AudioMessageStatus();
                status.setServerId(statusJsonObj.optLong("user_messages_id", -1));
                status.setStatus(statusJsonObj.getInt("status_type"));
                status.setUserServerId(statusJsonObj.getInt("user_id"));

                status.setMessageServerId(messageId);
                status.setNeedSync(false);

                statuses.add(status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return statuses;
    }

    /**
     * Parses the single data object like getMessage() and, on success, stamps the given local
     * conversation id on it. Returns null when there is no response or no data object.
     */
    @Nullable
    public AudioMessage getMessage(long localConversationId) {
        if (mResponseJsonObj == null) return null;

        try {
            JSONObject jMessageObj =  mResponseJsonObj.getJSONObject("data");
            AudioMessage message = getMessage(jMessageObj);

            if (message != null) {
                message.setConversationLocalId(localConversationId);
            }
            return message;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a raw status JSON string. Unlike parseStatuses, all four keys are required, including
     * user_messages_id, and a missing key or malformed string gives null.
     */
    public AudioMessageStatus parseStatus(@NonNull String messageStatusJson) {

        JSONObject jMessageObj;

        AudioMessageStatus status = null;

        try {
            jMessageObj = new JSONObject(messageStatusJson);

            long userId = jMessageObj.getLong("user_id");
            int statusType = jMessageObj.getInt("status_type");
            long messageId = jMessageObj.getLong("message_id");
            long messageStatusId = jMessageObj.getLong("user_messages_id");

            status = new AudioMessageStatus();
            status.setUserServerId(userId);
            status.setMessageServerId(messageId);
            status.setServerId(messageStatusId);
            status.setStatus(statusType);
            status.setNeedSync(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return status;
    }

    public ArrayList<Long> parseMessagesForRemove(@NonNull String messagesForRemoveJson) {
        ArrayList<Long> messages = new ArrayList<>();

        JSONObject jMessagesForRemove = null;
        try {
            jMessagesForRemove = new JSONObject(messagesForRemoveJson);
            JSONArray jMessagesArr = jMessagesForRemove.getJSONArray("messages");

            for (int i = 0; i < jMessagesArr.length(); i++) {
                // A failure partway keeps the ids already added, e.g. messages [5, 7, "x"] yields
                // [5, 7].
                messages.add(jMessagesArr.getLong(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return messages;
    }

    public boolean parseLoadMore() {
        // Returns the loadMore flag, or false when the key is absent; with no response loaded the
        // result is true.
        if (mResponseJsonObj != null) {
            return mResponseJsonObj.optBoolean("loadMore", false);
        }
        return true;
    }

    //endregion
}

/*
 * Syncs audio messages between the server and local storage and keeps paging state in a singleton.
 * fetchChatMessages asks for a page of a conversation's messages, older ("below") or newer
 * ("over") than an optional message id. It stores each fetched message whose server id is not
 * already present locally and posts a bus event for that direction. loadMoreOld and loadMoreNew
 * record whether the server reported more pages; once false, they block further requests in that
 * direction until resetCacheData. saveChatMessageToServer uploads a recording and, on success,
 * copies the server's id and statuses onto the local row and announces the update. Each network
 * method returns at once when no connection is reported.
 */
package com.core.base.providers.remote;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.parsers.AudioMessagesParser;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.UserDataProvider;
import com.core.base.utils.AudioMessageUtils;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.filters.FilterTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioMessageSyncDataProvider {

    private static AudioMessageSyncDataProvider mInstance;
    /**
     * True while older messages may still exist. Set from parseLoadMore after a "below" page that
     * brought new messages; reset to true by resetCacheData.
     */
    private boolean loadMoreOld = true;
    /**
     * The same flag for the "over" direction, read and written only for type "over".
     */
    private boolean loadMoreNew = true;
    /**
     * Set just before a fetch request is sent and cleared in both callbacks, so that while a fetch
     * is pending, further fetch calls return without making a request.
     */
    private boolean isSyncing = false;

    public static AudioMessageSyncDataProvider getInstance() {
        if (mInstance == null) {
            mInstance = new AudioMessageSyncDataProvider();
        }
        return mInstance;
    }

    /**
     * A null or unrecognised type sends no type parameter and is always requested unless a fetch
     * is pending. "below" and "over" are requested only while their load-more flag is true.
     */
    public synchronized void fetchChatMessages(final Conversation conversation, final String type, long lastMessageId) {
        if (isSyncing) {
            return;
        }

        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            isSyncing = false;
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("conversation_id", String.valueOf(conversation.getServerId()));
        // Defaults to true so that a null or unknown type still leads to a request; "below" and
        // "over" replace it with their own flag below.
        boolean updateMessage = true;

        GenericCallback<String> fetchMessagesCallback = new GenericCallback<String>() {
            @Override
            public void success(String response) {
                AudioMessagesParser.getInstance().parse(response);
                if (AudioMessagesParser.getInstance().isSuccess()) {

                    boolean loadMore = AudioMessagesParser.getInstance().parseLoadMore();
                    ArrayList<AudioMessage> parsedAudioMessages = AudioMessagesParser.getInstance().getMessages(conversation.getId());

                    // The conversation's stored messages are used to filter the fetched ones by
                    // server id. Each fetched message is compared with every local one until a
                    // match is found.
                    ArrayList<AudioMessage> localAudioMessages = AudioMessageDataProvider.getInstance().getLocalAudioMessages(conversation, false);

                    boolean exist;
                    ArrayList<AudioMessage> newMessages = new ArrayList<>();

                    for (int i = 0; i < parsedAudioMessages.size(); i++) {
                        exist = false;
                        AudioMessage newFetchedMessage = parsedAudioMessages.get(i);

                        for (AudioMessage localMessage : localAudioMessages) {
                            if (newFetchedMessage.getServerId() == localMessage.getServerId()) {
                                exist = true;
                                break;
                            }
                        }

                        if (!exist) {
                            newFetchedMessage.setNeedSync(true);
                            long audioMessageId = AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(newFetchedMessage);
                            // The sender is found by server id among local users and is null when
                            // that user is not stored, in which case the loop below saves no
                            // statuses.
                            User newFetchedUser = UserDataProvider.getInstance().loadUserWithServerId(newFetchedMessage.getUserServerId());
                            newFetchedMessage.setUser(newFetchedUser);
                            // The id returned by the insert is set after the call, so the object
                            // collected in newMessages carries its local id.
                            newFetchedMessage.setId(audioMessageId);

                            for (AudioMessageStatus audioMessageStatus : newFetchedMessage.getStatuses()) {
                                if (newFetchedMessage.getUser() != null) {
                                    AudioMessageUtils.INSTANCE.saveStatusMessageForMember(newFetchedMessage, audioMessageStatus.getUserServerId(), audioMessageStatus.getStatus(), false);
                                }
                            }

                            newMessages.add(newFetchedMessage);
                        }
                    }

                    if (!newMessages.isEmpty() && type != null) {
                        // The load-more flags change only when new messages arrived, so a page
                        // made up entirely of duplicates keeps the old flag; a null type changes
                        // no flag.
                        switch (type) {
                            case "over": {
                                loadMoreNew = loadMore;
                                Event.NEW_MESSAGES_RECEIVED.getValues().clear();
                                BusProvider.getBus().post(Event.NEW_MESSAGES_RECEIVED);
                                break;
                            }
                            case "below": {
                                loadMoreOld = loadMore;
                                Event.OLD_MESSAGES_RECEIVED.getValues().clear();
                                BusProvider.getBus().post(Event.OLD_MESSAGES_RECEIVED);
                                break;
                            }
                        }
                    }
                }
                // Cleared whether or not the parse succeeded, so a failed parse does not block
                // later fetches.
                isSyncing = false;
            }

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
                isSyncing = false;
            }
        };

        // Example: type "below" while loadMoreOld is false sets updateMessage to false, so no
        // request is made and isSyncing stays false.
        if (type != null) {
            switch (type) {
                case "below": {
                    updateMessage = loadMoreOld;
                    params.put("type", type);
                    break;
                }
                case "over": {
                    updateMessage = loadMoreNew;
                    params.put("type", type);
                    break;
                }
            }
        }

        // A lastMessageId of zero or less sends no message_id.
        if (lastMessageId > 0) {
            params.put("message_id", String.valueOf(lastMessageId));
        }

        if (updateMessage) {
            isSyncing = true;
            Api.getInstance().getMessages(params, fetchMessagesCallback);
        }
    }

    /**
     * When offline the method returns without sending, and nothing here retries later. On success
     * the parsed server copy replaces the local row and two bus events are posted.
     */
    public void saveChatMessageToServer(final AudioMessage messageToSync, File mediaFile, String fileName) {

        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            return;
        }

        GenericCallback<String> saveMessageCallback = new GenericCallback<String>() {
            @Override
            public void success(String response) {

                AudioMessagesParser.getInstance().parse(response);
                // The local id is kept so the parsed server copy can overwrite the same local row.
                // It takes this id, clears needSync and keeps the local recording file name.
                long oldId = messageToSync.getId();
                AudioMessage syncedMessage = AudioMessagesParser.getInstance().getMessage(messageToSync.getConversationLocalId());
                if (syncedMessage != null) {

                    syncedMessage.setId(oldId);
                    syncedMessage.setNeedSync(false);
                    syncedMessage.setRecordLocalFileName(messageToSync.getRecordLocalFileName());
                    // The server id and statuses are also copied onto messageToSync before
                    // saveStatuses, so the statuses are saved with the message that now has the
                    // server id.
                    messageToSync.setServerId(syncedMessage.getServerId());
                    messageToSync.setStatuses(syncedMessage.getStatuses());
                    AudioMessageUtils.INSTANCE.saveStatuses(messageToSync, false);

                    AudioMessageDataProvider.getInstance().updateAudioMessage(syncedMessage);

                    Event.MESSAGE_UPDATED.getValues().clear();
                    Event.MESSAGE_UPDATED.getValues().put("id", messageToSync.getId());
                    BusProvider.getBus().post(Event.MESSAGE_UPDATED);

                    Event.CONVERSATION_UPDATED.getValues().clear();
                    // Listeners receive the conversation's local id together with
                    // move_conversation_first set to true.
                    Event.CONVERSATION_UPDATED.getValues().put("id", syncedMessage.getConversationLocalId());
                    Event.CONVERSATION_UPDATED.getValues().put("move_conversation_first", true);
                    BusProvider.getBus().post(Event.CONVERSATION_UPDATED);
                }
            }

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
            }
        };

        HashMap<String, String> params = new HashMap<>();

        params.put("msg_type", String.valueOf(messageToSync.getType()));

        params.put("conversation_id", String.valueOf(messageToSync.getConversationServerId()));
        // message_token and sync_token both carry the same sync token.
        params.put("message_token", messageToSync.getSyncToken());
        params.put("owner_id", String.valueOf(messageToSync.getUserServerId()));
        params.put("duration", String.valueOf(messageToSync.getDuration()));
        params.put("sync_token", messageToSync.getSyncToken());
        params.put("message_text", messageToSync.getText());

        // effect_type is sent only when an effect other than NO_FILTER is set; otherwise the field
        // is left out.
        if (messageToSync.getEffectType() != FilterTypes.NO_FILTER) {
            params.put("effect_type", String.valueOf(messageToSync.getEffectType()));
        }

        Api.getInstance().postNewAudioMessage(mediaFile, fileName, "message", params, saveMessageCallback);
    }

    /**
     * Sends only the message id to the server's status endpoint, and does nothing when offline. A
     * failure is only printed.
     */
    public void changeMessageStatus(long messageId, AudioMessageStatus messageStatus) {

        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            return;
        }

        GenericCallback<String> markMessageAsReadCallback = new GenericCallback<String>() {
            @Override
            public void success(String response) {
                AudioMessagesParser.getInstance().parse(response);
                AudioMessagesParser.getInstance().isSuccess();
            }

            @Override
            public void failure(Exception exception) {
                exception.printStackTrace();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("message_id", String.valueOf(messageId));

        Api.getInstance().changeMessagesStatus(params, markMessageAsReadCallback);
    }

    /**
     * Re-enables fetching in both directions after the server reported no more pages; isSyncing is
     * left as it is.
     */
    public void resetCacheData() {
        loadMoreNew = true;
        loadMoreOld = true;
    }
}

/*
 * Keeps the local conversation store in step with the server: each public method checks its
 * preconditions, sends one request through the Api singleton and handles the reply in an anonymous
 * GenericCallback. Every reply goes to the shared ConversationsParser singleton, and its results
 * are read straight after parse, because the parser holds whatever it parsed last. Successful
 * replies are written through the local data providers (conversations, users, membership links,
 * audio messages), and then an Event is posted on the bus so listeners can refresh. The only state
 * kept between calls is the pair of load-more flags, which gate paging in both directions until
 * resetCacheData sets them back to true.
 */
package com.core.base.providers.remote;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.ConversationUserRelationship;
import com.core.base.database.models.User;
import com.core.base.database.models.helpers.ConversationLastMessageWrapper;
import com.core.base.exceptions.ApiCallException;
import com.core.base.parsers.ConversationsParser;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.local.ConversationUserRelationshipDataProvider;
import com.core.base.providers.local.UserDataProvider;
import com.core.base.providers.remote.tasks.InsertConversationTask;
import com.core.base.utils.AudioMessageUtils;
import com.core.base.utils.Utils;
import com.core.base.utils.api.Api;
import com.core.base.utils.api.ApiBaseResponse;
import com.core.base.utils.api.ApiUtils;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.api.NetworkUtils;
import com.core.base.utils.auth.UserAuth;
import com.core.conversations.ConversationsPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton that runs the remote conversation calls and writes their results into the
 * local database; its only fields are the singleton reference and two paging flags.
 */
public class ConversationSyncDataProvider {

    /**
     * False once a "below" reply reports no more older conversations; later "below" fetches then
     * send no request until resetCacheData.
     */
    private boolean loadMoreOld = true;
    /**
     * Same as loadMoreOld, but for the "over" direction (newer conversations).
     */
    private boolean loadMoreNew = true;
    private static ConversationSyncDataProvider mInstance;

    /**
     * Creates the instance lazily on first call, with no locking, so every later call returns the
     * same object and the same paging flags.
     */
    public static ConversationSyncDataProvider getInstance() {
        if (mInstance == null) {
            mInstance = new ConversationSyncDataProvider();
        }
        return mInstance;
    }

    /**
     * Pages the conversation list in the direction given by loadType, starting from
     * conversationServerId when it is positive. Nothing is sent when offline, when no user is
     * signed in, or when the flag for that direction is false. Only "over" and "below" can send a
     * request; any other loadType leaves canSync false.
     */
    public void fetchConversations(@NonNull final String loadType, final long conversationServerId) {
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            return;
        }

        if (!UserAuth.getInstance().isAuthenticated()) {
            return;
        }

        GenericCallback<String> genericCallback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                // Parse first; isSuccess, parseLoadMore and the wrapper list all read from the
                // response parsed here.
                ConversationsParser.getInstance().parse(result);

                if (ConversationsParser.getInstance().isSuccess()) {
                    // A successful reply updates the flag for its own direction. For example, an
                    // "over" reply that reports no more data sets loadMoreNew to false, and the
                    // next "over" call stops at the canSync check.
                    switch (loadType) {
                        case "over":
                            loadMoreNew = ConversationsParser.getInstance().parseLoadMore();
                            break;
                        case "below":
                            loadMoreOld = ConversationsParser.getInstance().parseLoadMore();
                            break;
                    }

                    ArrayList<ConversationLastMessageWrapper> conversationLastMessageWrappers = ConversationsParser.getInstance().getConversationsLastMessagesWrapper();
                    ArrayList<InsertConversationTask> tasks = new ArrayList<>();

                    // One InsertConversationTask per returned conversation. Each task gets the
                    // shared task list and its own index, and is added to that list before it is
                    // started.
                    for (int i = 0; i < conversationLastMessageWrappers.size(); i++) {
                        InsertConversationTask insertConversationTask = new InsertConversationTask(loadType, tasks, i);
                        tasks.add(insertConversationTask);
                        insertConversationTask.execute(conversationLastMessageWrappers.get(i));
                    }
                }
            }

            @Override
            public void failure(Exception e) {
                // Network failures are only logged; the paging flags stay as they were, so the
                // same page can be asked for again.
                e.printStackTrace();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        boolean canSync = false;
        switch (loadType) {
            case "over":
                canSync = loadMoreNew;
                break;
            case "below":
                canSync = loadMoreOld;
                break;
        }

        // Without a positive conversationServerId the request carries only "type".
        if (canSync) {
            params.put("type", loadType);
            if (conversationServerId > 0) {
                params.put("conversation_id", String.valueOf(conversationServerId));
            }
            Api.getInstance().getConversations(params, genericCallback);
        }
    }

    /**
     * Writes every non-null member of the conversation to the local user table and links it to the
     * conversation. The link uses conversation.getId(), so the caller must already have set the
     * local id. Nothing is done offline, or when the conversation or its member list is null or
     * empty.
     */
    public void syncConversationUsers(Conversation conversation) {
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            return;
        }

        if (conversation != null && conversation.getMembers() != null && !conversation.getMembers().isEmpty()) {
            for (int i = 0; i < conversation.getMembers().size(); i++) {
                if (conversation.getMembers().get(i) != null) {
                    // The local id returned for the member is written back into the member object,
                    // so the caller's list holds local ids after this loop.
                    long userId = UserDataProvider.getInstance().insertOrUpdateUser(conversation.getMembers().get(i));
                    conversation.getMembers().get(i).setId(userId);

                    ConversationUserRelationship convRel = new ConversationUserRelationship();
                    convRel.setConversationLocalId(conversation.getId());
                    convRel.setUserLocalId(userId);
                    ConversationUserRelationshipDataProvider.getInstance().insertOrUpdate(convRel);
                }
            }
        }
    }

    /**
     * Downloads one conversation by server id, then inserts it or updates the local copy, its
     * members and its last message. Offline, the callback gets a failure at once. A server id of 0
     * sends no request and calls neither callback method.
     */
    public void fetchConversation(final long conversationServerId, @Nullable final GenericCallback<Conversation> callback) {
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            if (null != callback) {
                callback.failure(new Exception("No internet connection!"));
            }
            return;
        }

        if (conversationServerId != 0) {
            GenericCallback<String> genericCallback = new GenericCallback<String>() {
                @Override
                public void success(String result) {
                    ConversationsParser.getInstance().parse(result);

                    if (ConversationsParser.getInstance().isSuccess()) {
                        ConversationLastMessageWrapper conversationWrapper = ConversationsParser.getInstance().getConversationLastMessageWrapper();

                        // When the reply fails to parse as a success, or has no conversation,
                        // neither callback method is called.
                        if (conversationWrapper != null && conversationWrapper.getConversation() != null) {
                            Conversation remoteConversation = conversationWrapper.getConversation();

                            // The local row is looked up by server id, so a conversation that is
                            // already stored keeps its local id and is updated in place, not
                            // inserted again.
                            Conversation conv = ConversationDataProvider.getInstance().getConversationWithServerId(conversationServerId);
                            if (conv != null) {
                                remoteConversation.setId(conv.getId());
                                ConversationDataProvider.getInstance().updateConversation(remoteConversation);

                                // Event constants carry one shared value map, so it is cleared
                                // before being filled for this post; otherwise keys from an
                                // earlier post would remain.
                                Event.CONVERSATION_UPDATED.getValues().clear();
                                Event.CONVERSATION_UPDATED.getValues().put("id", conv.getId());
                                Event.CONVERSATION_UPDATED.getValues().put("move_conversation_first", true);

                                BusProvider.getBus().post(Event.CONVERSATION_UPDATED);
                            } else {
                                // A new conversation gets the local id returned by the insert
                                // before its members are linked below.
                                remoteConversation.setId(ConversationDataProvider.getInstance().insertOrUpdateConversation(remoteConversation));

                                Event.NEW_CONVERSATION_RECEIVED.getValues().clear();
                                BusProvider.getBus().post(Event.NEW_CONVERSATION_RECEIVED);
                            }

                            // Runs after the local id is set on remoteConversation, since the
                            // membership links use that id.
                            syncConversationUsers(remoteConversation);

                            AudioMessage lastMessage = conversationWrapper.getLastMessage();

                            if (lastMessage != null) {
                                // The last message is tied to the conversation's local id before
                                // saving, then one member status is stored for each status the
                                // message carries.
                                lastMessage.setConversationLocalId(remoteConversation.getId());
                                AudioMessageDataProvider.getInstance().insertOrUpdateAudioMessage(lastMessage);

                                for (AudioMessageStatus status : lastMessage.getStatuses()) {
                                    AudioMessageUtils.INSTANCE.saveStatusMessageForMember(lastMessage, status.getUserServerId(), status.getStatus(), false);
                                }
                            }

                            // The caller receives the server object, now holding its local id.
                            if (null != callback) {
                                callback.success(remoteConversation);
                            }
                        }
                    }
                }

                @Override
                public void failure(Exception e) {
                    e.printStackTrace();
                    if (null != callback) {
                        callback.failure(e);
                    }
                }
            };

            HashMap<String, String> params = new HashMap<>();
            params.put("conversation_id", String.valueOf(conversationServerId));
            Api.getInstance().getConversation(params, genericCallback);
        }
    }

    /**
     * Creates a conversation on the server with the given users plus the signed-in user, and an
     * optional name and photo. On success callback gets the local conversation id. When validation
     * fails, failedValidationCallback gets the field messages and callback still gets a failure.
     */
    public void createConversation(ArrayList<User> users, @Nullable String title, @Nullable File photo, boolean isGroup,
                                   final GenericCallback<Long> callback, @Nullable final GenericCallback<HashMap<String, String>> failedValidationCallback) {
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            // Offline or with no users, callback fails at once and no request is sent.
            callback.failure(new Exception("No internet connection!"));
            return;
        }

        if (users == null || users.isEmpty()) {
            callback.failure(new ApiCallException());
            return;
        }

        GenericCallback<String> genericCallback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                ConversationsParser.getInstance().parse(result);

                if (ConversationsParser.getInstance().isSuccess()) {
                    ConversationLastMessageWrapper conversationWrapper = ConversationsParser.getInstance().getConversationLastMessageWrapper();

                    if (conversationWrapper != null && conversationWrapper.getConversation() != null) {
                        Conversation remoteConversation = conversationWrapper.getConversation();

                        // For a one-to-one conversation already stored under the same server id,
                        // the existing local id is returned and nothing is written or posted.
                        // Group conversations always go on to the insert below.
                        if (!remoteConversation.isGroup()) {
                            Conversation conversation = ConversationDataProvider.getInstance().getConversationWithServerId(remoteConversation.getServerId()); // u slucaju DUPLIKACIJE provjera da li vec postoji kovnerzacija, ako postoji uzmemo njenu id i vratimo CB
                            if (conversation != null) {
                                callback.success(conversation.getId());
                                return;
                            }
                        }

                        // Marked as already synced, because this object comes straight from the
                        // server reply.
                        remoteConversation.setNeedSync(false);
                        long conversationId = ConversationDataProvider.getInstance().insertOrUpdateConversation(remoteConversation);
                        remoteConversation.setId(conversationId);
                        syncConversationUsers(remoteConversation);
                        // The newer page is loaded, and callback.success is called, before the
                        // update event is posted.
                        ConversationsPresenter.getInstance().loadMoreNewConversations();
                        callback.success(conversationId);

                        Event.CONVERSATION_UPDATED.getValues().clear();
                        Event.CONVERSATION_UPDATED.getValues().put("id", remoteConversation.getId());
                        Event.CONVERSATION_UPDATED.getValues().put("move_conversation_first", true);

                        BusProvider.getBus().post(Event.CONVERSATION_UPDATED);
                        return;
                    }

                } else {
                    // On a reply that is not a success, validations are passed to the optional
                    // callback, then control falls through to the failure call below.
                    HashMap<String, String> validations = ConversationsParser.getInstance().getValidations();
                    if (failedValidationCallback != null) {
                        failedValidationCallback.success(validations);
                    }
                }

                // Also reached on success when the wrapper or its conversation is null.
                callback.failure(new ApiCallException());
            }

            @Override
            public void failure(Exception e) {
                // The transport exception is replaced by a generic message, so the caller does not
                // see its cause.
                callback.failure(new Exception("Upss, something went wrong! Please try again later."));
            }
        };

        HashMap<String, String> params = new HashMap<>();

        // A fresh token from Utils.generateToken is sent with each create request.
        params.put("sync_token", Utils.generateToken());

        // Server ids of the chosen users, then the signed-in user's id last. For example, users 5
        // and 9 picked by user 3 give [5, 9, 3], which generateArrayParams turns into the "users"
        // parameters.
        ArrayList<Long> usersIdsMultiple = new ArrayList<>();
        for (User user : users) {
            usersIdsMultiple.add(user.getServerId());
        }

        usersIdsMultiple.add(UserAuth.getInstance().getLoggedUser().getUserServerId());

        params.putAll(ApiUtils.generateArrayParams("users", usersIdsMultiple));

        if (title != null && !title.isEmpty()) {
            params.put("name", title);
        }

        String photoFileName = "";
        if (photo != null) {
            photoFileName = photo.getName();
        }

        // The group flag is sent as "1" or "0".
        params.put("is_group", isGroup ? "1" : "0");

        Api.getInstance().postNewConversation(photo, photoFileName, "photo", params, genericCallback);
    }

    /**
     * Asks the server to add the given user ids to a group. On success it stores the returned
     * conversation and its members and posts an update keyed by server id. callback.success is
     * called whenever a reply arrives, with the parsed success flag and message, so a refused
     * request also arrives there. No connectivity check is made.
     */
    public void addMembersInGroup(final long conversationServerId, ArrayList<Long> usersIdsMultiple, final GenericCallback<ApiBaseResponse> callback) {
        GenericCallback<String> genericCallback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                ConversationsParser.getInstance().parse(result);
                String jsonMessage = ConversationsParser.getInstance().getJsonStringMessage();
                Boolean success = ConversationsParser.getInstance().isSuccess();

                if (success) {
                    ConversationLastMessageWrapper wrapper = ConversationsParser.getInstance().getConversationLastMessageWrapper();
                    if (wrapper != null) {
                        Conversation conversation = wrapper.getConversation();
                        if (conversation != null) {
                            // insertOrUpdateConversation also sets the stored local id on the
                            // conversation, so syncConversationUsers links the members to it.
                            ConversationDataProvider.getInstance().insertOrUpdateConversation(conversation);
                            syncConversationUsers(conversation);

                            Event.CONVERSATION_UPDATED.getValues().clear();
                            // The event here holds "server_id", not the local "id" that the other
                            // update posts use.
                            Event.CONVERSATION_UPDATED.getValues().put("server_id", conversation.getServerId());

                            BusProvider.getBus().post(Event.CONVERSATION_UPDATED);
                        }
                    }
                }

                callback.success(new ApiBaseResponse(success, jsonMessage));
            }

            @Override
            public void failure(Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }

                callback.failure(e);
            }
        };

        // The map from generateArrayParams is used as the request map, and the conversation id is
        // added to it.
        HashMap<String, String> params = ApiUtils.generateArrayParams("users", usersIdsMultiple);
        params.put("conversation_id", String.valueOf(conversationServerId));

        Api.getInstance().addMembersInGroup(params, genericCallback);
    }

    /**
     * Leaves a group on the server. Only when the reply reports success is the local conversation
     * deleted by server id and DELETE_CONVERSATION posted. Any reply, success or not, reaches
     * callback.success as an ApiBaseResponse; only transport errors reach callback.failure.
     */
    public void leaveGroup(final long conversationServerId, final GenericCallback<ApiBaseResponse> callback) {
        GenericCallback<String> genericCallback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                ConversationsParser.getInstance().parse(result);
                Boolean isSuccess = ConversationsParser.getInstance().isSuccess();
                String message = ConversationsParser.getInstance().getJsonStringMessage();

                ApiBaseResponse response = new ApiBaseResponse(isSuccess, message);

                if (isSuccess) {
                    ConversationDataProvider.getInstance().deleteConversationWithServerId(conversationServerId);

                    Event.DELETE_CONVERSATION.getValues().clear();
                    Event.DELETE_CONVERSATION.getValues().put("server_id", conversationServerId);
                    BusProvider.getBus().post(Event.DELETE_CONVERSATION);
                }

                callback.success(response);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                callback.failure(e);
            }
        };

        Api.getInstance().leaveGroup(conversationServerId, genericCallback);
    }

    /**
     * Same reply handling and local effect as leaveGroup: the local conversation is deleted and
     * DELETE_CONVERSATION is posted only on success. The only difference is that the request goes
     * to the deleteGroup endpoint.
     */
    public void deleteGroup(final long conversationServerId, final GenericCallback<ApiBaseResponse> callback) {
        GenericCallback<String> genericCallback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                ConversationsParser.getInstance().parse(result);
                Boolean isSuccess = ConversationsParser.getInstance().isSuccess();
                String message = ConversationsParser.getInstance().getJsonStringMessage();

                ApiBaseResponse response = new ApiBaseResponse(isSuccess, message);

                if (isSuccess) {
                    ConversationDataProvider.getInstance().deleteConversationWithServerId(conversationServerId);

                    Event.DELETE_CONVERSATION.getValues().clear();
                    Event.DELETE_CONVERSATION.getValues().put("server_id", conversationServerId);
                    BusProvider.getBus().post(Event.DELETE_CONVERSATION);
                }

                callback.success(response);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                callback.failure(e);
            }
        };

        Api.getInstance().deleteGroup(conversationServerId, genericCallback);
    }

    /**
     * Sends the given group fields and optional photo for the conversation id. The outcome always
     * reaches callback.success as a map with a "status" key: "success", or "failed_validation"
     * next to the field messages. Only transport errors reach failure. Nothing is written locally.
     */
    public void editGroupInfo(HashMap<String, String> params, final long conversationId, final File photo, final GenericCallback<HashMap<String, String>> callback) {
        if (NetworkUtils.INSTANCE.getConnectionStatus() == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(new Exception("No internet connection!"));
            return;
        }

        GenericCallback<String> genericCallback = new GenericCallback<String>() {
            @Override
            public void success(String result) {
                ConversationsParser.getInstance().parse(result);

                if (ConversationsParser.getInstance().isSuccess()) {
                    HashMap<String, String> parseRes = new HashMap<>();
                    parseRes.put("status", "success");

                    callback.success(parseRes);
                } else {
                    HashMap<String, String> validations = ConversationsParser.getInstance().getValidations();
                    // The status key is put into the map the parser returned, next to its
                    // validation entries.
                    validations.put("status", "failed_validation");
                    callback.success(validations);
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (null != callback) {
                    callback.failure(e);
                }
            }
        };

        // The photo's file name is passed only when a photo is given, otherwise null.
        Api.getInstance().saveGroupInfo(params, conversationId, photo, photo != null ? photo.getName() : null, "photo" , genericCallback);
    }

    /**
     * Sets both paging flags back to true, so later fetches in either direction send requests
     * again.
     */
    public void resetCacheData() {
        loadMoreOld = true;
        loadMoreNew = true;
    }

}

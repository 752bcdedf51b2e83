/*
 * Keeps a paged, in-memory window of one conversation's audio messages on top of a local database
 * table, and writes new or edited messages into that table. The window lives in messagesLoaded,
 * ordered oldest to newest, and its two ends are tracked as the old and new offsets. Each page
 * query filters by creation time relative to an offset, excludes the offset row itself, and asks
 * for at most mLoadLimit rows. init() resets the limit and offsets, initLoadMessages seeds the
 * window, and the loadMore methods extend it at either end. When every local row is already
 * loaded, a background server fetch anchored on an offset's server id is started instead; statuses
 * and users for each page come from other singleton providers.
 */
package com.core.base.providers.local;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.ConversationUserRelationship;
import com.core.base.database.models.User;
import com.core.base.providers.remote.AudioMessageSyncDataProvider;
import com.core.base.providers.remote.UserSyncDataProvider;
import com.core.base.utils.DataBaseElementsHelper;
import com.core.base.utils.Utils;
import com.core.base.utils.api.GenericCallback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A single shared instance holds the window state, so every caller pages through the same
 * conversation window.
 */
public class AudioMessageDataProvider extends ChunksBaseDataProvider<AudioMessage> {

    public static final String TAG = "audio_message_data_provider";

    /**
     * Page size handed to the base class by init(); every page query asks for at most this many
     * rows.
     */
    private static final int LOAD_LIMIT = 20;
    /**
     * Created lazily by getInstance() and reused after that.
     */
    private static AudioMessageDataProvider mInstance;

    /**
     * Ascending by creation time: older pages are inserted at index 0 and newer pages appended, so
     * index 0 backs the old offset and the last index the new offset. canLoadMore compares its
     * size with the conversation's stored row count.
     */
    private ArrayList<AudioMessage> messagesLoaded = new ArrayList<>();
    /**
     * Guards against overlapping loads; the callback-taking entry points return without calling
     * their callback while it is set.
     */
    private boolean isLoading = false;


    private AudioMessageDataProvider() {
    }

    public static AudioMessageDataProvider getInstance() {
        if (mInstance == null) {
            mInstance = new AudioMessageDataProvider();
        }

        return mInstance;
    }

    /**
     * Resets base-class state, empties the window and re-enables loading in both directions, so
     * offsets left over from an earlier conversation don't bound the next queries.
     */
    public void init() {
        reset();
        messagesLoaded.clear();
        setLoadLimit(AudioMessageDataProvider.LOAD_LIMIT);
        mCanLoadMoreOldItems = true;
        mCanLoadMoreNewItems = true;
    }

    public void initLoadMessages(final Conversation conversation, final GenericCallback<ArrayList<AudioMessage>> callback) {
        // The flag is set before the worker starts, so a second quick call returns here.
        if (isLoading) {
            return;
        }
        isLoading = true;
        Thread initLoadMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both offsets are cleared right before the seeding query runs, so the query
                // starts with no bound on either end.
                messagesLoaded.clear();
                mOldOffset = mNewOffset = null;

                // The callback runs on the worker thread, so any UI work inside it must be handed
                // back to the main thread.
                callback.success(initLoadMessages(conversation));
            }
        });

        initLoadMessages.start();

    }

    /**
     * With both offsets cleared, the older-page query returns nothing and the newer-page query
     * returns the newest mLoadLimit rows in ascending order; for example 50 stored rows with limit
     * 20 give the 31st to 50th by creation time. Both offsets are then reset from that list: the
     * old offset to its first entry, the new offset to its last.
     */
    public ArrayList<AudioMessage> initLoadMessages(final Conversation conversation) {
        ArrayList<AudioMessage> audios = new ArrayList<>();
        ArrayList<AudioMessage> newerAudios = new ArrayList<>();

        if (mLocalDataProvider != null) {
            isLoading = true;

            audios = loadNextOldAudioMessages(conversation);
            newerAudios = loadNextNewAudioMessages(conversation);

            messagesLoaded.addAll(audios);
            messagesLoaded.addAll(newerAudios);

            setNewOffset(messagesLoaded, false);
            setOldOffset(messagesLoaded, false);

            // Server id of the oldest loaded message, or 0 when nothing was loaded, anchors the
            // request for messages "below" it.
            final long oldOffset = mOldOffset == null ? 0 : mOldOffset.getServerId();

            // The server fetch is not awaited; rows it stores locally appear only in later
            // queries.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AudioMessageSyncDataProvider.getInstance().fetchChatMessages(conversation, "below", oldOffset);
                }
            });

            isLoading = false;
        }

        return messagesLoaded;
    }

    /**
     * Extends the window at the newer end. A non-empty page is appended and passed to
     * callback.success; when canLoadMore reports that every local row is loaded, the callback gets
     * a "Reach limit" failure and a server fetch for messages "over" the newest one is started.
     */
    public void loadMoreNewAudioMessages(final GenericCallback<ArrayList<AudioMessage>> callback, final Conversation conversation) {
        if (isLoading) {
            return;
        }
        isLoading = true;

        Thread loadMoreNewAudioMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mLocalDataProvider != null && callback != null) {

                    if (canLoadMore(conversation)) {

                        ArrayList<AudioMessage> audios = loadMoreNewAudioMessages(conversation);
                        if (audios != null && !audios.isEmpty()) {
                            messagesLoaded.addAll(audios);
                            // The new offset always moves to the newest appended row, while the
                            // old offset is filled only if it was still empty, so the older end
                            // stays where it was.
                            setNewOffset(messagesLoaded, false);
                            setOldOffset(messagesLoaded, true);
                            callback.success(audios);
                        } else {
                            // An empty page while canLoadMore still reports unloaded rows is
                            // passed to the callback as a failure.
                            callback.failure(new Exception("Something went wrong!"));
                        }
                    } else {
                        callback.failure(new Exception("Reach limit"));

                        // Server id of the newest loaded message, 0 if none, anchors the "over"
                        // fetch.
                        final long newOffset = mNewOffset == null ? 0 : mNewOffset.getServerId();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                AudioMessageSyncDataProvider.getInstance().fetchChatMessages(conversation, "over", newOffset);
                            }
                        });
                    }

                }
                // Cleared after every branch, including a missing provider or callback, so later
                // loads aren't blocked.
                isLoading = false;
            }
        });

        loadMoreNewAudioMessages.run();

    }

    /**
     * Counterpart of loadMoreNewAudioMessages for the older end: a page is prepended, and at the
     * limit the server is asked for messages "below" the oldest one.
     */
    public void loadMoreOldAudioMessages(final GenericCallback<ArrayList<AudioMessage>> callback, final Conversation conversation) {
        if (isLoading) {
            return;
        }
        isLoading = true;

        Thread loadMoreOldAudioMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mLocalDataProvider != null && callback != null) {

                    if (canLoadMore(conversation)) {

                        ArrayList<AudioMessage> audios = loadMoreOldAudioMessages(conversation);
                        if (audios != null && !audios.isEmpty()) {
                            // Inserting at index 0 keeps the window ascending because the page
                            // itself is already ascending.
                            messagesLoaded.addAll(0, audios);
                            // The old offset always moves to the new first row; the new offset is
                            // filled only if it was still empty.
                            setOldOffset(messagesLoaded, false);
                            setNewOffset(messagesLoaded, true);
                            callback.success(audios);
                        } else {
                            callback.failure(new Exception("Something went wrong!"));
                        }

                    } else {
                        callback.failure(new Exception("Reach limit"));

                        final long oldOffset = mOldOffset == null ? 0 : mOldOffset.getServerId();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                AudioMessageSyncDataProvider.getInstance().fetchChatMessages(conversation, "below", oldOffset);
                            }
                        });
                    }

                }
                isLoading = false;
            }
        });

        loadMoreOldAudioMessages.run();
    }

    /**
     * Returns the next newer page without touching messagesLoaded or the offsets; callers that
     * keep paging must update those themselves.
     */
    public ArrayList<AudioMessage> loadMoreNewAudioMessages(final Conversation conversation) {
        ArrayList<AudioMessage> audios = new ArrayList<>();

        if (mLocalDataProvider != null) {
            audios = loadNextNewAudioMessages(conversation);
        }

        return audios;
    }

    /**
     * Reads the conversation's rows created at or after the new offset, except the offset row
     * itself, newest first up to the load limit, then reverses them to ascending order. With no
     * new offset the only filter is the conversation, so the result is its latest mLoadLimit rows.
     */
    private ArrayList<AudioMessage> loadNextNewAudioMessages(final Conversation conversation) {
        ArrayList<AudioMessage> audios = new ArrayList<>();

        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();

            clauses.add(new DataBaseElementsHelper.WhereClause("conversation_id", String.valueOf(conversation.getId()), "="));
            if (mNewOffset != null) {
                // Using ">=" with the id exclusion keeps rows that share the offset's timestamp
                // while skipping the offset row already in the window.
                DataBaseElementsHelper.WhereClause createdAtClause = new DataBaseElementsHelper.WhereClause("_created_at", String.valueOf(mNewOffset.getCreatedAt()), ">=");
                DataBaseElementsHelper.WhereClause idIsNotClause = new DataBaseElementsHelper.WhereClause("_id", String.valueOf(mNewOffset.getId()), "IS NOT");

                clauses.add(createdAtClause);
                clauses.add(idIsNotClause);
            }

            // Descending order with the limit takes the newest matching rows; the reverse that
            // follows restores oldest-first order for appending.
            DataBaseElementsHelper.OrderClause orderClause = new DataBaseElementsHelper.OrderClause("_created_at", "DESC", null);
            audios = mLocalDataProvider.getWithConditionsAndLimit(clauses, orderClause, mLoadLimit);
            Collections.reverse(audios);

            for (int j = 0; j < audios.size(); j++) {
                // The conversation's server id is copied from the passed conversation onto each
                // row, and statuses are attached from the status provider.
                audios.get(j).setConversationServerId(conversation.getServerId());
                setAudioMessageStatuses(audios.get(j));
            }

            ArrayList<ConversationUserRelationship> conversationUserRelationships = ConversationUserRelationshipDataProvider.getInstance().getConversationUserRelationshipWithConversationId(conversation.getId());
            ArrayList<User> conversationUsers = new ArrayList<>();
            for (int j = 0; j < conversationUserRelationships.size(); j++) {
                User user = UserDataProvider.getInstance().loadUserWithLocalId(conversationUserRelationships.get(j).getUserLocalId());
                if (user != null) {
                    conversationUsers.add(user);
                }
            }

            // Each sender is read from the local user table by server id. When it is missing, a
            // remote fetch sets the user later from its callback, so the returned list can hold
            // messages whose user is still unset; fetch failures are only printed.
            for (int j = 0; j < audios.size(); j++) {
                final AudioMessage audioMessage = audios.get(j);
                final long audioMessageUserServerId = audioMessage.getUserServerId();
                User user = UserDataProvider.getInstance().loadUserWithServerId(audios.get(j).getUserServerId());
                if (user != null) {
                    audioMessage.setUser(user);
                } else {
                    final GenericCallback<User> userCallback = new GenericCallback<User>() {
                        @Override
                        public void success(User user) {
                            audioMessage.setUser(user);
                        }

                        @Override
                        public void failure(Exception e) {
                            e.printStackTrace();
                        }
                    };

                    UserSyncDataProvider.INSTANCE.fetchUser(audioMessageUserServerId, userCallback);
                }
            }

        }

        return audios;
    }

    /**
     * Synchronized on the singleton so concurrent calls of this method can't both miss the lookup
     * and insert the same message twice. The lookup uses the local id when set, otherwise the
     * server id, plus message_token; a hit is updated in place and a miss inserted. Returns the
     * row's local id, or -1 for a null message or a missing provider, and writes that id back onto
     * the message.
     */
    public synchronized Long insertOrUpdateAudioMessage(AudioMessage audioMessage) {
        long result = -1;
        if (audioMessage == null) {
            return result;
        }
        if (mLocalDataProvider != null) {
            boolean byServerId = false;
            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<DataBaseElementsHelper.WhereClause>();
            // -1 marks an unset id, so a stored local id takes precedence over the server id for
            // the lookup.
            if (audioMessage.getId() != -1L) {
                whereClauses.add(new DataBaseElementsHelper.WhereClause("_id", String.valueOf(audioMessage.getId()), "="));
            } else if (audioMessage.getServerId() != -1L) {
                byServerId = true;
                whereClauses.add(new DataBaseElementsHelper.WhereClause("_server_id", String.valueOf(audioMessage.getServerId()), "="));
            }

            whereClauses.add(new DataBaseElementsHelper.WhereClause("message_token", String.valueOf(audioMessage.getMessageToken()), "="));

            AudioMessage existingMessage = null;
            if (!whereClauses.isEmpty()) {
                ArrayList<AudioMessage> audios = mLocalDataProvider.getWithConditions(whereClauses, null);

                if (audios != null && !audios.isEmpty()) {
                    existingMessage = audios.get(0);
                }
            }

            if (existingMessage == null) {
                result = mLocalDataProvider.insert(audioMessage);
                audioMessage.setId(result);
            } else {
                result = existingMessage.getId();
                audioMessage.setId(result);
                // The stored record file name is copied onto the incoming object, so the update
                // writes back the name already on the row rather than the incoming one.
                audioMessage.setRecordLocalFileName(existingMessage.getRecordLocalFileName());


                String[] whereArgs;
                // The bound arguments must match the columns in whereClauses: server id when matched
                // by server id, local id otherwise, then the message token.
                if (byServerId) {
                    whereArgs = new String[]{String.valueOf(audioMessage.getServerId()), String.valueOf(audioMessage.getMessageToken())};
                } else {
                    whereArgs = new String[]{String.valueOf(audioMessage.getId()), String.valueOf(audioMessage.getMessageToken())};
                }

                mLocalDataProvider.update(audioMessage, DataBaseElementsHelper.generateWhereClauses(whereClauses), whereArgs);
            }
        }
        return result;
    }

    /**
     * Prefers the local conversation id when positive, else the server id, and puts the one used
     * into the CONVERSATION_DATA_UPDATED event values, cleared first so keys from an earlier post
     * don't linger. The event is posted before the conversation is saved; if no conversation is
     * found, nothing is posted or saved, though the values are still cleared.
     */
    private void updateConversationForNewMessage(final AudioMessage audioMessage) {
        long conversationId = audioMessage.getConversationLocalId();
        long conversationServerId = audioMessage.getConversationServerId();

        Conversation conversation = null;

        Event.CONVERSATION_DATA_UPDATED.getValues().clear();
        if (conversationId > 0) {
            conversation = ConversationDataProvider.getInstance().getConversationWithId(conversationId);
            Event.CONVERSATION_DATA_UPDATED.getValues().put("id", conversationId);
        } else if (conversationServerId > 0) {
            Event.CONVERSATION_DATA_UPDATED.getValues().put("server_id", conversationServerId);
            conversation = ConversationDataProvider.getInstance().getConversationWithServerId(conversationServerId);
        }

        if (conversation != null) {
            // Updated-at becomes the current UTC time, converted to a timestamp by Utils.
            conversation.setUpdateAt(Utils.getTimestamp(Utils.getCurrentTimeAndDateStringWithUTC()));
            BusProvider.getBus().post(Event.CONVERSATION_DATA_UPDATED);
            ConversationDataProvider.getInstance().updateConversation(conversation);
        }
    }

    /**
     * Pages backward: rows created at or before the old offset, except the offset row, are read
     * newest first up to the limit, then reversed to ascending for prepending. Without an old
     * offset no query runs and an empty list is returned.
     */
    private ArrayList<AudioMessage> loadNextOldAudioMessages(final Conversation conversation) {
        ArrayList<AudioMessage> audios = new ArrayList<>();

        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();

            clauses.add(new DataBaseElementsHelper.WhereClause("conversation_id", String.valueOf(conversation.getId()), "="));
            if (mOldOffset != null) {
                DataBaseElementsHelper.WhereClause createdAtClause = new DataBaseElementsHelper.WhereClause("_created_at", String.valueOf(mOldOffset.getCreatedAt()), "<=");
                DataBaseElementsHelper.WhereClause idIsNotClause = new DataBaseElementsHelper.WhereClause("_id", String.valueOf(mOldOffset.getId()), "IS NOT");

                clauses.add(createdAtClause);
                clauses.add(idIsNotClause);

                DataBaseElementsHelper.OrderClause orderClause = new DataBaseElementsHelper.OrderClause("_created_at", "DESC", null);
                audios = mLocalDataProvider.getWithConditionsAndLimit(clauses, orderClause, mLoadLimit);
                Collections.reverse(audios);

                for (int j = 0; j < audios.size(); j++) {
                    audios.get(j).setConversationServerId(conversation.getServerId());
                    setAudioMessageStatuses(audios.get(j));
                }

                // Conversation members are loaded once per page and matched to messages by server
                // id in memory, avoiding a user query per message when the sender is still a
                // member.
                ArrayList<ConversationUserRelationship> conversationUserRelationships = ConversationUserRelationshipDataProvider.getInstance().getConversationUserRelationshipWithConversationId(conversation.getId());
                ArrayList<User> conversationUsers = new ArrayList<>();
                for (int j = 0; j < conversationUserRelationships.size(); j++) {
                    User user = UserDataProvider.getInstance().loadUserWithLocalId(conversationUserRelationships.get(j).getUserLocalId());
                    if (user != null) {
                        conversationUsers.add(user);
                    }
                }

                // The inner loop does not stop at the first match, so if several members share a
                // server id the last one wins.
                for (int j = 0; j < audios.size(); j++) {
                    boolean userFound = false;
                    for (int i = 0; i < conversationUsers.size(); i++) {
                        if (conversationUsers.get(i).getServerId() == audios.get(j).getUserServerId()) {
                            audios.get(j).setUser(conversationUsers.get(i));
                            userFound = true;
                        }
                    }

                    // Messages from users no longer in the conversation get their user by server id
                    if (!userFound) {
                        audios.get(j).setUser(UserDataProvider.getInstance().loadUserWithServerId(audios.get(j).getUserServerId()));
                    }
                }
            }
        }

        return audios;
    }

    /**
     * Returns the next older page, leaving messagesLoaded and the offsets unchanged.
     */
    public ArrayList<AudioMessage> loadMoreOldAudioMessages(final Conversation conversation) {
        ArrayList<AudioMessage> audios = new ArrayList<>();

        if (mLocalDataProvider != null) {
            audios = loadNextOldAudioMessages(conversation);
        }

        return audios;
    }

    /**
     * Every stored audio message with its statuses attached; users and conversation server ids are
     * not set here.
     */
    public ArrayList<AudioMessage> getAllAudioMessages() {
        ArrayList<AudioMessage> messages = new ArrayList<>();
        if (mLocalDataProvider != null) {
            messages = mLocalDataProvider.getAll();
        }

        for (int i = 0; i < messages.size(); i++) {
            setAudioMessageStatuses(messages.get(i));
        }

        return messages;
    }

    /**
     * Same as getAllAudioMessages but sorted oldest first by _created_at, with no where clauses
     * passed.
     */
    public ArrayList<AudioMessage> getOldestAudioMessages() {
        ArrayList<AudioMessage> messages = new ArrayList<>();
        if (mLocalDataProvider != null) {
            DataBaseElementsHelper.OrderClause orderClause = new DataBaseElementsHelper.OrderClause("_created_at", "ASC", null);
            messages = mLocalDataProvider.getWithConditions(null, orderClause);
        }

        for (int i = 0; i < messages.size(); i++) {
            setAudioMessageStatuses(messages.get(i));
        }

        return messages;
    }

    /**
     * Newest first and not reversed, unlike the paging queries. withLimit caps the result at
     * mLoadLimit, for example 20 of 50 rows; otherwise all of the conversation's rows are
     * returned. Neither messagesLoaded nor the offsets change.
     */
    public ArrayList<AudioMessage> getLocalAudioMessages(Conversation conversation, boolean withLimit) {
        ArrayList<AudioMessage> messages = new ArrayList<>();
        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();
            clauses.add(new DataBaseElementsHelper.WhereClause("conversation_id", String.valueOf(conversation.getId()), "="));

            DataBaseElementsHelper.OrderClause orderClause = new DataBaseElementsHelper.OrderClause("_created_at", "DESC", null);

            if (withLimit) {
                messages = mLocalDataProvider.getWithConditionsAndLimit(clauses, orderClause, mLoadLimit);
            } else {
                messages = mLocalDataProvider.getWithConditions(clauses, orderClause);
            }

            for (int i = 0; i < messages.size(); i++) {
                messages.get(i).setConversationServerId(conversation.getServerId());
                setAudioMessageStatuses(messages.get(i));
            }
        }

        return messages;
    }

    /**
     * Stores the message through insertOrUpdateAudioMessage, then bumps its conversation and
     * reports the local id; a result of 0 or -1 is reported as failure. Without a local provider
     * neither callback method is called.
     */
    public void insertNewAudioMessage(final AudioMessage audioMessage, final GenericCallback<Long> callback) {
        final Thread insertNewAudioMessage = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mLocalDataProvider != null) {
                    long localId = insertOrUpdateAudioMessage(audioMessage);
                    if (localId > 0) {
                        updateConversationForNewMessage(audioMessage);
                        callback.success(localId);
                    } else {
                        callback.failure(new Exception("Something went wrong on the insertion process!"));
                    }
                }
            }
        });

        insertNewAudioMessage.run();
    }

    /**
     * Messages without a server id (-1) are inserted directly. A message with a server id is
     * stored only when its conversation exists locally by server id; otherwise -1 is returned
     * without touching the table. An existing row with the same server id is reused instead of
     * inserting a duplicate, and the resulting id is written back to the message unless that early
     * -1 return was taken.
     */
    public Long insertNewAudioMessage(AudioMessage audioMessage) {
        long result = -1;

        if (mLocalDataProvider != null) {

            if (audioMessage.getServerId() == -1L) {
                result = mLocalDataProvider.insert(audioMessage);
            } else {
                Conversation conversation = null;
                if (audioMessage.getConversationServerId() > 0) {
                    conversation = ConversationDataProvider.getInstance().getConversationWithServerId(audioMessage.getConversationServerId());
                }

                if (conversation == null) {
                    return -1L;
                }

                boolean exists = false;

                ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();
                clauses.add(new DataBaseElementsHelper.WhereClause("_server_id", String.valueOf(audioMessage.getServerId()), "="));

                ArrayList<AudioMessage> alreadyExists = mLocalDataProvider.getWithConditions(clauses, null);
                if (alreadyExists != null && !alreadyExists.isEmpty()) {
                    // Server ids are checked again on the returned rows; if several match, the
                    // last one's local id is kept.
                    for (int i = 0; i < alreadyExists.size(); i++) {
                        if (alreadyExists.get(i).getServerId() == audioMessage.getServerId()) {
                            exists = true;
                            result = alreadyExists.get(i).getId();
                        }
                    }

                    if (!exists) {
                        result = mLocalDataProvider.insert(audioMessage);
                    }
                } else {
                    result = mLocalDataProvider.insert(audioMessage);
                }
            }

            audioMessage.setId(result);
        }

        return result;
    }

    /**
     * Overwrites the row whose _id equals the message's local id, so the message needs a stored
     * local id before this call.
     */
    public void updateAudioMessage(AudioMessage audioMessage) {
        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new DataBaseElementsHelper.WhereClause("_id", String.valueOf(audioMessage.getId()), "="));

            String[] whereArgs = new String[]{String.valueOf(audioMessage.getId())};
            mLocalDataProvider.update(audioMessage, DataBaseElementsHelper.generateWhereClauses(whereClauses), whereArgs);
        }
    }

    /**
     * Runs the query on a new thread and delivers the result through callback.success on that
     * thread; there is no failure path.
     */
    public void getMessagesBetweenOffsets(@NonNull final Conversation conversation, final GenericCallback<ArrayList<AudioMessage>> callback) {
        Thread getMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.success(getMessagesBetweenOffsets(conversation));
            }
        });

        getMessages.start();
    }

    /**
     * Returns the conversation's rows strictly between the two offsets by creation time, newest
     * first. For example, an old offset at t=100 and a new offset at t=200 select rows with 100 <
     * created_at < 200, leaving out both ends already in the window. With one offset set the range
     * is open on the other side, and with neither an empty list is returned. No statuses or users
     * are attached.
     */
    public ArrayList<AudioMessage> getMessagesBetweenOffsets(@NonNull final Conversation conversation) {
        if (mLocalDataProvider != null) {
            if (mNewOffset == null && mOldOffset == null) {
                return new ArrayList<>();
            }

            ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();
            clauses.add(new DataBaseElementsHelper.WhereClause("conversation_id", String.valueOf(conversation.getId()), "="));
            if (mNewOffset != null) {
                clauses.add(new DataBaseElementsHelper.WhereClause("_created_at", String.valueOf(mNewOffset.getCreatedAt()), "<"));
            }
            if (mOldOffset != null) {
                clauses.add(new DataBaseElementsHelper.WhereClause("_created_at", String.valueOf(mOldOffset.getCreatedAt()), ">"));
            }

            DataBaseElementsHelper.OrderClause orderClause = new DataBaseElementsHelper.OrderClause("_created_at", "DESC", "strftime");

            return mLocalDataProvider.getWithConditions(clauses, orderClause);
        }

        return new ArrayList<>();
    }

    /**
     * Async wrapper whose callback receives null when no row matches.
     */
    public void getAudioMessageByLocalId(final long audioMessageLocalId, final GenericCallback<AudioMessage> callback) {
        Thread getMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.success(getAudioMessageByLocalId(audioMessageLocalId));
            }

        });

        getMessages.start();
    }

    /**
     * Reads at most one row, loads its user by server id and attaches its statuses. Returns null
     * when there is no provider or no match.
     */
    public AudioMessage getAudioMessageByLocalId(final long audioMessageLocalId) {
        ArrayList<AudioMessage> audios;

        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();
            clauses.add(new DataBaseElementsHelper.WhereClause("_id", String.valueOf(audioMessageLocalId), "="));

            audios = mLocalDataProvider.getWithConditionsAndLimit(clauses, null, 1);
            if (!audios.isEmpty()) {
                AudioMessage message = audios.get(0);
                message.setUser(UserDataProvider.getInstance().loadUserWithServerId(message.getUserServerId()));
                setAudioMessageStatuses(message);

                return message;
            }
        }

        return null;
    }

    public void getAudioMessageByServerId(final long audioMessageServerId, final GenericCallback<AudioMessage> callback) {
        Thread getMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                callback.success(getAudioMessageByServerId(audioMessageServerId));
            }
        });

        getMessages.start();
    }


    /**
     * Same lookup as getAudioMessageByLocalId but keyed on _server_id.
     */
    public AudioMessage getAudioMessageByServerId(final long audioMessageServerId) {
        ArrayList<AudioMessage> audios;

        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> clauses = new ArrayList<DataBaseElementsHelper.WhereClause>();
            clauses.add(new DataBaseElementsHelper.WhereClause("_server_id", String.valueOf(audioMessageServerId), "="));

            audios = mLocalDataProvider.getWithConditionsAndLimit(clauses, null, 1);
            if (!audios.isEmpty()) {
                AudioMessage message = audios.get(0);
                message.setUser(UserDataProvider.getInstance().loadUserWithServerId(message.getUserServerId()));
                setAudioMessageStatuses(message);

                return message;
            }
        }

        return null;
    }


    /**
     * A null result from the status provider leaves whatever statuses the message already had.
     */
    private void setAudioMessageStatuses(AudioMessage audioMessage) {
        if (audioMessage != null) {
            ArrayList<AudioMessageStatus> statuses = AudioMessageStatusDataProvider.getInstance().getMessageStatuses(audioMessage);

            if (statuses != null) {
                audioMessage.setStatuses(statuses);
            }
        }
    }

    /**
     * Points the new offset at the last, newest element; with ifIsNull set it only fills an empty
     * offset. A null or empty list leaves the offset unchanged, so an empty page keeps the
     * previous one.
     */
    @Override
    public void setNewOffset(ArrayList<AudioMessage> messages, boolean ifIsNull) {
        if (messages != null && !messages.isEmpty()) {
            if (ifIsNull) {
                if (mNewOffset == null) {
                    mNewOffset = messages.get(messages.size() - 1);
                }
            } else {
                mNewOffset = messages.get(messages.size() - 1);
            }
        }
    }

    /**
     * Same rule for the old end, using element 0 as the oldest.
     */
    @Override
    public void setOldOffset(ArrayList<AudioMessage> messages, boolean ifIsNull) {
        if (messages != null && !messages.isEmpty()) {
            if (ifIsNull) {
                if (mOldOffset == null) {
                    mOldOffset = messages.get(0);
                }
            } else {
                mOldOffset = messages.get(0);
            }
        }
    }

    /**
     * Returns true once a delete by local id has been issued; a message whose id is -1 gives
     * false. messagesLoaded is not changed by this.
     */
    public boolean deleteAudioMessage(AudioMessage audioMessage) {
        boolean result = false;

        if (mLocalDataProvider != null && audioMessage.getId() != -1) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new DataBaseElementsHelper.WhereClause("_id", String.valueOf(audioMessage.getId()), "="));
            String[] whereArgs = new String[]{String.valueOf(audioMessage.getId())};
            mLocalDataProvider.delete(DataBaseElementsHelper.generateWhereClauses(whereClauses), whereArgs);
            result = true;
        }

        return result;
    }

    /**
     * Compares the window size with the conversation's stored row count: 45 stored and 40 loaded
     * gives true, 45 loaded gives false. Without a provider or a conversation it returns true.
     */
    public boolean canLoadMore(Conversation conversation) {
        boolean canLoadMore = true;

        if (mLocalDataProvider != null && conversation != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new DataBaseElementsHelper.WhereClause("conversation_id", String.valueOf(conversation.getId()), "="));

            int nrOfAudios = mLocalDataProvider.countWhere(whereClauses);
            if (messagesLoaded.size() >= nrOfAudios) {
                canLoadMore = false;
            }
        }

        return canLoadMore;
    }
}

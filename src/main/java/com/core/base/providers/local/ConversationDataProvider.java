package com.core.base.providers.local;

import android.support.annotation.NonNull;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.ConversationUserRelationship;
import com.core.base.database.models.User;
import com.core.base.providers.local.interfaces.LoadMoreUpdateListener;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.DataBaseElementsHelper;
import com.core.base.utils.DataBaseElementsHelper.OrderClause;
import com.core.base.utils.DataBaseElementsHelper.WhereClause;
import com.core.base.utils.Utils;
import com.core.base.utils.api.GenericCallback;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Class that is called locally to retrieve a list of conversations and update or get information about a conversation.
 */
public class ConversationDataProvider extends ChunksBaseDataProvider<Conversation> {

    public static final String TAG = "conversation_data_provider";
    private static ConversationDataProvider mInstance;
    /**
     * Replaces the default limit of 20 whenever init runs.
     */
    private static final int LOAD_LIMIT = 100;
    private ArrayList<Conversation> conversations = new ArrayList<>();

    private ConversationDataProvider() {}

    /**
     * Lazy singleton with no synchronization, so the first call should come from a single thread.
     */
    public static ConversationDataProvider getInstance() {
        if(mInstance == null) {
            mInstance = new ConversationDataProvider();
        }

        return mInstance;
    }

    /**
     * Method that checks whether there are more conversations we can load.
     * @return: A boolean flag that indicates if we can load more conversations. If the total number of conversations is
     *        greater than the number of already loaded conversation we return true.
     */
    private boolean canLoadMore() {
        // Needs a local provider to be set; a null provider throws here.
        return conversations.size() < mLocalDataProvider.countAll();
    }

    /**
     * Initial function call to load a list of conversations.
     * @param callback: A generic callback which returns a list of conversations.
     * @param loadMoreUpdateListener: An instance of the `LoadMoreUpdateListener` interface.
     */
    public void initLoadConversations(final GenericCallback<ArrayList<Conversation>> callback, final LoadMoreUpdateListener loadMoreUpdateListener) {
        // run is called, not start, so the work happens on the calling thread and the callback
        // runs before this method returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.success(initLoadConversations());
                loadMoreUpdateListener.stopLoading();
            }
        }).run();
    }

    /**
     * Method that loads the initial conversations, up to the current load limit.
     * @return: Returns a list of conversations that have been locally retrieved.
     */
    private ArrayList<Conversation> initLoadConversations() {
        // Without a local provider this returns an empty list and no remote fetch is made.
        conversations.clear();
        if (mLocalDataProvider != null) {
            conversations = loadNextNewConversations();

            // Passing false forces both offsets to the edges of this batch: the first item is the
            // newest and the last is the oldest, because results are ordered by _updated_at
            // descending.
            setNewOffset(conversations, false);
            setOldOffset(conversations, false);

            // A missing offset sends 0 to the sync provider, for example on an empty store.
            long newOffsetServerId = 0;
            long oldOffsetServerId = 0;
            if(mNewOffset != null) {
                newOffsetServerId = mNewOffset.getServerId();
            }
            if(mOldOffset != null) {
                oldOffsetServerId = mOldOffset.getServerId();
            }
            ConversationSyncDataProvider.getInstance().fetchConversations("over", newOffsetServerId);
            ConversationSyncDataProvider.getInstance().fetchConversations("below", oldOffsetServerId);
        }

        return conversations;
    }

    /**
     * Method that loads the next batch of newer conversations from our local storage.
     * @param callback: A generic callback which returns a list of conversations.
     * @param loadMoreUpdateListener: An instance of the `LoadMoreUpdateListener` interface.
     */
    public void loadMoreNewConversations(final @NonNull GenericCallback<ArrayList<Conversation>> callback, final LoadMoreUpdateListener loadMoreUpdateListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (canLoadMore()) {
                    // Newer rows are filtered by local id so items already in the list are not
                    // added twice.
                    ArrayList<Conversation> loadedNewConversations = getConversationsThatWereNotAlreadyLoaded(loadMoreNewConversations());
                    // Added at the front so the list stays ordered newest first.
                    conversations.addAll(0, loadedNewConversations);
                    setNewOffset(conversations, false);
                    // true keeps the existing old offset; it is only set if it is still null.
                    setOldOffset(conversations, true);
                    callback.success(loadedNewConversations);
                    loadMoreUpdateListener.stopLoading();
                } else {
                    loadMoreUpdateListener.stopLoading();
                }

                // The remote fetch for newer items runs even when nothing more could be loaded
                // locally.
                long newOffsetServerId = 0;
                if(mNewOffset != null) {
                    newOffsetServerId = mNewOffset.getServerId();
                }
                ConversationSyncDataProvider.getInstance().fetchConversations("over", newOffsetServerId);
            }
        }).run();
    }

    /**
     * Method that returns a list of newly loaded conversations from our local storage.
     * @return: A list of newly loaded conversations from our local storage.
     */
    private ArrayList<Conversation> loadMoreNewConversations() {
        ArrayList<Conversation> conversations = new ArrayList<>();
        if (mLocalDataProvider != null) {
            conversations = loadNextNewConversations();
        }

        return conversations;
    }

    /**
     * Method that establishes the where and order by clause for loading the conversations.
     * @return: A list of the newest conversations if there is at least one.
     */
    private ArrayList<Conversation> loadNextNewConversations() {
        ArrayList<Conversation> conversations = new ArrayList<>();
        if (mLocalDataProvider != null) {
            //Create WHERE clause
            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            // With no new offset, the query returns the newest rows up to the limit.
            if (mNewOffset != null) {
                whereClauses.add(new WhereClause("_updated_at", String.valueOf(mNewOffset.getUpdatedAt()), ">"));
            }
            // Only conversations with status 1 are loaded; updateConversationForNewMessages sets
            // this status.
            whereClauses.add(new WhereClause("status", String.valueOf(Conversation.ACTIVE), "="));

            OrderClause orderClause = new OrderClause("_updated_at", "DESC", null);
            conversations = mLocalDataProvider.getWithConditionsAndLimit(whereClauses, orderClause, mLoadLimit);
        }

        return conversations;
    }

    /**
     * Method that loads the next batch of older conversations, starting from the old offset, from our local storage.
     * @param callback: A generic callback which returns a list of conversations.
     * @param loadMoreUpdateListener: An instance of the `LoadMoreUpdateListener` interface.
     */
    public void loadMoreOldConversations(final GenericCallback<ArrayList<Conversation>> callback, final LoadMoreUpdateListener loadMoreUpdateListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike the newer-items path, the success branch here does not call stopLoading.
                if (canLoadMore()) {
                    ArrayList<Conversation> newConversations = getConversationsThatWereNotAlreadyLoaded(loadMoreOldConversations());
                    // Older items are appended so the list keeps its newest-first order.
                    conversations.addAll(newConversations);
                    setNewOffset(conversations, true);
                    setOldOffset(conversations, false);
                    callback.success(newConversations);
                } else {
                    loadMoreUpdateListener.stopLoading();
                }

                long oldOffsetServerId = 0;
                if(mOldOffset != null) {
                    oldOffsetServerId = mOldOffset.getServerId();
                }
                ConversationSyncDataProvider.getInstance().fetchConversations("below", oldOffsetServerId);
            }
        }).run();
    }

    /**
     * Method that returns a list of newly loaded old conversations from our local storage.
     * @return: A list of newly loaded conversations from our local storage.
     */
    private ArrayList<Conversation> loadMoreOldConversations() {
        ArrayList<Conversation> conversations = new ArrayList<>();
        if (mLocalDataProvider != null) {
            conversations = loadNextOldConversations();
        }

        return conversations;
    }

    /**
     * Method that establishes the where and order by clause for loading the conversations.
     * @return: A list of older conversations if there is at least one.
     */
    private ArrayList<Conversation> loadNextOldConversations() {
        ArrayList<Conversation> conversations = new ArrayList<>();
        if (mLocalDataProvider != null) {
            //Create WHERE clause
            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            if (mOldOffset != null) {
                // Less-or-equal keeps rows sharing the offset's timestamp (the server's times are
                // in whole seconds); the ones already loaded are dropped as duplicates.
                whereClauses.add(new WhereClause("_updated_at", String.valueOf(mOldOffset.getUpdatedAt()), "<="));
            }
            whereClauses.add(new WhereClause("status", String.valueOf(Conversation.ACTIVE), "="));

            OrderClause orderClause = new OrderClause("_updated_at", "DESC", null);
            conversations = mLocalDataProvider.getWithConditionsAndLimit(whereClauses, orderClause, mLoadLimit);
        }

        return conversations;
    }

    /**
     * Method that gets all conversation user relationships that were established for this conversation and parses them
     * so that there is a list of users local and remote ids for that conversation.
     * @param conversation: The conversation that needs to retrieve the users for.
     */
    private void setMembersForConversation(Conversation conversation) {
        if (conversation != null) {
            ArrayList<ConversationUserRelationship> conversationUserRelationships = ConversationUserRelationshipDataProvider.getInstance()
                    .getConversationUserRelationshipWithConversationId(conversation.getId());
            ArrayList<User> conversationMembers = new ArrayList<>();
            for (int i = 0; i < conversationUserRelationships.size(); i++) {
                // Relationships whose user cannot be found locally are left out of the member
                // list.
                User member = UserDataProvider.getInstance().loadUserWithLocalId(conversationUserRelationships.get(i).getUserLocalId());
                if (member != null) {
                    conversationMembers.add(member);
                }
            }
            conversation.addMembers(conversationMembers);
        }
    }

    /**
     * Method that returns a list of all locally stored conversations.
     * @return: A list of all locally stored conversations.
     */
    public ArrayList<Conversation> getAllConversations() {
        // Each conversation triggers a relationship query and one user lookup per member.
        if(mLocalDataProvider != null) {
            ArrayList<Conversation> conversations = mLocalDataProvider.getAll();
            for (int i = 0; i < conversations.size(); i++) {
                setMembersForConversation(conversations.get(i));
            }
            return conversations;
        }

        return new ArrayList<>();
    }

    /**
     * Method that returns a specific conversation by its local id.
     * @param id: The local id of the conversation that we want to retrieve.
     * @return: The `Conversation` that has a local id equal to the id passed as a parameter, or null.
     */
    public Conversation getConversationWithId(long id) {
        if (mLocalDataProvider != null) {
            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new WhereClause("_id", String.valueOf(id), "="));
            ArrayList<Conversation> results = mLocalDataProvider.getWithConditions(whereClauses, null);
            if (results != null && !results.isEmpty()) {
                Conversation result = results.get(0);
                setMembersForConversation(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Method that returns a specific conversation by its server id.
     * @param serverId: The server id of the conversation that we want to retrieve.
     * @return: The `Conversation` that has a server id equal to the server id passed as a parameter, or null.
     */
    public Conversation getConversationWithServerId(long serverId) {
        if (mLocalDataProvider != null) {
            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new WhereClause("_server_id", String.valueOf(serverId), "="));
            ArrayList<Conversation> results = mLocalDataProvider.getWithConditions(whereClauses, null);
            if (results != null && !results.isEmpty()) {
                Conversation result = results.get(0);
                setMembersForConversation(result);
                return result;
            }
        }
        return null;
    }

    /**
     * Method that updates a local stored conversation.
     * @param conversation: The conversation that needs to be updated.
     */
    public void updateConversation(Conversation conversation) {
        if (mLocalDataProvider != null) {
            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new WhereClause("_server_id", String.valueOf(conversation.getServerId()), "="));
            // Keeps a cached offset pointing at the updated object when local ids match, so later
            // paging uses its fresh timestamp; an id of 0 never matches.
            if (mNewOffset != null && mNewOffset.getId() != 0 && conversation.getId() != 0 && mNewOffset.getId() == conversation.getId()) {
                mNewOffset = conversation;
            }
            if (mOldOffset != null && mOldOffset.getId() != 0 && conversation.getId() != 0 && mOldOffset.getId() == conversation.getId()) {
                mOldOffset = conversation;
            }
            // Supplies the argument for the ? placeholder that generateWhereClauses is expected to
            // produce from the clause above.
            String[] whereClausesArgs = new String[] {String.valueOf(conversation.getServerId())};

            mLocalDataProvider.update(conversation, DataBaseElementsHelper.generateWhereClauses(whereClauses), whereClausesArgs);
        }
    }

    /**
     * Method that updates conversation after signaling a new message.
     * @param action: The action that is to be done with new message. If the message was added online (server) we
     *              search by the server id, otherwise we search by local id.
     * @param id: The id of the conversation that has been updated.
     */
    public void updateConversationForNewMessages(String action, long id) {
        Conversation conversation = null;
        // CONVERSATION_UPDATED is a shared event whose values are reused, so they are cleared
        // before each use.
        Event.CONVERSATION_UPDATED.getValues().clear();
        // Any action other than server or local leaves the conversation null, and the event values
        // are cleared below.
        switch (action) {
            case "server":
                conversation = ConversationDataProvider.getInstance().getConversationWithServerId(id);
                Event.CONVERSATION_UPDATED.getValues().put("server_id", id);
                break;
            case "local":
                conversation = ConversationDataProvider.getInstance().getConversationWithId(id);
                Event.CONVERSATION_UPDATED.getValues().put("id", id);
                break;
        }
        Event.CONVERSATION_UPDATED.getValues().put("move_conversation_first", true);

        if (conversation != null) {
            conversation.setStatus(Conversation.ACTIVE);
            // Bumping the update time with the current UTC time makes this conversation sort first
            // in the next newest-first query.
            conversation.setUpdateAt(Utils.getTimestamp(Utils.getCurrentTimeAndDateStringWithUTC()));
            ConversationDataProvider.getInstance().insertOrUpdateConversation(conversation);
            BusProvider.getBus().post(Event.CONVERSATION_UPDATED);
        } else {
            // Nothing is posted when no conversation is found, and the values set above are
            // discarded.
            Event.CONVERSATION_UPDATED.getValues().clear();
        }
    }

    /**
     * Method that creates a new conversation if there is no conversation already stored, or updates the stored one.
     * @param conversation: A `Conversation` object that will be inserted or updated.
     * @return: The local id of the conversation, or -1 if the conversation is null or there is no local data provider.
     */
    synchronized public Long insertOrUpdateConversation(Conversation conversation) {
        // -1 marks a missing conversation, matching the -1 used here for an unset id or server id.
        if (conversation == null) {
            return -1L;
        }
        if (mLocalDataProvider != null) {
            boolean didFindConversationLocally = false;

            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            boolean searchByServerId = false;

            // The local id is preferred; the server id is used only when the local id is -1. With
            // neither, no lookup happens and the row is inserted.
            if (conversation.getId() != -1) {
                whereClauses.add(new WhereClause("_id", String.valueOf(conversation.getId()), "="));
            } else if (conversation.getServerId() != -1) {
                whereClauses.add(new WhereClause("_server_id", String.valueOf(conversation.getServerId()), "="));
                searchByServerId = true;
            }

            ArrayList<Conversation> results = null;
            if (!whereClauses.isEmpty()) {
                results = mLocalDataProvider.getWithConditions(whereClauses, null);
            }
            Conversation firstResult = null;
            if (results != null && !results.isEmpty()) {
                firstResult = results.get(0);
            }

            if (firstResult != null) {
                didFindConversationLocally = true;
            }

            if (!didFindConversationLocally) {
                // The object gets the id returned by insert, so later calls update it instead of
                // inserting again.
                conversation.setId(mLocalDataProvider.insert(conversation));
                return conversation.getId();
            } else {
                // Copies the stored local id, so a match found by server id also gets its local
                // id.
                conversation.setId(firstResult.getId());
                String[] whereClausesArgs;
                if (searchByServerId) {
                    whereClausesArgs = new String[]{String.valueOf(conversation.getServerId())};
                } else {
                    whereClausesArgs = new String[]{String.valueOf(conversation.getId())};
                }

                mLocalDataProvider.update(conversation, DataBaseElementsHelper.generateWhereClauses(whereClauses), whereClausesArgs);
                return conversation.getId();
            }
        }

        return -1L;
    }

    /**
     * Method that searches a conversation by a text query match in the name.
     * @param keyword: A string that is searched in a conversation's name.
     * @return: A list of conversations where the keyword was found, or null if there is no local data provider.
     */
    public ArrayList<Conversation> searchConversations(@NonNull String keyword) {
        if(mLocalDataProvider != null) {
            ArrayList<WhereClause> whereClauses = new ArrayList<>();
            // Wraps the keyword in % so it matches anywhere in the name; an empty keyword matches
            // every name.
            whereClauses.add(new WhereClause("name", "%".concat(keyword).concat("%"), "LIKE"));

            return mLocalDataProvider.getWithConditions(whereClauses, null);
        }

        return null;
    }

    @Override
    public void setOldOffset(ArrayList<Conversation> conversations, boolean firstTimeLoaded) {
        // An empty or null batch leaves the offset unchanged.
        if (conversations == null || conversations.isEmpty()) {
            return;
        }

        // true only fills an offset that is still null; false always overwrites it with the batch
        // edge.
        if (firstTimeLoaded) {
            if (mOldOffset == null) {
                mOldOffset = conversations.get(conversations.size() - 1);
            }
        } else {
            mOldOffset = conversations.get(conversations.size() - 1);
        }
    }

    @Override
    public void setNewOffset(ArrayList<Conversation> conversations, boolean firstTimeLoaded) {
        if (conversations == null || conversations.isEmpty()) {
            return;
        }

        if (firstTimeLoaded) {
            if (mNewOffset == null) {
                // Index 0 is the newest item because lists are kept newest first.
                mNewOffset = conversations.get(0);
            }
        } else {
            mNewOffset = conversations.get(0);
        }
    }

    /**
     * Method that resets the data provider.
     */
    public void init() {
        // reset restores the default limit of 20, so the class limit of 100 is applied afterwards.
        reset();
        setLoadLimit(LOAD_LIMIT);
        mCanLoadMoreOldItems = true;
        mCanLoadMoreNewItems = true;
    }

    /**
     * Method that deletes the conversation and all its associated data: conversation user relationships, audio messages
     * Also deletes any muted conversation status.
     * @param conversation: The conversation that will be deleted.
     * @return: A flag if the conversation has been deleted.
     */
    public boolean deleteConversation(Conversation conversation) {
        if (mLocalDataProvider != null) {
            // The mute setting is removed before the id check, so it is cleared even when the
            // conversation has no local id and nothing else is deleted.
            Objects.requireNonNull(CustomSharedPrefs.getInstance().getCustomSharedPrefs()).removeMuteConversationSetting(conversation.getServerId());
            // Without a local id there is no stored row to delete, so this returns false.
            if (conversation.getId() != -1) {
                //Delete audio messages from it
                ArrayList<AudioMessage> audioMessages = AudioMessageDataProvider.getInstance().getLocalAudioMessages(conversation, false);
                if(audioMessages != null) {
                    for (AudioMessage audioMessage : audioMessages) {
                        AudioMessageDataProvider.getInstance().deleteAudioMessage(audioMessage);
                    }
                }

                //Delete all user relationships
                deleteUserRelationshipsConversation(conversation);

                //Delete the conversation itself
                ArrayList<WhereClause> whereClauses = new ArrayList<>();
                whereClauses.add(new WhereClause("_id", String.valueOf(conversation.getId()), "="));
                String[] whereClausesArgs = new String[] {String.valueOf(conversation.getId())};
                mLocalDataProvider.delete(DataBaseElementsHelper.generateWhereClauses(whereClauses), whereClausesArgs);

                return true;
            }
        }

        return false;
    }

    /**
     * Method that deletes the conversation and all its associated data: conversation user relationships, audio messages
     * Also deletes any muted conversation status.
     * @param serverId: The conversation that will be deleted based on server id.
     * @return: A flag if the conversation has been deleted.
     */
    public boolean deleteConversationWithServerId(long serverId) {
        if(mLocalDataProvider != null) {
            // -1 marks an unset server id, so no lookup is done.
            if(serverId != -1) {
                Conversation conversation = getConversationWithServerId(serverId);
                if(conversation != null) {
                    return deleteConversation(conversation);
                }
            }
        }

        return false;
    }

    /**
     * Method that deletes user relationships to a deleted conversations.
     * @param conversation: The conversation that is getting deleted.
     */
    private void deleteUserRelationshipsConversation(@NonNull final Conversation conversation) {
        ArrayList<ConversationUserRelationship> conversationUserRelationships = ConversationUserRelationshipDataProvider.getInstance()
                .getConversationUserRelationshipWithConversationId(conversation.getId());
        for(ConversationUserRelationship conversationUserRelationship: conversationUserRelationships) {
            ConversationUserRelationshipDataProvider.getInstance().deleteConversationUserRelationship(conversationUserRelationship);
        }
    }

    /**
     * Method that checks if the new conversations are already loaded so we don't add them twice.
     * @param newConversations: A list of new conversations that are loaded locally.
     * @return: An arraylist of conversations that are not already loaded.
     */
    private ArrayList<Conversation> getConversationsThatWereNotAlreadyLoaded(ArrayList<Conversation> newConversations) {
        ArrayList<Conversation> nonDuplicatedConversations = new ArrayList<>();
        if(newConversations != null && !newConversations.isEmpty()) {
            if(conversations == null) {
                conversations = new ArrayList<>();
            }

            // Compares local ids only; two objects with the same id count as duplicates.
            ArrayList<Long> ids = new ArrayList<>();

            for(int i = 0; i < conversations.size(); i++) {
                ids.add(conversations.get(i).getId());
            }

            for(Conversation conversation: newConversations) {
                if(!ids.contains(conversation.getId())) {
                    nonDuplicatedConversations.add(conversation);
                }
            }
        }

        return nonDuplicatedConversations;
    }
}

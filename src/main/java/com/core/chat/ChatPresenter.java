package com.core.chat;

import android.os.AsyncTask;
import android.util.Log;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.Conversation;
import com.core.base.database.models.User;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.remote.AudioMessageSyncDataProvider;
import com.core.base.providers.remote.ConversationSyncDataProvider;
import com.core.base.providers.remote.UserSyncDataProvider;
import com.core.base.utils.AudioMessageUtils;
import com.core.base.utils.CustomSharedPrefs;
import com.core.base.utils.Utils;
import com.core.base.utils.api.ApiBaseResponse;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.AuthPresenter;
import com.core.base.utils.auth.UserAuth;
import com.core.base.utils.filters.ActiveFilter;
import com.core.base.utils.filters.FilterTypes;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide singleton presenter for one chat screen; it holds the active conversation and
 * subscribes to the event bus once, in the constructor, for the life of the process.
 */
public class ChatPresenter extends AuthPresenter<ChatContract.View> implements ChatContract.ViewActions {


    private static ChatPresenter mInstance;
    private Conversation mConversation;
    private long mConversationLocalId;
    private long mConversationServerId;
    private ArrayList<Long> mNewMessagesIds;

    private boolean filterVisibility = false;

    /**
     * reset() runs before bus registration, so no event can reach the presenter while its fields
     * are unset.
     */
    private ChatPresenter() {
        reset();

        BusProvider.getBus().register(this);
    }

    /**
     * Lazy creation with no locking; the first caller of getInstance() creates the instance that
     * every later caller shares.
     */
    public static ChatPresenter getInstance() {
        if (mInstance == null) {
            mInstance = new ChatPresenter();
        }
        return mInstance;
    }

    /**
     * Listen for broadcast message
     *
     * @param event - broadcasted event
     */
    @Subscribe
    public void onEventReceived(Event event) {
        switch (event) {
            case RESET_CACHE:
                initLoad();
                break;
            case NEW_MESSAGE_RECEIVED:
            case NEW_MESSAGES_RECEIVED:
                if (isViewAttached()) {
                    loadMoreNewAudioMessages();
                }
                break;
            case OLD_MESSAGES_RECEIVED:
                if (isViewAttached()) {
                    // With nothing listed yet there is no offset to page below, so the stored
                    // messages are loaded as the newest page.
                    if (AudioMessageDataProvider.getInstance().getOldOffset() == null) {
                        loadMoreNewAudioMessages();
                    } else {
                        loadMoreOldAudioMessages();
                    }
                }
                break;
            case DELETE_MESSAGES:
                if (event.getValues().containsKey("server_ids") &&
                    event.getValues().get("server_ids") instanceof ArrayList) {
                    ArrayList ids = (ArrayList) event.getValues().get("server_ids");
                    if (ids != null && isViewAttached() && getView() != null) {
                        getView().deleteMessagesWithServerIds(ids);
                    }
                }
                break;
            case NEW_CONVERSATION_RECEIVED:
                if (isViewAttached()) {
                    // With no conversation loaded yet, a full load runs instead of an incremental
                    // fetch, because the incremental fetch needs mConversation.
                    if (mConversation == null) {
                        initLoad();
                    } else {
                        loadMoreNewAudioMessages();
                    }
                }
                break;
            case MESSAGE_UPDATED:
                if (isViewAttached()) {
                    if (mConversation == null) {
                        initLoad();
                    } else {
                        // The payload is read from the shared Event.MESSAGE_UPDATED constant, not
                        // from the received event, then cleared so a later post without an "id"
                        // does not reload the same message.
                        if (Event.MESSAGE_UPDATED.getValues().containsKey("id")) {
                            updateSpecificAudioMessage(((Long) Event.MESSAGE_UPDATED.getValues().get("id")));
                            Event.MESSAGE_UPDATED.getValues().clear();
                        }
                    }
                }
                break;
            case CONVERSATION_DATA_UPDATED:
                Long serverId = null;
                if (event.getValues().get("server_id") != null) {
                    serverId = (Long) event.getValues().get("server_id");
                }

                // Only an update for the open conversation triggers a reload from the database and
                // a toolbar refresh; updates for other conversations are ignored.
                if (serverId != null && mConversation != null && mConversation.getServerId() == serverId) {
                    mConversation = ConversationDataProvider.getInstance().getConversationWithServerId(serverId);
                    if (mConversation != null && isViewAttached() && getView() != null) {
                        getView().showConversationToolbarContent(mConversation.isGroup(), mConversation.getName());
                    }
                }
                break;
            case USER_LEFT_GROUP:
                if (isViewAttached() && mConversation != null) {
                    Long conversationId = (Long) (event.getValues()).get("conversation_id");
                    // The event carries the local ids of the conversation and the user.
                    if (mConversation.getId() == conversationId) {
                        Long userId = (Long) (event.getValues()).get("user_id");
                        // cleanup members in conversation; the loop stops at the removed member, so
                        // the list is not changed under the iteration
                        for (User user : mConversation.getMembers()) {
                            if (user.getId() == userId) {
                                mConversation.getMembers().remove(user);
                                break;
                            }
                        }
                    }
                }
                break;
            case DELETE_CONVERSATION:
                if (isViewAttached()) {
                    // The server id is read from the shared DELETE_CONVERSATION constant, which
                    // declineUser and blockUser fill right before posting.
                    Long server_id = (Long) Event.DELETE_CONVERSATION.getValues().get("server_id");
                    if (mConversation != null && mConversation.getServerId() == server_id && getView() != null) {
                        getView().closeActivity();
                    }
                }
                break;
            case IAP_UPDATE_PURCHASES:
                if (isViewAttached() && getView() != null) {
                    getView().updateFilters();
                }
                break;
            case UNLOCKED_ITEMS:
                if (isViewAttached() && getView() != null) {
                    getView().updateFilters();
                }
                break;
        }
    }

    /**
     * Clears the active conversation, ids, unread-id list and voice filter; 0 for an id means "not
     * set", while setConversation skips a lookup only on -1.
     */
    @Override
    public void reset() {
        mConversation = null;
        mConversationLocalId = 0;
        mConversationServerId = 0;
        mNewMessagesIds = new ArrayList<>();
        ActiveFilter.INSTANCE.setActiveFilter(FilterTypes.NO_FILTER);
    }

    /**
     * Full load: resets the filter, resolves the conversation if needed, configures the view,
     * loads the first page of messages, then decides whether to show the voice-effects panel or
     * hint.
     */
    @Override
    public void initLoad() {
        ActiveFilter.INSTANCE.setActiveFilter(FilterTypes.NO_FILTER);
        if (getView() != null) {
            getView().showFilters(filterVisibility);
        }

        AudioMessageDataProvider.getInstance().init();
        // The server paging flags are shared by all conversations, so they are allowed again for
        // the one being opened.
        AudioMessageSyncDataProvider.getInstance().resetCacheData();

        final GenericCallback<ArrayList<AudioMessage>> callback = new GenericCallback<ArrayList<AudioMessage>>() {
            @Override
            public void success(final ArrayList<AudioMessage> chatMessages) {
                // Saving viewed statuses runs on the AsyncTask pool, so the list is shown right
                // away without waiting for the database writes.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (chatMessages != null && !chatMessages.isEmpty()) {
                            AudioMessageUtils.INSTANCE.saveStatusesForViewedMessages(chatMessages);
                        }
                    }
                });

                if (isViewAttached() && getView() != null) {
                    getView().showAudioMessages(chatMessages);
                    getView().stopLoadMore();
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().stopLoadMore();
                }
            }
        };

        // The conversation is resolved only once; later calls reuse mConversation until reset()
        // clears it.
        if (mConversation == null) {
            setConversation();
        }
        // If no conversation could be resolved, no messages are requested and the load spinner is
        // never started.
        if (mConversation != null) {
            if (isViewAttached() && getView() != null) {
                getView().updateToolbarForGroup(mConversation.isGroup());
                getView().setAdapter(mConversation);
                getView().startLoadMore();
            }
            // Get new audio messages beginning
            AudioMessageDataProvider.getInstance().initLoadMessages(mConversation, callback);
            ChatPresenter.getInstance().setConversationTitle();
            notificationCounterReset();
        }
        processShowVoiceEffects();
    }

    /**
     * First-time behaviour: when the "show voice effects" flag is set, the filter panel opens once
     * and the flag is cleared, and the record-button hint is enabled for later visits. Otherwise
     * the hint shows only while its own flag is set.
     */
    private void processShowVoiceEffects() {
        if (CustomSharedPrefs.getInstance().getCustomSharedPrefs() != null && isViewAttached() && getView() != null) {
            if (CustomSharedPrefs.getInstance().getCustomSharedPrefs().showVoiceEffects()) {

                filterVisibility = true;
                getView().showFilters(filterVisibility);

                CustomSharedPrefs.getInstance().getCustomSharedPrefs().setShowVoiceEffects(false);
                CustomSharedPrefs.getInstance().getCustomSharedPrefs().setVoiceEffectsHint(true);
            } else if (CustomSharedPrefs.getInstance().getCustomSharedPrefs().showVoiceEffectsHint()) {
                getView().showRecordButtonHint();
            }
        }
    }

    @Override
    synchronized public void loadMoreOldAudioMessages() {
        // A full load runs first when no conversation is set; if it still finds none, null is
        // passed to the data provider below.
        if (mConversation == null) {
            initLoad();
        }
        if (isViewAttached() && getView() != null) {
            getView().startLoadMore();
        }

        GenericCallback<ArrayList<AudioMessage>> callback = new GenericCallback<ArrayList<AudioMessage>>() {

            @Override
            public void success(final ArrayList<AudioMessage> audioMessages) {
                // Results that arrive after the view has detached are dropped, including the
                // status save.
                if (isViewAttached()) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            AudioMessageUtils.INSTANCE.saveStatusesForViewedMessages(audioMessages);
                        }
                    });
                    if (getView() != null) {
                        getView().showMoreOldAudioMessages(audioMessages);
                        getView().stopLoadMore();
                    }
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().stopLoadMore();
                }
            }
        };

        AudioMessageDataProvider.getInstance().loadMoreOldAudioMessages(callback, mConversation);
    }

    @Override
    public synchronized void loadMoreNewAudioMessages() {
        if (mConversation == null) {
            initLoad();
        }
        if (isViewAttached() && getView() != null) {
            getView().startLoadMore();
        }

        // Get more new audio messages
        GenericCallback<ArrayList<AudioMessage>> callback = new GenericCallback<ArrayList<AudioMessage>>() {
            @Override
            public void success(final ArrayList<AudioMessage> audioMessages) {
                // Working in background thread
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        AudioMessageUtils.INSTANCE.saveStatusesForViewedMessages(audioMessages);
                    }
                });

                if (isViewAttached() && getView() != null) {
                    getView().showMoreNewAudioMessages(audioMessages);
                    getView().stopLoadMore();
                }
                // Runs even when the view has detached, so the unread-id list stays current for
                // the next attach.
                processNewMessagesForScrollButton(audioMessages);
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().stopLoadMore();
                }
            }
        };

        AudioMessageDataProvider.getInstance().loadMoreNewAudioMessages(callback, mConversation);
    }

    /**
     * Set conversation data from DB by conversation's local or server id
     */
    private void setConversation() {
        if (mConversationLocalId != -1) {
            mConversation = ConversationDataProvider.getInstance().getConversationWithId(mConversationLocalId);
        }

        if (mConversation == null && mConversationServerId != -1) {
            mConversation = ConversationDataProvider.getInstance().getConversationWithServerId(mConversationServerId);
            if (mConversation == null) {
                // try to fetch conversation from server
                ConversationSyncDataProvider.getInstance().fetchConversation(mConversationServerId, null);
            }
        }
        // Both ids are copied back from the found row, so either id can be used later.
        if (mConversation != null) {
            mConversationLocalId = mConversation.getId();
            mConversationServerId = mConversation.getServerId();

            if (isViewAttached() && getView() != null) {
                getView().updateToolbarForGroup(mConversation.isGroup());
            }
            ChatPresenter.getInstance().resetNotification();

            setNewUserConversationIfNeed();
        }
    }

    /**
     * The accept/decline panel applies only to one-to-one conversations owned by another user and
     * marked as from a stranger; every other case hides it.
     */
    private void setNewUserConversationIfNeed() {
        if (mConversation == null || mConversation.isGroup() || mConversation.getOwnerServerId() == UserAuth.getInstance().getLoggedUser().getUserServerId()) {
            if (isViewAttached() && getView() != null) {
                getView().hideNewUserConversation();
            }
            return;
        }

        User user = mConversation.getOwnerUser();
        // Without an owner user there is nothing to show on the panel, so the view is left as it
        // is.
        if (user == null) {
            return;
        }

        if (mConversation.isFromStranger()) {
            if (isViewAttached() && getView() != null) {
                getView().showNewUserConversation(user);
            }
        }
    }

    @Override
    public void setConversationLocalId(long localId) {
        mConversationLocalId = localId;
    }

    @Override
    public void setConversationServerId(long serverId) {
        mConversationServerId = serverId;
    }

    @Override
    public void startRecording() {
        if (isViewAttached() && mConversation != null && getView() != null) {
            getView().startRecording();
        }
    }

    @Override
    public void stopRecording() {
        if (isViewAttached() && mConversation != null && getView() != null) {
            getView().stopRecording(mConversation.getId());
        }
    }

    @Override
    public void setConversationTitle() {
        if (isViewAttached() && mConversation != null && getView() != null) {
            getView().showConversationToolbarContent(mConversation.isGroup(), mConversation.getName());
        }
    }

    @Override
    public long getActiveConversationServerId() {
        return mConversationServerId;
    }

    /**
     * Load audio message by local id and update it in the view
     *
     * @param id - audio message's local database id
     */
    @Override
    public void updateSpecificAudioMessage(long id) {
        if (mConversation == null) {
            Log.w("chat presenter", "conversation is null!");
            return;
        }

        GenericCallback<AudioMessage> callback = new GenericCallback<AudioMessage>() {
            @Override
            public void success(AudioMessage object) {
                if (isViewAttached() && getView() != null) {
                    getView().updateSpecificAudioMessage(object);
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
            }
        };

        AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(id, callback);
    }

    /**
     * Delete notification counter for current conversation
     */
    @Override
    public void notificationCounterReset() {
        if (isViewAttached() && mConversation != null && getView() != null) {
            getView().notificationCounterReset(mConversation.getServerId());
        }
    }

    @Override
    public void saveStatusForPlayMessage(AudioMessage message) {
        // Own messages are skipped; a play status is saved only when the current user has no
        // status yet or one other than READ.
        if (message.getUserServerId() != UserAuth.getInstance().getLoggedUser().getUserServerId()) {
            AudioMessageStatus status = message.getStatusByUserServerId(UserAuth.getInstance().getLoggedUser().getUserServerId());

            if (status == null || status.getStatus() != AudioMessageStatus.Status.READ) {
                AudioMessageUtils.INSTANCE.saveStatusForPlayMessage(message);
            }
        }
    }

    @Override
    public void resetNotification() {
        if (mConversation != null && isViewAttached() && getView() != null) {
            getView().resetNotification(mConversation.getServerId());
        }
    }

    /**
     * Messages are checked one by one, so the scroll button's state matches the last one
     * processed.
     */
    @Override
    public void processNewMessagesForScrollButton(ArrayList<AudioMessage> messages) {
        if (!messages.isEmpty()) {
            for (AudioMessage message : messages) {
                processInteractionMessageForScrollButton(message);
            }
        }
    }

    /**
     * Tracks server ids of other users' messages that are still RECEIVED for the current user. Any
     * other status removes the id, and the button is highlighted while the list is not empty.
     */
    @Override
    public void processInteractionMessageForScrollButton(AudioMessage message) {
        long userServerId = UserAuth.getInstance().getLoggedUser().getUserServerId();
        if (message.getUserServerId() != userServerId) {
            AudioMessageStatus status = message.getStatusByUserServerId(userServerId);

            if (status != null && status.getStatus().getCode() == AudioMessageStatus.Status.RECEIVED.getCode()) {
                // The contains check keeps each server id in the list at most once, so size()
                // counts distinct unread messages.
                if (!mNewMessagesIds.contains(message.getServerId())) {
                    mNewMessagesIds.add(message.getServerId());
                }
            } else {
                // remove(Object) with a boxed Long removes by value, not by index.
                mNewMessagesIds.remove(message.getServerId());
            }
        }

        if (isViewAttached() && getView() != null) {
            getView().setScrollButtonStyle(mNewMessagesIds.size() > 0);
        }
    }

    @Override
    public void showGroupInfo() {
        if (mConversation != null && isViewAttached() && getView() != null) {
            getView().showGroupInfo(mConversation.getServerId());
        }
    }

    @Override
    public void openMessageDetails(long messageId) {
        if (isViewAttached() && getView() != null) {
            getView().showMessageDetails(messageId);
        }
    }

    /**
     * On success the stranger mark is cleared and saved, so the panel does not come back on the
     * next load; on failure the panel is only hidden.
     */
    @Override
    public void acceptUser(long userId) {
        if (mConversation == null) {
            return;
        }
        GenericCallback<Long> callback = new GenericCallback<Long>() {
            @Override
            public void success(Long object) {
                mConversation.setIsFromStranger(false);
                ConversationDataProvider.getInstance().updateConversation(mConversation);

                if (isViewAttached() && getView() != null) {
                    getView().hideNewUserConversation();
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().hideNewUserConversation();
                }
            }
        };

        UserSyncDataProvider.INSTANCE.approveFriendRequest(userId, callback);
    }

    /**
     * The conversation is deleted locally and DELETE_CONVERSATION is posted whether the request
     * succeeds or fails. Only success closes the screen; failure just hides the panel.
     */
    @Override
    public void declineUser(long userId) {
        if (mConversation == null) {
            return;
        }
        GenericCallback<Long> callback = new GenericCallback<Long>() {
            @Override
            public void success(Long object) {
                if (mConversation != null) {
                    ConversationDataProvider.getInstance().deleteConversation(mConversation);
                    // The shared event map is cleared before "server_id" is set, so no values from
                    // an earlier post remain.
                    Event.DELETE_CONVERSATION.getValues().clear();
                    Event.DELETE_CONVERSATION.getValues().put("server_id", mConversation.getServerId());
                    BusProvider.getBus().post(Event.DELETE_CONVERSATION);
                }
                if (isViewAttached() && getView() != null) {
                    getView().closeActivity();
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (mConversation != null) {
                    ConversationDataProvider.getInstance().deleteConversation(mConversation);
                    Event.DELETE_CONVERSATION.getValues().clear();
                    Event.DELETE_CONVERSATION.getValues().put("server_id", mConversation.getServerId());
                    BusProvider.getBus().post(Event.DELETE_CONVERSATION);
                }
                if (isViewAttached() && getView() != null) {
                    getView().hideNewUserConversation();
                }
            }
        };

        UserSyncDataProvider.INSTANCE.rejectFriendRequest(userId, callback, true);
    }

    /**
     * Unlike declineUser, the local conversation is kept when blocking fails.
     */
    @Override
    public void blockUser(long userId) {
        if (mConversation == null) {
            return;
        }
        GenericCallback<ApiBaseResponse> callback = new GenericCallback<ApiBaseResponse>() {
            @Override
            public void success(ApiBaseResponse object) {
                if (mConversation != null) {
                    ConversationDataProvider.getInstance().deleteConversation(mConversation);
                    Event.DELETE_CONVERSATION.getValues().clear();
                    Event.DELETE_CONVERSATION.getValues().put("server_id", mConversation.getServerId());
                    BusProvider.getBus().post(Event.DELETE_CONVERSATION);
                }
                if (isViewAttached() && getView() != null) {
                    getView().hideNewUserConversation();
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
                if (isViewAttached() && getView() != null) {
                    getView().hideNewUserConversation();
                }
            }
        };

        UserSyncDataProvider.INSTANCE.blockUser(userId, callback);
    }

    /**
     * Create conversation for selected user
     *
     * @param userId - selected user's id
     */
    @Override
    public void createConversationForUserId(final Long userId) {
        GenericCallback<Long> callback = new GenericCallback<Long>() {
            @Override
            public void success(Long object) {
                if (object != null && object != -1) {
                    setConversationLocalId(object);
                    initLoad();
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
            }
        };

        // Only the server id is set on this User; it is the one member passed to the create
        // request.
        ArrayList<User> users = new ArrayList<>();
        User user = new User();
        user.setServerId(userId);
        users.add(user);

        ConversationSyncDataProvider.getInstance().createConversation(users, null, null, false, callback, null);
    }

    @Override
    public void showAuthScreen() {
        if (isViewAttached() && getView() != null) {
            getView().showAuthScreen();
        }
    }

    /**
     * In a one-to-one conversation the block view shows the first member who is not the logged-in
     * user; groups, or no such member, show nothing.
     */
    @Override
    public void showBlockedView() {
        User user;
        if (mConversation != null && !mConversation.isGroup()) {
            user = null;
            ArrayList<User> conversationMembers = mConversation.getMembers();
            if (conversationMembers != null) {
                for (User u : conversationMembers) {
                    if (u.getServerId() != UserAuth.getInstance().getLoggedUser().getUserServerId()) {
                        user = u;
                        break;
                    }
                }
            }

            if (isViewAttached() && user != null && getView() != null) {
                getView().showBlockView(user);
            }
        }
    }

    @Override
    public void openEmoticons() {
        if (isViewAttached() && getView() != null) {
            getView().showEmoticonsPopup();
        }
    }

    /**
     * Requires mConversation to be set, because its server id is read here without a null check.
     */
    @Override
    public void saveRecord(final AudioMessage audioMessage, final File file, final String fileName) {
        audioMessage.setUserServerId(UserAuth.getInstance().getLoggedUser().getUserServerId());
        audioMessage.setConversationServerId(mConversation.getServerId());
        audioMessage.setUser(UserAuth.getInstance().getUser());
        // Zero timestamps are set on the new local message before it is inserted.
        audioMessage.setCreatedAt(0L);
        audioMessage.setUpdateAt(0L);
        audioMessage.setEffectType(ActiveFilter.INSTANCE.getActiveFilter());

        AudioMessageDataProvider.getInstance().insertNewAudioMessage(audioMessage, new GenericCallback<Long>() {
            @Override
            public void success(Long localId) {
                if (isViewAttached()) {
                    // Work done after the insert (status, bus event, server sync, conversation
                    // update) is skipped when the view has detached by the time the insert
                    // finishes.
                    mConversation.setStatus(Conversation.ACTIVE);

                    audioMessage.setId(localId);
                    // A CREATED status for the sender is saved before NEW_MESSAGE_RECEIVED is
                    // posted, so the reload that event triggers sees the status.
                    AudioMessageUtils.INSTANCE.saveStatusMessageForMember(audioMessage,
                            UserAuth.getInstance().getLoggedUser().getUserServerId(),
                            AudioMessageStatus.Status.CREATED, true);

                    // The shared event's values are cleared so subscribers see no payload from an
                    // earlier post.
                    Event.NEW_MESSAGE_RECEIVED.getValues().clear();
                    BusProvider.getBus().post(Event.NEW_MESSAGE_RECEIVED);

                    // schedule to sync
                    AudioMessageSyncDataProvider.getInstance().saveChatMessageToServer(audioMessage, file, fileName);

                    ConversationDataProvider.getInstance().updateConversationForNewMessages("local", mConversation.getId());
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void sendEmoticonMessage(String emoticonCode) {
        // An empty code or a missing conversation shows the validation message and nothing is
        // inserted.
        if (emoticonCode.isEmpty() || mConversation == null) {
            if (isViewAttached() && getView() != null) {
                getView().showEmoticonsEmptyValidation();
            }
            return;
        }

        final AudioMessage audioMessage = new AudioMessage();
        // Type 1 with the code as text and an empty record list, duration 0.
        audioMessage.setType(AudioMessage.EMOJI_MESSAGE);
        audioMessage.setText(emoticonCode);

        audioMessage.generateNewSyncToken();
        audioMessage.setMessageToken(Utils.generateToken());

        audioMessage.setRecord(new ArrayList<>());
        audioMessage.setDuration(0L);
        audioMessage.setConversationLocalId(mConversation.getId());
        audioMessage.generateLocalFileName();
        audioMessage.setUserServerId(UserAuth.getInstance().getLoggedUser().getUserServerId());
        audioMessage.setConversationServerId(mConversation.getServerId());
        audioMessage.setUser(UserAuth.getInstance().getUser());
        audioMessage.setCreatedAt(0L);
        audioMessage.setUpdateAt(0L);

        // The sync and message tokens are generated again after the fields are set; the second
        // values replace the first ones.
        audioMessage.generateNewSyncToken();
        audioMessage.setMessageToken(Utils.generateToken());

        AudioMessageDataProvider.getInstance().insertNewAudioMessage(audioMessage, new GenericCallback<Long>() {
            @Override
            public void success(Long localId) {
                if (isViewAttached() && mConversation != null) {
                    mConversation.setStatus(Conversation.ACTIVE);

                    audioMessage.setId(localId);
                    AudioMessageUtils.INSTANCE.saveStatusMessageForMember(audioMessage,
                            UserAuth.getInstance().getLoggedUser().getUserServerId(),
                            AudioMessageStatus.Status.CREATED, true);

                    Event.NEW_MESSAGE_RECEIVED.getValues().clear();
                    BusProvider.getBus().post(Event.NEW_MESSAGE_RECEIVED);

                    // schedule to sync
                    AudioMessageSyncDataProvider.getInstance().saveChatMessageToServer(audioMessage, null, null);

                    mConversation.setUpdateAt(Utils.getTimestamp(Utils.getCurrentTimeAndDateStringWithUTC()));
                    ConversationDataProvider.getInstance().updateConversationForNewMessages("local", mConversation.getId());
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
            }
        });

        // Runs right after the insert is started, without waiting for it to finish.
        if (isViewAttached() && getView() != null) {
            getView().afterEmoticonsSend();
        }
    }

    @Override
    public void hideEmoticons() {
        if (isViewAttached() && getView() != null) {
            getView().hideEmoticons();
        }
    }

    /**
     * Flips the stored visibility and pushes it to the view; the stored flag changes even when no
     * view is attached.
     */
    @Override
    public void toggleFilters() {
        filterVisibility = !filterVisibility;

        if (getView() != null) {
            getView().showFilters(filterVisibility);
        }
    }

    @Override
    public void selectFilter(@AudioMessage.Filters int filterType) {
        ActiveFilter.INSTANCE.setActiveFilter(filterType);

        if (getView() != null) {
            getView().selectFilter(filterType);
        }
    }

    /**
     * Closing the panel also clears the first-time voice-effects flag, so initLoad does not open
     * it again.
     */
    @Override
    public void hideFilters() {
        filterVisibility = false;

        if (getView() != null) {
            getView().showFilters(filterVisibility);
        }

        if (isViewAttached() && getView() != null) {
            if (CustomSharedPrefs.getInstance().getCustomSharedPrefs() != null) {
                CustomSharedPrefs.getInstance().getCustomSharedPrefs().setShowVoiceEffects(false);
            }
        }
    }

    /**
     * Counts how often the record hint was dismissed. The count is saved only up to 2; the
     * dismissal that would make it 3 turns the hint off instead. Example: stored 2 gives 3 > 2, so
     * the hint is disabled.
     */
    @Override
    public void hideRecordHint() {
        // Save current show make recording hint to prefs
        if (CustomSharedPrefs.getInstance().getCustomSharedPrefs() != null) {
            int showRecordCount = CustomSharedPrefs.getInstance().getCustomSharedPrefs().getVoiceEffectsHintShowCount() + 1;

            // Increase showing record button hint count
            if (showRecordCount > 2) {
                CustomSharedPrefs.getInstance().getCustomSharedPrefs().setVoiceEffectsHint(false);
            } else {
                CustomSharedPrefs.getInstance().getCustomSharedPrefs().setVoiceEffectHintShowCount(showRecordCount);
            }

            if (isViewAttached() && getView() != null) {
                getView().hideRecordButtonHint();
            }
        }
    }

    @Override
    public void updateFilter() {
        if (isViewAttached() && getView() != null) {
            getView().selectFilter(ActiveFilter.INSTANCE.getActiveFilter());
        }
    }

    /**
     * Runs its listener once, on the thread that calls start(): the override never calls
     * Thread.start(), so no new thread is created. The listener is then cleared, so a second
     * start() does nothing.
     */
    private static class Worker extends Thread {

        interface OnWorkListener {
            void work();
        }

        OnWorkListener listener;

        Worker setListener(OnWorkListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void start() {
            if (listener != null) {
                listener.work();
                listener = null;
            }
        }
    }

}

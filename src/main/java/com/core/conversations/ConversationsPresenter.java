/*
 * Drives the conversation list screen as a process-wide singleton. It loads conversations through
 * ConversationDataProvider and pushes the results to whichever view is attached. It also
 * subscribes to the Otto bus and turns events into reloads, page loads, single-item updates or
 * removals. Reloads are two-step: setReset raises a flag and resetViews reloads only when that
 * flag is set, so a log-out can defer the reload until the screen asks for it. Each provider load
 * call passes a GenericCallback for the result and this object as the LoadMoreUpdateListener. That
 * listener role lets the provider reach showAuthScreen and stopLoading.
 */
package com.core.conversations;

import android.support.annotation.NonNull;

import com.core.base.bus.BusProvider;
import com.core.base.bus.Event;
import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.AudioMessageStatus;
import com.core.base.database.models.Conversation;
import com.core.base.providers.local.AudioMessageDataProvider;
import com.core.base.providers.local.ConversationDataProvider;
import com.core.base.providers.local.interfaces.LoadMoreUpdateListener;
import com.core.base.utils.Utils;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.AuthPresenter;
import com.core.base.utils.auth.UserAuth;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ConversationsPresenter extends AuthPresenter<ConversationsContract.View> implements ConversationsContract.ViewActions, LoadMoreUpdateListener {

    /**
     * Created lazily by getInstance and never cleared, so its bus registration and cached list
     * live for the rest of the process.
     */
    private static ConversationsPresenter mInstance;
    /**
     * Holds only the batch delivered by initLoad. Pages from loadMoreOldConversations and
     * loadMoreNewConversations go straight to the view and are not added here. DELETE_CONVERSATION
     * searches only this batch.
     */
    private ArrayList<Conversation> mConversations;
    /**
     * Set by setReset and consumed by resetViews, so several reset requests lead to a single
     * reload.
     */
    private boolean mResetData = false;

    private ConversationsPresenter() {
        ConversationDataProvider.getInstance().init();
        mConversations = new ArrayList<>();

        // Registration happens once, in the only constructor, so the singleton keeps receiving bus
        // events even while no view is attached.
        BusProvider.getBus().register(this);
    }

    public static ConversationsPresenter getInstance() {

        if (mInstance == null) {
            mInstance = new ConversationsPresenter();
        }

        return mInstance;
    }

    /**
     * Every branch that touches the view first checks isViewAttached, so events that arrive with
     * no screen attached only update the reset flag or are ignored.
     */
    @Subscribe
    public void onEventReceived(Event event) {

        Conversation conversation;
        Long id;
        Long serverId;

        switch (event) {

            // Sets the flag and consumes it at once, so a cache reset reloads immediately, or as
            // soon as resetViews runs.
            case RESET_CACHE:
                setReset();
                resetViews();
                break;

            // Only raises the flag; the list is rebuilt later, when resetViews is next called.
            case LOG_OUT:
                setReset();
                break;

            case NEW_CONVERSATIONS_RECEIVED:
            case NEW_CONVERSATION_RECEIVED:
                if (isViewAttached())
                    loadMoreNewConversations();
                break;

            case OLD_CONVERSATIONS_RECEIVED:
                if (isViewAttached())
                    loadMoreOldConversations();
                break;

            case CONVERSATION_DATA_UPDATED:

                // The conversation is looked up again from the local provider by server id, so the
                // view gets current stored data rather than the event's payload.
                if (isViewAttached()) {
                    conversation = null;

                    if (event.getValues().get("server_id") != null) {
                        serverId = (Long) event.getValues().get("server_id");
                    } else {
                        serverId = null;
                    }

                    if (serverId != null) {
                        conversation = ConversationDataProvider.getInstance().getConversationWithServerId(serverId);
                    }

                    if (conversation != null) {
                        conversationUpdated(conversation, false);
                    }
                }

                break;
            case USER_LEFT_GROUP:

                if (isViewAttached()) {
                    conversation = null;

                    id = (Long) event.getValues().get("id");
                    Long serverConversationId = (Long) event.getValues().get("server_id");

                    // A local id takes precedence; the server id is used only when no local id is
                    // present.
                    if (id != null) {
                        conversation = ConversationDataProvider.getInstance().getConversationWithId(id);
                    } else if (serverConversationId != null) {
                        conversation = ConversationDataProvider.getInstance().getConversationWithServerId(serverConversationId);
                    }

                    if (conversation != null) {
                        conversationUpdated(conversation, false);
                    }
                }

                break;
            case DELETE_CONVERSATION:

                if (isViewAttached()) {
                    conversation = null;

                    id = null;
                    serverId = null;

                    if (event.getValues().get("id") != null) {
                        id = (Long) event.getValues().get("id");
                    }

                    if (event.getValues().get("server_id") != null) {
                        serverId = (Long) event.getValues().get("server_id");
                    }

                    // Matches against the in-memory list rather than the database, because the row
                    // may already be gone. If several entries match, the last one wins. The entry
                    // is removed from the view first and then from mConversations.
                    if (id != null) {
                        if (mConversations != null) {
                            for (Conversation tempConversation : mConversations) {
                                if (tempConversation.getId() == id) {
                                    conversation = tempConversation;
                                }
                            }
                        }
                    } else if (serverId != null) {
                        if (mConversations != null) {
                            for (Conversation tempConversation : mConversations) {
                                if (tempConversation.getServerId() == serverId) {
                                    conversation = tempConversation;
                                }
                            }
                        }
                    }

                    if (conversation != null && isViewAttached()) {
                        if (getView() != null) {
                            getView().removeConversation(conversation);
                        }

                        mConversations.remove(conversation);
                    }
                }

                break;
            case CONVERSATION_UPDATED:

                if (isViewAttached()) {
                    conversation = null;

                    Long localConversationId = (Long) event.getValues().get("id");
                    Long serverConversationId = (Long) event.getValues().get("server_id");

                    // Same lookup order as USER_LEFT_GROUP: local id first, then server id.
                    if (localConversationId != null) {
                        conversation = ConversationDataProvider.getInstance().getConversationWithId(localConversationId);
                    } else if (serverConversationId != null) {
                        conversation = ConversationDataProvider.getInstance().getConversationWithServerId(serverConversationId);
                    }

                    if (conversation != null) {
                        boolean conversationMoveTop = false;

                        // The move-to-top flag is read from the shared value map on the
                        // CONVERSATION_UPDATED constant. A missing key counts as false. Nothing
                        // clears the key here, so a value set once applies to later updates too.
                        if (Event.CONVERSATION_UPDATED.getValues().containsKey("move_conversation_first")) {
                            conversationMoveTop = (boolean) Event.CONVERSATION_UPDATED.getValues().get("move_conversation_first");
                        }

                        // Moving to the top hands the single conversation to the provider as a new
                        // offset and stamps its update time with the current UTC time. This keeps
                        // later newer-page loads positioned after it.
                        if (conversationMoveTop) {
                            ArrayList<Conversation> newOffsetConversations = new ArrayList<>();
                            newOffsetConversations.add(conversation);

                            ConversationDataProvider.getInstance().setNewOffset(newOffsetConversations, false);

                            conversation.setUpdateAt(Utils.getTimestamp(Utils.getCurrentTimeAndDateStringWithUTC()));
                        }

                        conversationUpdated(conversation, conversationMoveTop);
                    }
                }

                break;
        }
    }

    @Override
    public void openChat(long serverConversationId) {
        if (isViewAttached() && getView() != null) {
            getView().openChat(serverConversationId);
        }
    }

    @Override
    public void openCreateConversation() {
        if (isViewAttached() && getView() != null) {
            getView().openCreateConversation();
        }
    }

    @Override
    public void conversationUpdated(Conversation conversation, boolean moveTop) {
        if (conversation != null && isViewAttached() && getView() != null) {
            getView().conversationUpdated(conversation, moveTop);
        }
    }

    @Override
    public AudioMessage getLastMessage(Conversation conversation) {

        ArrayList<AudioMessage> audioMessages = AudioMessageDataProvider.getInstance().getLocalAudioMessages(conversation, false);

        if (audioMessages != null && !audioMessages.isEmpty()) {
            return audioMessages.get(0);
        }

        return null;
    }

    /**
     * Counts messages sent by other users whose status for the logged-in user is RECEIVED. For
     * example, three messages, one of them our own and two from others both marked RECEIVED for
     * us, give 2. A message with no status entry for us is not counted.
     */
    @Override
    public int getNewMessages(Conversation conversation) {
        int count = 0;

        ArrayList<AudioMessage> audioMessages = AudioMessageDataProvider.getInstance().getLocalAudioMessages(conversation, false);

        for (AudioMessage audioMessage : audioMessages) {
            // Messages sent by the logged-in user are skipped, since they can never be unread for
            // that user.
            if (audioMessage.getUserServerId() != UserAuth.getInstance().getLoggedUser().getUserServerId()) {
                AudioMessageStatus audioMessageStatus = audioMessage.getStatusByUserServerId(UserAuth.getInstance().getLoggedUser().getUserServerId());

                if (audioMessageStatus != null && audioMessageStatus.getStatus() == AudioMessageStatus.Status.RECEIVED) {
                    count++;
                }
            }
        }

        return count;
    }

    @Override
    public void searchConversations(@NonNull String searchedText) {
        if (isViewAttached()) {
            ArrayList<Conversation> conversations;
            conversations = ConversationDataProvider.getInstance().searchConversations(searchedText);

            if (getView() != null) {
                getView().showSearchResultConversations(conversations);
            }
        }
    }

    @Override
    public void setReset() {
        mResetData = true;
    }

    @Override
    public void resetViews() {

        if (mResetData) {
            mResetData = false;

            initLoad();
        }
    }

    /**
     * Replaces mConversations with a fresh list and re-initialises the provider before requesting
     * the first batch. Any earlier cache is dropped, even if the load later fails.
     */
    @Override
    public void initLoad() {
        if (isViewAttached() && getView() != null) {
            getView().startLoadMore();
        }

        mConversations = new ArrayList<>();

        ConversationDataProvider.getInstance().init();

        GenericCallback<ArrayList<Conversation>> callback = new GenericCallback<ArrayList<Conversation>>() {
            @Override
            public void success(ArrayList<Conversation> result) {

                // The result is appended to the freshly created list, so the view receives exactly
                // this batch.
                mConversations.addAll(result);

                if (isViewAttached() && getView() != null) {
                    getView().showConversations(mConversations);
                    getView().stopLoadMore();
                }

                // The onboarding items are shown after every successful first load, not only on
                // the first run.
                if (isViewAttached() && getView() != null) {
                    getView().showItemsOnBoarding();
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

        ConversationDataProvider.getInstance().initLoadConversations(callback, this);
    }

    /**
     * The fetched page is shown through showOldConversations and is not merged into
     * mConversations.
     */
    @Override
    public void loadMoreOldConversations() {
        if (isViewAttached() && getView() != null) {
            getView().startLoadMore();
        }

        GenericCallback<ArrayList<Conversation>> callback = new GenericCallback<ArrayList<Conversation>>() {
            @Override
            public void success(ArrayList<Conversation> result) {

                if (isViewAttached() && getView() != null) {
                    getView().showOldConversations(result);
                    getView().stopLoadMore();
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();

                if (isViewAttached() && getView() != null) {
                    getView().showError(e.getMessage());
                    getView().stopLoadMore();
                }
            }
        };

        ConversationDataProvider.getInstance().loadMoreOldConversations(callback, this);
    }

    /**
     * Unlike the older-page path, success here does not call stopLoadMore, so a started indicator
     * stays up until stopLoading or another path ends it.
     */
    @Override
    public void loadMoreNewConversations() {
        if (isViewAttached() && getView() != null) {
            getView().startLoadMore();
        }

        GenericCallback<ArrayList<Conversation>> callback = new GenericCallback<ArrayList<Conversation>>() {
            @Override
            public void success(ArrayList<Conversation> result) {

                if (isViewAttached() && getView() != null) {
                    getView().showNewConversations(result);
                }
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();

                if (isViewAttached() && getView() != null) {
                    getView().showError(e.getMessage());
                    getView().stopLoadMore();
                }
            }
        };

        ConversationDataProvider.getInstance().loadMoreNewConversations(callback, this);
    }

    /**
     * Called back by the provider through its listener role and forwarded to the view when one is
     * attached.
     */
    @Override
    public void showAuthScreen() {
        if (isViewAttached() && getView() != null) {
            getView().showAuthScreen();
        }
    }

    @Override
    public void stopLoading() {
        if (isViewAttached() && getView() != null) {
            getView().stopLoadMore();
        }
    }
}

/*
 * Shows a list of conversations and acts as the view for the shared ConversationsPresenter
 * singleton, attaching to and detaching from it by tag. init wires up the list, adapter,
 * endless-scroll listener and avatar overlay, then asks the presenter for the first load. The
 * presenter answers through the show*, conversationUpdated and removeConversation callbacks. Each
 * of these reposts its work to the UI thread and does nothing if the fragment has no activity.
 * Scrolling toward the end asks the presenter for older pages, and mIsScrolling, kept by that same
 * listener, stops incoming or moved conversations from jumping the list to the top while the user
 * is scrolling.
 */
package com.renroria.conversations.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.core.base.database.models.AudioMessage;
import com.core.base.database.models.Conversation;
import com.core.base.utils.ErrorTypes;
import com.core.conversations.ConversationsContract;
import com.core.conversations.ConversationsPresenter;
import com.renroria.R;
import com.renroria.base.fragments.BaseFragment;
import com.renroria.base.interfaces.ConversationMessagesListener;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.authentification.AuthenticationUtils;
import com.renroria.base.views.AdvancedRecyclerView;
import com.renroria.base.views.EndlessRecyclerOnScrollListener;
import com.renroria.base.views.FullAvatarView;
import com.renroria.chat.activities.ChatActivity;
import com.renroria.conversations.adapters.ConversationsAdapter;
import com.renroria.people.activities.PeopleActivity;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Implements three roles: the presenter's view contract, the adapter's source for last-message and
 * unread-count lookups, and the adapter's avatar-tap target, so both presenter and adapter call
 * back into this one object.
 */
public class ConversationsFragment extends BaseFragment implements ConversationsContract.View, ConversationMessagesListener,
        FullAvatarView.FullAvatarBuilder.OnAvatarClickListener {

    public static final String TAG = "conversation_fragment";
    private ConversationsAdapter mAdapter;
    private AdvancedRecyclerView mConversationsList;
    private Button mFriendsListButton;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    /**
     * Built once in init and added to the activity's root; every avatar tap reuses this same
     * overlay instead of creating a new one.
     */
    private FullAvatarView fullAvatarView;
    /**
     * Written only by the scroll listener's onScrollStateChanged and read before any automatic
     * scroll to position 0, so an update never yanks the list while it is being dragged or is
     * settling.
     */
    private boolean mIsScrolling = false;

    @Override
    protected void init(View rootView, Bundle savedInstanceState) {
        mConversationsList = rootView.findViewById(R.id.conversations_list);
        mFriendsListButton = rootView.findViewById(R.id.create_conversation_button);
        mConversationsList.setLoadMoreProgressBarPos(48);
        // Sets the default empty-state text and icon; the search and limit-reached callbacks
        // overwrite them, and whatever was set last stays until the next populateNoContentView
        // call.
        mConversationsList.populateNoContentView(getString(R.string.no_content_conversations), R.drawable.ic_wave);
        // The overlay is attached to the activity rather than this fragment's view, which lets
        // onAvatarClick draw it over the whole window.
        fullAvatarView = FullAvatarView.FullAvatarBuilder.buildFullAvatarView(getContext());
        FullAvatarView.FullAvatarBuilder.addToRoot(getActivity(), fullAvatarView);
        initAdapter();
        // Runs after initAdapter so the adapter and list already exist when the presenter's first
        // results arrive; the callbacks skip their work while either is null.
        ConversationsPresenter.getInstance().initLoad();

        // The button is treated as optional: if the layout has no view with this id, no click
        // handler is set and the rest of init still runs.
        if (mFriendsListButton != null) {
            mFriendsListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ConversationsPresenter.getInstance().openCreateConversation();
                    Tracker.trackEvent("show_friends");
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public FullAvatarView getFullAvatarView() {
        return fullAvatarView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the auth check and view reset repeat each
        // time the screen comes back to the foreground.
        ConversationsPresenter.getInstance().checkUserAuthStatus();
        ConversationsPresenter.getInstance().resetViews();
    }

    private void initAdapter() {
        mAdapter = new ConversationsAdapter(getActivity());
        // Registering this fragment lets each row ask for its last message and new-message count
        // through getLastMessage and getNewMessages, which forward to the presenter.
        mAdapter.setConversationMessagesListener(this);
        mAdapter.setOnAvatarClickListener(this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Without the list view the adapter is still built but never attached, and every callback
        // that also checks mConversationsList does nothing.
        if (mConversationsList != null) {

            mConversationsList.setLayoutManager(layoutManager);
            // The scroll listener gets the same layout manager the list uses, so its position
            // checks match what the list actually shows.
            setEndlessScrollListener(layoutManager);
            mConversationsList.setAdapter(mAdapter);
        }
    }

    @Override
    protected void attachViewToPresenter(final String presenterTag) {
        ConversationsPresenter.getInstance().attachView(this, presenterTag);
    }

    @Override
    protected void detachViewFromPresenter(final String presenterTag) {
        ConversationsPresenter.getInstance().detachView(presenterTag);
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_conversations;
    }

    @Override
    public void showItemsOnBoarding() {
    }

    @Override
    public void showError(final String error) {
    }

    @Override
    public void showError(final int errorState) {
        // An anonymous Handler on the main looper moves the Toast and list update onto the UI
        // thread; the posted message's what value of -1 is never read, because handleMessage
        // switches on the captured errorState instead.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message inputMessage) {
                // Only ERROR_FETCH gets a response; every other error state falls through the
                // switch with no visible effect.
                switch (errorState) {
                    // fetch error
                    case ErrorTypes.ERROR_FETCH:
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getString(R.string.error_fetch), Toast.LENGTH_LONG).show();
                            // Ends the load-more indicator so a failed page fetch does not leave
                            // the list stuck in the loading state.
                            mConversationsList.finishLoadMore();
                        }
                        break;
                }
            }
        }.sendEmptyMessage(-1);
    }

    @Override
    public void showMessage(final int messageResourceId) {
    }

    @Override
    public void showMessage(final String errorMsg) {
    }


    @Override
    public void showOldConversations(final ArrayList<Conversation> conversations) {
        if (getActivity() != null) {
            // The presenter may call from a background thread, so adapter and view changes are
            // posted to the UI thread; if the activity is gone, the update is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mConversationsList != null) {
                        // Appends an older page after the current items, for example 20 shown plus
                        // 20 older gives 40, and a count of 0 afterward means even the first page
                        // was empty.
                        mAdapter.addConversations(conversations);
                        if (mAdapter.getItemCount() == 0) {
                            mConversationsList.showNoContent();
                        } else {
                            mConversationsList.showContent();
                        }
                        mConversationsList.finishLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void removeConversation(@NonNull final Conversation conversation) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.removeConversation(conversation);
                        // This branch only switches to the empty view, because a removal can never
                        // turn an empty list into a non-empty one.
                        if (mAdapter.getItemCount() == 0 && mConversationsList != null) {
                            mConversationsList.showNoContent();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void showSearchResultConversations(final ArrayList<Conversation> conversations) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        // Search results replace the whole adapter contents rather than being
                        // appended, so clearing a search relies on a later showConversations call
                        // to restore the list.
                        mAdapter.setConversations(conversations);
                        if (!conversations.isEmpty()) {
                            mConversationsList.showContent();
                        } else {
                            // Swaps in the search-specific empty text and icon; these stay in
                            // place until showWhenLimitReached or init sets the defaults again.
                            mConversationsList.populateNoContentView(getString(R.string.no_conversation_found),
                                    R.drawable.ic_magnify);
                            mConversationsList.showNoContent();
                        }
                        mConversationsList.finishLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void showWhenLimitReached() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mConversationsList != null) {

                        if (mAdapter.getItemCount() == 0) {
                            // Restores the default empty text, but with a different icon than init
                            // uses, when the presenter reports there are no further pages and
                            // nothing was loaded.
                            mConversationsList.populateNoContentView(getString(R.string.no_content_conversations),
                                    R.drawable.ic_cookie);
                            mConversationsList.showNoContent();
                        } else {
                            mConversationsList.showContent();
                        }
                        mConversationsList.finishLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void conversationUpdated(@NonNull final Conversation updatedConversation, final boolean moveConversation) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mConversationsList != null) {
                        // status 0: conversation deleted
                        if (updatedConversation.getStatus() == Conversation.INACTIVE) {
                            // An INACTIVE conversation is taken out of the adapter instead of
                            // being updated in place.
                            mAdapter.removeConversation(updatedConversation);
                        } else {
                            mAdapter.updateConversation(updatedConversation);
                            if (moveConversation) {
                                // Moves the row to the top by server id, then scrolls to it only
                                // when the user is not scrolling; with moveConversation false, the
                                // row keeps its position.
                                mAdapter.moveConversationFirst(updatedConversation.getServerId());
                                if (!mIsScrolling) {
                                    mConversationsList.scrollToPosition(0, true);
                                }
                            }
                        }

                        // status 1: conversation active
                        boolean containsItems = false;
                        // Scans every held conversation for an ACTIVE one. Example: with one
                        // conversation held, an INACTIVE update removes it, the loop runs zero
                        // times, containsItems stays false, and the empty view is shown.
                        for (int i = 0; i < mAdapter.getConversationsSize(); i++) {
                            if (mAdapter.getConversation(i).getStatus() == Conversation.ACTIVE) {
                                containsItems = true;
                            }
                        }
                        if (containsItems) {
                            mConversationsList.showContent();
                        } else {
                            mConversationsList.showNoContent();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void showConversations(final ArrayList<Conversation> conversations) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mConversationsList != null) {
                        // Replaces the full list, for example after the initial load, unlike
                        // showOldConversations, which appends, and showNewConversations, which
                        // prepends.
                        mAdapter.setConversations(conversations);
                        mConversationsList.showContent();
                        if (mAdapter.getItemCount() == 0) {
                            mConversationsList.showNoContent();
                        } else {
                            mConversationsList.showContent();
                        }
                        mConversationsList.finishLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void showNewConversations(final ArrayList<Conversation> conversations) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null && mConversationsList != null) {
                        // New conversations go in at the start of the list, so the view scrolls to
                        // position 0 to reveal them unless the user is scrolling.
                        mAdapter.addConversationsAtStart(conversations);
                        mConversationsList.showContent();
                        if (mAdapter.getItemCount() == 0) {
                            mConversationsList.showNoContent();
                        } else {
                            mConversationsList.showContent();
                        }
                        if (!mIsScrolling) {
                            mConversationsList.scrollToPosition(0, true);
                        }
                        mConversationsList.finishLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void openChat(final long conversationId) {
        if (getContext() != null) {
            Intent chatIntent = new Intent(getContext(), ChatActivity.class);
            Bundle bundle = new Bundle();
            // The id is passed as a String extra, while the people screen returns it as a long
            // extra under the same key in onActivityResult.
            bundle.putString("conversation_id", String.valueOf(conversationId));
            chatIntent.putExtras(bundle);

            startActivity(chatIntent);
        }
    }

    @Override
    public void openCreateConversation() {
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), PeopleActivity.class);
            // Request code 101 is matched in onActivityResult to pick up the conversation chosen
            // or created on that screen.
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // returning from login
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful return from login reruns the initial load, so the list fills
                    // without the fragment being recreated.
                    ConversationsPresenter.getInstance().initLoad();
                    Tracker.trackEvent("login_success_return_conversations");
                }
                break;
            // returning from the people screen
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    // A value of -1 means the extra was absent, and in that case no chat is
                    // opened.
                    final long conversationId = data.getLongExtra("conversation_id", -1);
                    if (conversationId != -1) {
                        ConversationsPresenter.getInstance().openChat(conversationId);
                    }
                }
                break;
        }

        // Called after handling so the base classes still receive every result, including codes
        // that this switch does not match.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showAuthScreen() {
        // The decision to call this comes from the presenter, for example through
        // checkUserAuthStatus on each resume.
        AuthenticationUtils.startAuthScreen(getActivity());
    }

    private void setEndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        if (mConversationsList != null) {
            mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {

                @Override
                public void loadMore() {
                    // Asks the presenter for the next page of older conversations; the answer
                    // arrives through showOldConversations or showWhenLimitReached, each of which
                    // ends the load-more state.
                    ConversationsPresenter.getInstance().loadMoreOldConversations();
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Any state other than IDLE, meaning dragging or settling, counts as
                    // scrolling.
                    mIsScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                }
            };
            mConversationsList.setEndlessRecyclerOnScrollListener(mEndlessRecyclerOnScrollListener);
        }
    }

    @NotNull
    @Override
    public AudioMessage getLastMessage(@NotNull Conversation conversation) {
        // Called by the adapter for each row it binds; the lookup is delegated to the presenter.
        return ConversationsPresenter.getInstance().getLastMessage(conversation);
    }

    @Override
    public int getNewMessages(@NotNull Conversation conversation) {
        return ConversationsPresenter.getInstance().getNewMessages(conversation);
    }

    @Override
    public void onAvatarClick(@NotNull String username, @NotNull String email, @Nullable String imageUrl, @Nullable Long userServerId, boolean isOnline, @NotNull View content) {
        if (getActivity() != null) {
            // The window's decor root is passed as the parent, so the overlay covers the whole
            // screen and not just this fragment's area; the tapped row's view is passed along as
            // content.
            fullAvatarView.showAvatar(username, email, imageUrl, userServerId, isOnline, content, (ViewGroup) getActivity().getWindow().getDecorView().getRootView());
        }
    }

    @Override
    public void startLoadMore() {
        if (getActivity() != null) {
            // Only toggles the list's loading indicator on the UI thread; the fetch itself is
            // started by the presenter.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mConversationsList != null) {
                        mConversationsList.startLoadMore();
                    }
                }
            });
        }
    }

    @Override
    public void stopLoadMore() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mConversationsList != null) {
                        // Clears the loading indicator even when no data arrived, for example when
                        // the presenter cancels a page request.
                        mConversationsList.finishLoadMore();
                    }
                }
            });
        }
    }
}

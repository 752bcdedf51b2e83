package com.renroria.chat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.core.base.database.models.User;
import com.core.chat.ChatPresenter;
import com.renroria.R;
import com.renroria.base.activities.BaseToolbarActivity;
import com.renroria.chat.fragments.ChatFragment;
import com.renroria.chat.interfaces.OnChangeActivityViewListener;
import com.renroria.chat.interfaces.OnChatToolbarChangeListener;
import com.renroria.chat.views.NewUserConversationLayout;

/**
 * Chat screen: hosts ChatFragment, which gets the launching intent's extras as its arguments
 * ("conversation_id" as a String), and reads the intent's action and data itself. The toolbar
 * shows the conversation name and offers group info for a group, or blocking the other user in a
 * one-to-one conversation. On top of the chat it shows the panel that lets the user accept,
 * decline or block a new user. A notification for an open chat comes back through onNewIntent,
 * which opens its conversation in a new fragment.
 */
public class ChatActivity extends BaseToolbarActivity implements OnChatToolbarChangeListener,
        OnChangeActivityViewListener, NewUserConversationLayout.OnNewConversationWrapperListener,
        View.OnClickListener {

    private ChatFragment mChatFragment;
    private NewUserConversationLayout mNewUserConversationLayout;
    /**
     * The user shown on the new user panel; its buttons act on this user.
     */
    private User mNewConversationUser;
    /**
     * Both menu items stay hidden until the presenter has told whether the conversation is a
     * group.
     */
    private boolean mIsConversationLoaded = false;
    private boolean mIsGroup = false;

    @Override
    protected int getActivityLayout() {
        return R.layout.activity_chat;
    }

    @Override
    protected Class getMainClass() {
        return ChatActivity.class;
    }

    @Override
    protected boolean shouldCreateParentTask() {
        return false;
    }

    @Override
    protected void init(@Nullable Bundle savedInstanceState) {
        mNewUserConversationLayout = findViewById(R.id.new_user_conversation);

        // After recreation the fragment manager has already restored the fragment, so it is
        // looked up by its tag instead of added a second time.
        if (savedInstanceState != null) {
            mChatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.TAG);
        }
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
            // When the intent has no extras, the fragment gets no arguments.
            mChatFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.chat_fragment_wrapper, mChatFragment, ChatFragment.TAG)
                    .commit();
        }
        setChatFragmentListeners();
    }

    /**
     * Set before the fragment's view is created, since its init already drives the toolbar.
     */
    private void setChatFragmentListeners() {
        mChatFragment.setOnToolbarChangeListener(this);
        mChatFragment.setOnChangeActivityViewListener(this);
        mChatFragment.setOnNewConversationListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which the fragment reads for its action
        // and data.
        setIntent(intent);

        // Clears the previous conversation's state: the panel is hidden, both menu items stay
        // hidden until the new conversation reports, and the title is blanked.
        hide();
        mIsConversationLoaded = false;
        invalidateOptionsMenu();
        onSetConversationTitle(false, "");

        // A new fragment rather than the old one, so it starts from the new conversation's extras.
        // replace removes the old fragment.
        mChatFragment = new ChatFragment();
        mChatFragment.setArguments(intent.getExtras());
        // Listeners are set before the commit, ahead of the new fragment's view creation.
        setChatFragmentListeners();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.chat_fragment_wrapper, mChatFragment, ChatFragment.TAG)
                .commit();
    }

    /**
     * The title comes later, from the conversation, through onSetConversationTitle.
     */
    @Override
    public void setToolbarContent() {
        mToolbar.setTitle("");
    }

    @Override
    public void onSetConversationTitle(boolean isGroup, final String name) {
        // May be called off the main thread, so the view update is posted to the UI thread. The
        // same holds for show and hide.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The title is a custom TextView inside the toolbar layout. Without it, the name
                // is not shown.
                TextView title = mToolbar.findViewById(R.id.toolbar_title);
                if (title != null) {
                    title.setText(name);
                }
            }
        });
    }

    @Override
    public void setGroupInfoVisibility(boolean visible) {
        // Only records the state; the menu is rebuilt when updateGroupMenuButton is called.
        mIsConversationLoaded = true;
        mIsGroup = visible;
    }

    @Override
    public void updateGroupMenuButton() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both ids must exist in chat_menu, or findItem returns null here.
        menu.findItem(R.id.action_group_info).setVisible(mIsConversationLoaded && mIsGroup);
        menu.findItem(R.id.action_block_user).setVisible(mIsConversationLoaded && !mIsGroup);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts as back, so the panel and fragment handling in onBackPressed apply to
                // it too.
                onBackPressed();
                return true;
            case R.id.action_group_info:
                ChatPresenter.getInstance().showGroupInfo();
                return true;
            case R.id.action_block_user:
                ChatPresenter.getInstance().showBlockedView();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With onlyBlock the panel asks whether to block the user; otherwise it asks to accept or
     * decline a conversation started by someone who is not a friend yet.
     */
    @Override
    public void show(@NonNull final User user, final boolean onlyBlock) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set on the UI thread together with the panel content, so onClick acts on the
                // user the panel shows.
                mNewConversationUser = user;
                mNewUserConversationLayout.setContent(user, onlyBlock, ChatActivity.this);
                mNewUserConversationLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNewUserConversationLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // No user has been shown yet, so taps are ignored.
        if (mNewConversationUser == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.accept_button:
                // The presenter calls identify the user by server id.
                ChatPresenter.getInstance().acceptUser(mNewConversationUser.getServerId());
                break;
            case R.id.decline_button:
                ChatPresenter.getInstance().declineUser(mNewConversationUser.getServerId());
                break;
            case R.id.block_button:
                ChatPresenter.getInstance().blockUser(mNewConversationUser.getServerId());
                break;
            case R.id.cancel_button:
                hide();
                break;
            case R.id.new_user_wrapper:
                // Only the block question can be dismissed by a tap on the panel.
                if (mNewUserConversationLayout.canHide()) {
                    hide();
                }
                break;
        }
    }

    /**
     * ChatFragment asks for its permissions through the activity, so the answers are handed on to
     * it here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // super runs first, then the fragment gets the same result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mChatFragment != null) {
            mChatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // A panel that cannot be hidden, the accept or decline question, lets back fall through to
        // the fragment.
        if (mNewUserConversationLayout.getVisibility() == View.VISIBLE && mNewUserConversationLayout.canHide()) {
            hide();
            return;
        }
        // The fragment closes its own overlays first and keeps the screen open while recording.
        if (mChatFragment == null || mChatFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}

package com.renroria.people.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.core.base.database.models.User;
import com.core.base.utils.ValidationTypes;
import com.core.base.utils.api.ApiBaseResponse;
import com.core.base.utils.api.GenericCallback;
import com.core.base.utils.auth.UserAuth;
import com.core.base.utils.location.AccurateLocation;
import com.core.friends.FriendsListContract;
import com.core.friends.FriendsListPresenter;
import com.core.peoplesuggestions.PeopleSuggestionsPresenter;
import com.renroria.R;
import com.renroria.base.fragments.BaseFragment;
import com.renroria.base.interfaces.OnUserViewItemSelectListener;
import com.renroria.base.utils.Tracker;
import com.renroria.base.utils.authentification.AuthenticationUtils;
import com.renroria.base.utils.location.LocationUtils;
import com.renroria.base.utils.notifications.NotificationsUtils;
import com.renroria.base.views.AdvancedRecyclerView;
import com.renroria.base.views.EndlessRecyclerOnScrollListener;
import com.renroria.base.views.FullAvatarView;
import com.renroria.base.views.LoadingWrapper;
import com.renroria.conversations.activities.CreateGroupConversationActivity;
import com.renroria.conversations.view_models.SelectedUserViewModel;
import com.renroria.people.adapters.FriendsListAdapter;
import com.renroria.people.view_models.UserViewModel;
import com.renroria.peoplesuggestions.helpers.PeopleSuggestionsHelper;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the presenter's view and as the click listener for the create-group, add-friend and
 * dialog send buttons. It also receives location results and avatar clicks from list rows.
 */
public class FriendsListFragment extends BaseFragment implements FriendsListContract.View, View.OnClickListener, LocationUtils.OnLocationFetchListener, FullAvatarView.FullAvatarBuilder.OnAvatarClickListener {

    public static final String TAG = "friends_list_fragment";

    private AdvancedRecyclerView mUsersList;
    private FriendsListAdapter mAdapter;
    /**
     * Handed to the adapter when it is built and also told about every full refresh of the list,
     * so it must be set before init runs for the adapter to receive it.
     */
    private OnUserViewItemSelectListener mOnUserViewItemSelectListener;
    private LoadingWrapper mLoading;
    private Button mCreateGroup;
    private Button mAddFriend;
    /**
     * Both hold the most recently opened add-friend dialog; they stay null until the dialog is
     * first shown, which is why every use checks for null.
     */
    private AlertDialog mAddFriendDialog;
    private EditText mFriendUsernameInput;
    /**
     * True only while group selection is on and at least one user is selected; it turns the
     * add-friend button into the "done" button that starts group creation.
     */
    private boolean mCanCreateGroup;
    /**
     * Shared by the list and by every endless-scroll listener made in showFriendsList, so scroll
     * position checks use the same manager that lays out the rows.
     */
    private RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

    /**
     * Full-screen avatar overlay attached to the activity root; onBackPressed closes it before
     * anything else.
     */
    private FullAvatarView fullAvatarView;


    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_friends_list;
    }

    @Override
    protected void init(View view, Bundle savedInstanceState) {
        mCanCreateGroup = false;
        // Runs on its own thread so the call does not block view setup; its result is not used in
        // this class.
        fetchFbFriends();
        fullAvatarView = FullAvatarView.FullAvatarBuilder.buildFullAvatarView(getContext());
        FullAvatarView.FullAvatarBuilder.addToRoot(getActivity(), fullAvatarView);

        mLoading = view.findViewById(R.id.create_conversation_loading);
        mUsersList = view.findViewById(R.id.users_list);
        mUsersList.populateNoContentView(getString(R.string.no_content_friend_list), R.drawable.ic_three_group);
        mUsersList.setLoadMoreProgressBarPos(80);

        mCreateGroup = view.findViewById(R.id.create_group);
        if (mCreateGroup != null) {
            mCreateGroup.setOnClickListener(this);
        }

        mAddFriend = view.findViewById(R.id.add_friend);
        if (mAddFriend != null) {
            mAddFriend.setOnClickListener(this);
        }

        // Needs mUsersList to be looked up first, otherwise the layout manager and adapter are not
        // attached.
        initAdapter();
        FriendsListPresenter.getInstance().initLoadFriends();
        PeopleSuggestionsHelper.INSTANCE.autoFetchPeopleWithLocation(getActivity());
    }

    private void fetchFbFriends() {
        Thread fbPreFetchFriends = new Thread(new Runnable() {
            @Override
            public void run() {
                AuthenticationUtils.getFBFriendsList();
            }
        });

        fbPreFetchFriends.start();
    }

    /**
     * The listener is captured at construction, so a later setOnUserViewItemSelectListener call
     * does not reach this adapter instance.
     */
    private void initAdapter() {
        mAdapter = new FriendsListAdapter(getContext(), mOnUserViewItemSelectListener);
        mAdapter.setOnAvatarClickListener(this);

        if (mUsersList != null) {
            mUsersList.setLayoutManager(layoutManager);
            mUsersList.setAdapter(mAdapter);
        }
    }

    public void createConversation(User user) {
        FriendsListPresenter.getInstance().createConversation(user);
        Tracker.trackEvent("create_friend_conversation");
    }

    /**
     * Passes the adapter's current selection to the presenter, which answers through
     * showNewGroupConversation.
     */
    public void createGroup() {
        FriendsListPresenter.getInstance().createGroupConversation(mAdapter.getSelectedUsers());
        Tracker.trackEvent("open_create_group");
    }

    public void setOnUserViewItemSelectListener(OnUserViewItemSelectListener onUserViewItemSelectListener) {
        this.mOnUserViewItemSelectListener = onUserViewItemSelectListener;
    }

    /**
     * Uses the tag supplied by BaseFragment so detachViewFromPresenter removes the same
     * registration.
     */
    @Override
    protected void attachViewToPresenter(String tag) {
        FriendsListPresenter.getInstance().attachView(this, tag);
    }

    @Override
    protected void detachViewFromPresenter(String tag) {
        FriendsListPresenter.getInstance().detachView(tag);
    }

    @Override
    public void showMessage(final String message) {
        // A fresh Handler on the main looper runs handleMessage later on the UI thread, even if
        // called from there, so the fragment may be detached by then; hence the getContext()
        // check.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void showMessage(int code) {

    }

    @Override
    public void showError(final String error) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void showError(int code) {

    }

    @Override
    public void showAuthScreen() {
        if (getActivity() != null) {
            AuthenticationUtils.startAuthScreen(getActivity());
        }
    }

    @Override
    public void showFriendsList(final ArrayList<User> users) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAdapter != null && mUsersList != null) {

                    // Restores the default empty-state text, since showSearchedFriends may have
                    // replaced it with the "no friends found" variant.
                    mUsersList.populateNoContentView(getString(R.string.no_content_friend_list), R.drawable.ic_three_group);

                    ArrayList<UserViewModel> usersViewModel = UserViewModel.buildUserViewModelArray(users);
                    ArrayList<User> selectedUsers = mAdapter.getSelectedUsers();
                    // Merge by server id, for example: selected ids 5 and 9, new list ids 5 and 7
                    // gives 5 (selected), 7, then 9 appended as selected because it was not in the
                    // new list.
                    for (User user : selectedUsers) {
                        boolean exist = false;
                        for (UserViewModel userViewModel : usersViewModel) {
                            if (user.getServerId() == userViewModel.getUser().getServerId()) {
                                userViewModel.setSelected(true);
                                exist = true;
                            }
                        }
                        if (!exist) {
                            UserViewModel userViewModel = UserViewModel.buildUserViewModel(user);
                            userViewModel.setSelected(true);
                            usersViewModel.add(userViewModel);
                        }
                    }

                    // The listener sees the merged list, including appended selected users, before
                    // the adapter is updated.
                    if (mOnUserViewItemSelectListener != null) {
                        mOnUserViewItemSelectListener.onUserViewItemSelect(usersViewModel);
                    }
                    // The null check is redundant after the loop above already used the list; the
                    // real decision is empty versus non-empty.
                    if (usersViewModel != null && usersViewModel.isEmpty() == false) {
                        mAdapter.setUsers(usersViewModel);
                        mUsersList.showContent();
                    } else {
                        mUsersList.showNoContent();
                    }
                    mUsersList.finishLoadMore();

                    // A new listener is set on each full refresh, so load-more after a reload
                    // again goes to the presenter's next page.
                    mUsersList.setEndlessRecyclerOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                        @Override
                        public void loadMore() {
                            FriendsListPresenter.getInstance().loadMoreFriends();
                        }
                    });

                    updateCreateButtonState();
                }
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Hides the create-group button (sliding it 500 px up) during selection or when the list shows
     * no friends, and slides it back otherwise.
     */
    public void updateCreateButtonState() {
        if (mCreateGroup != null && mAdapter != null) {
            // Hide the create-group button while selecting or when there are no friends to group
            if (mAdapter.isSelectStateActive() | (mAdapter.getItemCount() == 0 || !mAdapter.existFriends())) {
                mCreateGroup.animate().translationY(-500);
            } else {
                mCreateGroup.animate().translationY(0);
            }
        }
    }

    @Override
    public void showAfterCreateConversation(final long conversationId) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (conversationId != -1) {
                    if (getActivity() != null) {
                        Intent returnIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putLong("conversation_id", conversationId);
                        returnIntent.putExtras(bundle);
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    }
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.error_create_conversation, Toast.LENGTH_SHORT).show();
                    }
                    endCreatingConversation();
                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void showNewGroupConversation(ArrayList<User> users) {
        if (users != null && users.isEmpty() == false) {
            Intent createGroupConversationIntent = new Intent(getContext(), CreateGroupConversationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("users", SelectedUserViewModel.buildUserViewModelArray(users));
            createGroupConversationIntent.putExtras(bundle);
            startActivityForResult(createGroupConversationIntent, 102);
        }
    }

    @Override
    public void startCreatingConversation() {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (getContext() != null && mLoading != null) {
                    mLoading.setVisibility(View.VISIBLE);
                }
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void endCreatingConversation() {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (getContext() != null && mLoading != null) {
                    mLoading.setVisibility(View.GONE);
                }
            }
        }.sendEmptyMessage(0);
    }


    @Override
    public void showSearchedFriends(final ArrayList<User> users) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAdapter != null) {
                    ArrayList<UserViewModel> usersViewModel = UserViewModel.buildUserViewModelArray(users);
                    ArrayList<User> selectedUsers = mAdapter.getSelectedUsers();
                    for (User user : selectedUsers) {
                        boolean exist = false;
                        for (UserViewModel userViewModel : usersViewModel) {
                            if (user.getServerId() == userViewModel.getUser().getServerId()) {
                                userViewModel.setSelected(true);
                                exist = true;
                            }
                        }
                        if (!exist) {
                            UserViewModel userViewModel = UserViewModel.buildUserViewModel(user);
                            userViewModel.setSelected(true);
                            usersViewModel.add(userViewModel);
                        }
                    }
                    mAdapter.setUsers(usersViewModel);
                    if (!usersViewModel.isEmpty()) {
                        mUsersList.showContent();
                    } else {
                        // Swaps in the "no friends found" text and icon; showFriendsList puts the
                        // default back on the next full load.
                        mUsersList.populateNoContentView(getString(R.string.no_friends_found), R.drawable.ic_magnify);
                        mUsersList.showNoContent();
                    }
                    mUsersList.finishLoadMore();
                }
            }
        }.sendEmptyMessage(0);


    }

    @Override
    public void showMoreFriends(final ArrayList<User> users) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAdapter != null) {
                    ArrayList<UserViewModel> usersViewModel = UserViewModel.buildUserViewModelArray(users);
                    mAdapter.addUsers(usersViewModel);
                    if (!usersViewModel.isEmpty()) {
                        mUsersList.showContent();
                    }
                    mUsersList.finishLoadMore();
                }
            }
        }.sendEmptyMessage(0);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                long conversationIdExtra = data.getLongExtra("conversation_id", -1);
                showAfterCreateConversation(conversationIdExtra);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Stays empty if the dialog input has not been found, so the presenter then receives an
        // empty username.
        String userFriendInput = "";
        switch (v.getId()) {
            case R.id.send_friend_request:
                if (mFriendUsernameInput != null) {
                    userFriendInput = mFriendUsernameInput.getText().toString();
                }
                FriendsListPresenter.getInstance().sendFriendRequest(userFriendInput);
                Tracker.trackEvent("add_friend");
                break;
            case R.id.create_group:
                FriendsListPresenter.getInstance().changeGroupSelection(true);
                Tracker.trackEvent("create_group_active_selection");
                break;
            case R.id.add_friend:
                // The same button either finishes a group (when a selection exists) or opens the
                // add-friend dialog.
                if (mCanCreateGroup) {
                    createGroup();
                } else {
                    openAddFriendDialog();
                }
                break;
        }
    }

    /**
     * Builds a new dialog on each call with a transparent window so the inflated layout supplies
     * the visible background.
     */
    private void openAddFriendDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_friend_dialog, null);

        mAddFriendDialog = new AlertDialog.Builder(getActivity())
                .create();
        mAddFriendDialog.setView(view);
        if (mAddFriendDialog.getWindow() != null) {
            mAddFriendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog's child views exist only after show(), so the input and buttons are
            // looked up afterwards; if the dialog has no window none of this runs, but the event
            // is still tracked.
            mAddFriendDialog.show();
            mFriendUsernameInput = mAddFriendDialog.findViewById(R.id.user_name_input);
            TextView addFriend = mAddFriendDialog.findViewById(R.id.send_friend_request);
            addFriend.setOnClickListener(this);
            TextView cancelAddFriend = mAddFriendDialog.findViewById(R.id.cancel);
            cancelAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAddFriendDialog.dismiss();
                }
            });
        }
        Tracker.trackEvent("show_add_friend");
    }


    @Override
    public void showAfterFriendsRequest(final boolean success) {

        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (success) {
                    if (mAddFriendDialog != null) {
                        mAddFriendDialog.dismiss();
                    }
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.error_friend_request), Toast.LENGTH_SHORT).show();
                    }
                }
                updateCreateButtonState();
            }
        }.sendEmptyMessage(0);

    }

    @Override
    public void showAfterRejectFriendRequest(final long serverId, final boolean rejectedSuccessfully) {

        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {

                if (mAdapter != null && rejectedSuccessfully) {
                    mAdapter.userFriendRejected(serverId);
                }

                if (mAdapter == null || mAdapter.getItemCount() == 0) {
                    mUsersList.showNoContent();
                } else {
                    mUsersList.showContent();
                }

                mUsersList.finishLoadMore();
                updateCreateButtonState();
            }
        }.sendEmptyMessage(0);

    }

    @Override
    public void showAfterApproveFriendRequest(final long serverId, final boolean approvedSuccessfully) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAdapter != null && approvedSuccessfully) {
                    mAdapter.userFriendApproved(serverId);
                }
                updateCreateButtonState();
            }
        }.sendEmptyMessage(0);

    }

    @Override
    public void showGroupSelectionMode(boolean activated) {
        if (mAdapter != null) {
            mAdapter.updateSelectedMode(activated);
            // Turning selection on with nothing selected yet leaves the button as "add friend",
            // but updateGroupState hides it until someone is picked.
            boolean isActiveAsGroup = activated && mAdapter.isUserSelected();
            updateGroupState(isActiveAsGroup);
        }
    }

    @Override
    public void showNewUser(final User user) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (mAdapter != null) {
                    UserViewModel userViewModel = UserViewModel.buildUserViewModel(user);
                    mAdapter.addNewUser(userViewModel);
                }
                if (mAdapter == null || mAdapter.getItemCount() == 0) {
                    mUsersList.showNoContent();
                } else {
                    mUsersList.showContent();
                }
                mUsersList.finishLoadMore();

                updateCreateButtonState();
            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void resetNotificationCounter(long userId) {
        Bundle notificationBundle = new Bundle();
        notificationBundle.putString("user_id", String.valueOf(userId));
        String notificationTag = NotificationsUtils.generateNotificationTagForSharePrefs("friend_request", notificationBundle);
        NotificationsUtils.resetNotificationShowCounterInSharePrefs(getContext(), notificationTag);
        notificationTag = NotificationsUtils.generateNotificationTagForSharePrefs("friend_request_approval", notificationBundle);
        NotificationsUtils.resetNotificationShowCounterInSharePrefs(getContext(), notificationTag);
    }

    @Override
    public void validateUsername(final int error) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (error) {
                    case ValidationTypes.VALIDATION_CLEAR:
                        if (mFriendUsernameInput != null) {
                            mFriendUsernameInput.setError(null);
                        }
                        break;
                    case ValidationTypes.VALIDATION_NULL_OR_EMPTY:
                        if (mFriendUsernameInput != null) {
                            mFriendUsernameInput.setError(getString(R.string.input_required,
                                    getString(R.string.friend_user_name_input)));
                        }
                        break;
                }

            }
        }.sendEmptyMessage(0);

    }

    @Override
    public void validateUsername(final String errorMessage) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {


                if (mFriendUsernameInput != null) {
                    mFriendUsernameInput.setError(errorMessage);
                }

            }
        }.sendEmptyMessage(0);
    }

    @Override
    public void showDiscoveryOnBoarding() {
    }

    private void showButtonsOnBoarding() {
    }

    /**
     * Returns true when the press was consumed: first the open avatar overlay is closed, then an
     * active selection is cleared and the presenter leaves group mode.
     */
    public boolean onBackPressed() {
        if (fullAvatarView.isVisible()) {
            fullAvatarView.hideAvatar();
            return true;
        } else if (mAdapter != null && mAdapter.isSelectStateActive()) {
            mAdapter.deselectAllUsers();
            FriendsListPresenter.getInstance().changeGroupSelection(false);
            return true;
        }

        return false;
    }

    /**
     * Sets the add-friend button's look to match the selection state, and mCanCreateGroup decides
     * what its next click does.
     */
    public void updateGroupState(boolean activateGroupState) {
        this.mCanCreateGroup = activateGroupState;

        if (mAddFriend != null) {
            String text = getString(R.string.action_add_friend);
            Drawable leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_user_plus, null);
            int bgResource = R.drawable.round_wrapper_primary;

            // Slides the button 500 px down while selecting with no user chosen, so "done" cannot
            // be pressed with an empty group.
            if (mAdapter.isSelectStateActive() && !mAdapter.isUserSelected()) {
                mAddFriend.animate().translationY(500).start();
            } else {
                mAddFriend.animate().translationY(0).start();
            }

            // With a non-empty selection the button becomes "done" with a check icon and accent
            // background and is always shown.
            if (activateGroupState) {
                text = getString(R.string.action_done);
                leftDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_check, null);
                bgResource = R.drawable.round_wrapper_accent;

                mAddFriend.animate().translationY(0).start();
            }

            mAddFriend.setText(text);
            mAddFriend.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
            mAddFriend.setBackground(ResourcesCompat.getDrawable(getResources(), bgResource, null));
        }

        updateCreateButtonState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The auth status is checked on each return to the screen; the presenter may then call
        // showAuthScreen.
        FriendsListPresenter.getInstance().checkUserAuthStatus();
    }

    @Override
    public void onAvatarClick(@NotNull String imageUrl, @NotNull String title, @Nullable String subtitle, @Nullable Long userId, boolean isOnline, @NotNull View anchor) {
        if (getActivity() != null) {
            fullAvatarView.showAvatar(imageUrl, title, subtitle, userId, isOnline, anchor, (ViewGroup) getActivity().getWindow().getDecorView().getRootView());
        }
    }


    @Override
    public void onLocationFetch(@Nullable AccurateLocation location) {
        GenericCallback genericCallback = new GenericCallback<ApiBaseResponse>() {
            @Override
            public void success(ApiBaseResponse apiBaseResponse) {
                PeopleSuggestionsPresenter.getInstance().fetchPeople();
            }

            @Override
            public void failure(Exception e) {
                e.printStackTrace();
            }
        };

        if (location == null) {
            PeopleSuggestionsPresenter.getInstance().fetchPeople();
        } else {
            UserAuth.getInstance().saveLocation(location, genericCallback);
        }
    }

    @Override
    public void startLoadMore() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mUsersList != null) {
                        mUsersList.startLoadMore();
                    }
                }
            });
        }
    }
}

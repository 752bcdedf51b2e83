/*
 * Keeps UserViewModel rows in one list; each change to it is followed by a notify call so the
 * RecyclerView redraws. The select state is passed to every row at bind time and decides whether a
 * tap on an approved friend toggles its isSelected flag or asks FriendsListPresenter to create a
 * conversation. Selection lives on the view models, so it survives rebinding and scrolling; it is
 * read by getSelectedUsers and isUserSelected and reset by deselectAllUsers. Approve and reject
 * buttons send the row's server id to the presenter.
 */
package com.renroria.people.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.core.base.database.models.User
import com.core.friends.FriendsListPresenter
import com.renroria.base.interfaces.OnUserViewItemSelectListener
import com.renroria.base.utils.views.UtilsViews
import com.renroria.base.views.FullAvatarView
import com.renroria.people.view_models.UserViewModel
import com.renroria.people.views.UserViewItem

/**
 * Friends, friend requests and requests sent; while a group is being picked (select state) a tap
 * on a friend marks it instead of opening a conversation.
 */
class FriendsListAdapter(val context: Context?, private val onUserViewItemSelectListener: OnUserViewItemSelectListener?) :
        RecyclerView.Adapter<FriendsListAdapter.UserViewHolder>() {

    private val users = arrayListOf<UserViewModel>()
    private var selectStateActive = false
    private var onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val userViewItem = UserViewItem(context)
        userViewItem.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return UserViewHolder(userViewItem)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // The click lambdas below capture this view model and user, so they are replaced on each
        // bind.
        val userViewModel = users[holder.adapterPosition]
        val user = userViewModel.user
        holder.userViewItem.setContent(userViewModel, selectStateActive, onAvatarClickListener)

        // Taps on rows whose status is not approved, such as requests and pending rows, do
        // nothing.
        holder.userViewItem.setOnClickListener {
            if (user.friendStatus == User.FRIEND_STATUS_APPROVED) {
                if (selectStateActive) {
                    userViewModel.isSelected = !userViewModel.isSelected
                    // The row is rebound so its markers swap; the listener then gets the full list
                    // to count picks.
                    notifyItemChanged(holder.adapterPosition)
                    onUserViewItemSelectListener?.onUserViewItemSelect(users)
                    // Lets the screen show its done button once a friend is picked.
                    FriendsListPresenter.getInstance().changeGroupSelection(true)
                } else {
                    FriendsListPresenter.getInstance().createConversation(user)
                }
            }
        }
        holder.userViewItem.setApproveClickListener(View.OnClickListener {
            FriendsListPresenter.getInstance().approveFriendRequest(user.serverId)
        })
        holder.userViewItem.setRejectClickListener(View.OnClickListener {
            FriendsListPresenter.getInstance().rejectFriendRequest(user.serverId)
        })

        // The first and last rows keep clear of the buttons floating over the list.
        val lp = holder.userViewItem.layoutParams as ViewGroup.MarginLayoutParams
        // Example: in a one-row list the row gets both the 64 dp top and 80 dp bottom margin;
        // other rows are reset to 0 because holders are reused.
        lp.topMargin = if (holder.adapterPosition == 0) UtilsViews.dpToPx(context, 64f) else 0
        lp.bottomMargin = if (holder.adapterPosition == users.size - 1) UtilsViews.dpToPx(context, 80f) else 0
    }

    fun setOnAvatarClickListener(onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        this.onAvatarClickListener = onAvatarClickListener
    }

    fun setUsers(users: ArrayList<UserViewModel>) {
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun addUsers(users: ArrayList<UserViewModel>) {
        this.users.addAll(users)
        // Appends as given; server ids already present are not matched, unlike in addNewUser.
        notifyDataSetChanged()
    }

    /**
     * A user already listed (e.g. a request now approved) is replaced in place; a new one goes on
     * top.
     */
    fun addNewUser(userViewModel: UserViewModel) {
        val index = users.indexOfFirst { it.user.serverId == userViewModel.user.serverId }
        if (index != -1) {
            // The replacement keeps the old row's selection, so an update does not unpick a
            // friend.
            userViewModel.isSelected = users[index].isSelected
            users[index] = userViewModel
        } else {
            users.add(0, userViewModel)
        }
        notifyDataSetChanged()
    }

    fun userFriendRejected(serverId: Long) {
        // An unknown server id leaves the list and the view untouched.
        val index = users.indexOfFirst { it.user.serverId == serverId }
        if (index != -1) {
            users.removeAt(index)
            notifyDataSetChanged()
        }
    }

    fun userFriendApproved(serverId: Long) {
        val index = users.indexOfFirst { it.user.serverId == serverId }
        if (index != -1) {
            // The status is changed on the existing User, so the row rebinds without buttons and
            // with friend tap behavior.
            users[index].user.friendStatus = User.FRIEND_STATUS_APPROVED
            notifyItemChanged(index)
        }
    }

    fun existFriends(): Boolean {
        // Requests and pending rows do not count; an empty list gives false.
        return users.any { it.user.friendStatus == User.FRIEND_STATUS_APPROVED }
    }

    fun isSelectStateActive(): Boolean {
        return selectStateActive
    }

    fun updateSelectedMode(activated: Boolean) {
        selectStateActive = activated
        // Every row is rebound so the markers show or hide together.
        notifyDataSetChanged()
    }

    fun isUserSelected(): Boolean {
        return users.any { it.isSelected }
    }

    /**
     * Picked users come back in list order; none picked gives an empty list.
     */
    fun getSelectedUsers(): ArrayList<User> {
        val selectedUsers = arrayListOf<User>()
        for (userViewModel in users) {
            if (userViewModel.isSelected) {
                selectedUsers.add(userViewModel.user)
            }
        }
        return selectedUsers
    }

    fun deselectAllUsers() {
        for (userViewModel in users) {
            userViewModel.isSelected = false
        }
        notifyDataSetChanged()
        // The listener is told as well, so a count it shows drops to zero.
        onUserViewItemSelectListener?.onUserViewItemSelect(users)
    }

    class UserViewHolder(val userViewItem: UserViewItem) : RecyclerView.ViewHolder(userViewItem)
}

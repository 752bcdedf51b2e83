/*
 * Holds the friends list used to build a group and tracks the selection through the isSelected
 * flag on each UserViewModel. A caller can replace the list with setUsers, append to it with
 * addUsers, or show search results with showSearchedUsers. Both replacing paths keep the currently
 * selected users, matched by user.serverId, so a selection survives a reload or a search. Tapping
 * a row flips its flag, redraws that row and notifies the listener. getSelectedUsers reads the
 * result.
 */
package com.renroria.people.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.renroria.people.interfaces.OnFriendSelectListener
import com.renroria.people.view_models.UserViewModel
import com.renroria.people.views.AddFriendViewItem

class AddFriendsGroupAdapter(val context: Context?, val onFriendSelectListener: OnFriendSelectListener?) :
        RecyclerView.Adapter<AddFriendsGroupAdapter.AddFriendsGroupViewHolder>() {
    /**
     * The display order is the list order, with one row per entry.
     */
    val users = arrayListOf<UserViewModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddFriendsGroupViewHolder {
        // Every row is the same view type, built in code and stretched to the full width.
        val addFriendViewItem = AddFriendViewItem(context)
        addFriendViewItem.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return AddFriendsGroupViewHolder(addFriendViewItem)
    }

    fun setUsers(users: ArrayList<UserViewModel>) {
        // Read before clear, so these are the objects from the old list.
        val selectedUsers = getSelectedUsers()
        this.users.clear()
        this.users.addAll(users)

        //Keep selected users selected, appending those missing from the new list
        for(selectedUser in selectedUsers) {
            var isListed = false
            for(user in users) {
                // Example: old selection [A] and new list [A', B], where A' has A's serverId. A'
                // is marked selected and A is not added. With a new list [B], the result is [B,
                // A]. The flag is set on the caller's incoming objects.
                if(selectedUser.user.serverId == user.user.serverId) {
                    user.isSelected = true
                    isListed = true
                }
            }
            if(!isListed) {
                this.users.add(selectedUser)
            }
        }
        notifyDataSetChanged()
    }

    fun addUsers(users: ArrayList<UserViewModel>) {
        // Nothing is deduplicated here, so a user already in the list would appear twice.
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    /**
     * Returns a new list that holds the same objects in display order. Changing their flags
     * changes the adapter's rows.
     */
    fun getSelectedUsers() : ArrayList<UserViewModel> {
        val selectedUsers = arrayListOf<UserViewModel>()
        for (user in users) {
            if (user.isSelected) {
                selectedUsers.add(user)
            }
        }
        return selectedUsers
    }

    /**
     * Clears the flags, but every user stays in the list.
     */
    fun deselectAllUsers() {
        for (user in users) {
            user.isSelected = false
        }
        notifyDataSetChanged()
    }

    fun showSearchedUsers(searchedUsers: ArrayList<UserViewModel>) {
        val selectedUsers = getSelectedUsers()
        // Example: selected [A] and searched [B, A'] give [A, B]. Selected users stay on top even
        // when they do not match the search, and a searched copy with a selected user's serverId
        // is dropped in favour of the selected object.
        var filteredUsers = arrayListOf<UserViewModel>()
        filteredUsers.addAll(selectedUsers)

        //Place selected users on top of array
        for(searchedUser in searchedUsers) {
            var isListed = false
            for(user in filteredUsers) {
                if(searchedUser.user.serverId == user.user.serverId) {
                    isListed = true
                }
            }
            if(!isListed) {
                filteredUsers.add(searchedUser)
            }
        }

        users.clear()
        users.addAll(filteredUsers)
        notifyDataSetChanged()

    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: AddFriendsGroupViewHolder, position: Int) {
        // The position is read when the row is bound and captured by the listener. Each bind
        // replaces the row's previous listener.
        val currentPos = holder.adapterPosition
        holder.setClickListener(View.OnClickListener{ _ ->
            toggleUserSelect(users[currentPos], currentPos)
            // The listener runs after the flag has flipped, so getSelectedUsers already reflects
            // the tap.
            onFriendSelectListener?.onFriendSelect()
        })
        holder.setContent(users[currentPos])
    }

    private fun toggleUserSelect(user: UserViewModel, position: Int) {
        user.isSelected = !user.isSelected
        // Only the tapped row is rebound.
        notifyItemChanged(position)
    }

    class AddFriendsGroupViewHolder(private val addFriendViewItem: AddFriendViewItem) :
            RecyclerView.ViewHolder(addFriendViewItem) {
        fun setContent(userViewModel: UserViewModel) {
            addFriendViewItem.setContent(userViewModel)
        }

        fun setClickListener(clickListener: View.OnClickListener) {
            addFriendViewItem.setOnClickListener(clickListener)
        }

    }


}

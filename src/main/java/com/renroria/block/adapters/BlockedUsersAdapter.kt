/*
 * Feeds a RecyclerView with rows of blocked users. Each row is a full-width BlockUserItemView.
 * Binding hands every row its user plus the shared unblock and avatar-click listeners. The adapter
 * keeps its own list of users: setUsers replaces the whole list and redraws everything, while
 * removeUser drops a single row and animates only that change.
 */
package com.renroria.block.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.core.base.database.models.User
import com.renroria.base.views.FullAvatarView
import com.renroria.block.interfaces.BlockUsersListeners
import com.renroria.block.views.BlockUserItemView

class BlockedUsersAdapter(private val context: Context?, private val unblockListener: BlockUsersListeners.OnUnblockUserListener?
, private val onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?): RecyclerView.Adapter<BlockedUsersAdapter.BlockUserViewHolder>() {

    /**
     * Owned by the adapter and changed only through setUsers and removeUser, so getItemCount and
     * the notify calls always match its contents.
     */
    private val users: ArrayList<User> = ArrayList()

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): BlockUserViewHolder {
        val userItem = BlockUserItemView(context)
        userItem.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return BlockUserViewHolder(userItem)
    }

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(viewHolder: BlockUserViewHolder, position: Int) {
        viewHolder.setContent(users[position], unblockListener, onAvatarClickListener)
    }

    /**
     * The given users are copied in, so later changes to the caller's list do not reach the
     * adapter unless setUsers is called again.
     */
    fun setUsers(users: ArrayList<User>){
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun removeUser(user: User){
        var index = -1
        for (i in 0 until users.size) {
            // Users are matched by serverId rather than by instance, so a different User object
            // for the same account still removes the right row.
            if (user.serverId == users[i].serverId){
                index = i
                break
            }
        }
        // A user no longer in the list leaves the list as it is.
        if (index == -1) return
        users.removeAt(index)
        // Notifying with the exact index animates just that row instead of rebinding the whole
        // list.
        notifyItemRemoved(index)
    }


    class BlockUserViewHolder(private val view: BlockUserItemView): RecyclerView.ViewHolder(view) {

        fun setContent(user: User, unblockListener: BlockUsersListeners.OnUnblockUserListener?, onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?){
            view.setContent(user, unblockListener, onAvatarClickListener)
        }

    }
}

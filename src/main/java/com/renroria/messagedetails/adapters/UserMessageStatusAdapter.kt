/*
 * Fills a RecyclerView with UserMessageStatus entries, one UserMessageStatusViewItem per row,
 * wrapped in a plain view holder. setUsers adds entries to the shared list and redraws every row,
 * and onBindViewHolder reads the entry at the holder's adapter position and passes it to the row
 * view.
 */
package com.renroria.messagedetails.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.core.base.database.models.UserMessageStatus
import com.renroria.messagedetails.views.UserMessageStatusViewItem

class UserMessageStatusAdapter(val context: Context?) : RecyclerView.Adapter<UserMessageStatusAdapter.UserMessageStatusViewHolder>() {

    val users = ArrayList<UserMessageStatus>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserMessageStatusViewHolder {
        // viewType is ignored, so every row is the same view item built from the adapter's
        // context, which may be null.
        val item = UserMessageStatusViewItem(context)
        return UserMessageStatusViewHolder(item)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: UserMessageStatusViewHolder, position: Int) {
        // The index comes from the holder's adapterPosition, not from the position argument.
        val pos = holder.adapterPosition
        val userMessageStatus = users[pos]
        holder.setContent(userMessageStatus)
    }

    /**
     * The list is appended to, never cleared: two calls with three users each leave six rows.
     */
    fun setUsers(users : ArrayList<UserMessageStatus>) {
        this.users.addAll(users)
        notifyDataSetChanged()
    }



    class UserMessageStatusViewHolder(val view : UserMessageStatusViewItem) : RecyclerView.ViewHolder(view) {
        fun setContent(userMessageStatus: UserMessageStatus) {
              view.setContent(userMessageStatus)
        }
    }
}

/*
 * Feeds a RecyclerView with SuggestedUserViewItem rows built from the adapter's own list of users.
 * setUsers replaces the whole list and redraws every row. removeUser drops the one entry that
 * matches by serverId and notifies only that position. The avatar click listener is stored on the
 * adapter and handed to each row when it is bound, so a listener set later reaches only rows bound
 * after that.
 */
package com.renroria.peoplesuggestions.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.core.base.database.models.User
import com.renroria.base.views.FullAvatarView
import com.renroria.peoplesuggestions.views.SuggestedUserViewItem

class PeopleSuggestionsAdapter(private val context: Context) : RecyclerView.Adapter<PeopleSuggestionsAdapter.PeopleSuggestionViewHolder>() {
    private var users : ArrayList<User>
    private var onAvatarClickListener : FullAvatarView.FullAvatarBuilder.OnAvatarClickListener? = null



    init {
        users = ArrayList()
    }

    class PeopleSuggestionViewHolder(val viewItem: SuggestedUserViewItem) : RecyclerView.ViewHolder(viewItem) {
        fun setContent(user: User, onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
            viewItem.setContent(user, onAvatarClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeopleSuggestionViewHolder {
        val suggestionViewItem = SuggestedUserViewItem(context)
        // Rows are built in code, so their size is set here: they take the parent's full width,
        // and their height comes from their content.
        suggestionViewItem.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        return PeopleSuggestionViewHolder(suggestionViewItem)
    }

    fun setAvatarClickListener(onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        this.onAvatarClickListener = onAvatarClickListener
    }

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: PeopleSuggestionViewHolder, position: Int) {
        // Binds by adapterPosition rather than position and skips any index outside the list,
        // which leaves that row's previous content in place.
        if (holder.adapterPosition in 0 until users.size) {
            holder.setContent(users[holder.adapterPosition], onAvatarClickListener)
        }
    }

    fun setUsers(users: ArrayList<User>) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not change the rows.
        this.users.clear()
        this.users.addAll(users)
        notifyDataSetChanged()
    }

    fun removeUser(user: User) {
        // A user no longer in the list, e.g. after a refresh, leaves the list as it is.
        val positionToRemove = users.indices.firstOrNull{user.serverId == users[it].serverId} ?: return
        users.removeAt(positionToRemove)
        notifyItemRemoved(positionToRemove)
    }

}

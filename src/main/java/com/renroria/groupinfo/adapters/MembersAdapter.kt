/*
 * Holds a list of User members for a RecyclerView, creating one MemberView per row and binding
 * each row with a role chosen by comparing the member's serverId to ownerId. The list is replaced,
 * appended to, prepended to or pruned through public methods, and each of them notifies the
 * adapter afterward. The listener stored by setOnAvatarClickListener is passed to a row only when
 * it binds, so rows bound before it is set do not get it.
 */
package com.renroria.groupinfo.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.core.base.database.models.User
import com.renroria.base.views.FullAvatarView
import com.renroria.groupinfo.views.MemberView

class MembersAdapter(private var context: Context?, private var ownerId: Long = -1): RecyclerView.Adapter<MembersAdapter.MemberViewHolder>() {
    private val members: ArrayList<User> = ArrayList()
    private var onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val memberView = MemberView(context)
        return MemberViewHolder(memberView)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
          // Reads the holder's adapterPosition instead of the position parameter, and skips
          // binding when it is negative (no position) or past the last item.
          if(holder.adapterPosition < 0 || itemCount - 1 < holder.adapterPosition) return

          // Example: with ownerId 42, the member whose serverId is 42 gets ROLE_ADMIN and all
          // others get ROLE_MEMBER; the default ownerId of -1 matches only a serverId of -1.
          holder.setContent(members[holder.adapterPosition], if(ownerId == members[holder.adapterPosition].serverId) User.ROLE_ADMIN else User.ROLE_MEMBER, onAvatarClickListener)
    }

    fun setMembers(membersList: ArrayList<User>) {
        this.members.clear()
        members.addAll(membersList)
        notifyDataSetChanged()
    }

    fun addMembers(membersList: ArrayList<User>) {
        members.addAll(membersList)
        notifyDataSetChanged()
    }

    fun addMember(member: User) {
        // Inserts at the front, so every existing row shifts down by one.
        members.add(0, member)
        notifyItemInserted(0)
    }

    /**
     * Matches on id, while binding compares serverId; only the first match is removed and its
     * index reported, and nothing happens if no member matches.
     */
    fun removeMemberWithUserId(id: Long) {
        var index = 0
        for(u in members) {
            if(u.id == id) {
                members.remove(u)
                notifyItemRemoved(index)
                // Leaving the loop right after the removal means the iterator is never advanced
                // over the changed list.
                break
            }

            index++
        }
    }

    fun setOnAvatarClickListener(onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        this.onAvatarClickListener = onAvatarClickListener
    }

    class MemberViewHolder(private val memberView: MemberView): RecyclerView.ViewHolder(memberView) {

        fun setContent(member: User, role: Int, onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
            memberView.setContent(member, role, onAvatarClickListener)
        }
    }
}

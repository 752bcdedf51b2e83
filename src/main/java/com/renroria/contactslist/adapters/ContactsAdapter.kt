/*
 * Shows contacts in a RecyclerView, with contacts linked to a user at the top and the rest
 * selectable. contacts is the visible list, and contactsWithUser remembers user-linked contacts so
 * they can be put back after select mode hides them. Selection lives in each Contact's selected
 * flag. Clicks toggle it, selectAll and resetSelectMode overwrite it, and getSelectedContacts
 * reads it. Outside select mode, a tap hands the contact to ContactsListPresenter to invite it or
 * to start a chat.
 */
package com.renroria.contactslist.adapters

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.core.base.database.models.Contact
import com.core.contactslist.ContactsListPresenter
import com.renroria.base.utils.views.UtilsViews
import com.renroria.contactslist.views.ContactViewItem

/**
 * When selectOnly is true, selectMode can never become false, because setSelectMode ORs it in.
 */
class ContactsAdapter(val context: Context?, private val selectOnly: Boolean) : RecyclerView.Adapter<ContactsAdapter.ContactViewHolder>()
{
    private val contacts                            = ArrayList<Contact>()
    var selectMode                                  = selectOnly
        private set
    private val contactsWithUser                    = ArrayList<Contact>()


    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ContactViewHolder {
        val context = container.context

        val contactsItemView = ContactViewItem(context)
        contactsItemView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        return ContactViewHolder(contactsItemView)
    }


    override fun getItemCount(): Int
    {
        return contacts.size
    }


    override fun onBindViewHolder(viewHolder: ContactViewHolder, position: Int)
    {
        val viewItem = viewHolder.viewItem
        // Listeners read adapterPosition when the click happens, so they act on the item's current
        // index, not the one captured at bind time; a row with no position any more takes no tap.
        val contact = contacts[position]

        // The third argument is true only for a user-linked row drawn while in select mode.
        viewItem.setContent(contact, selectMode, selectMode && contact.user != null)
        viewHolder.viewItem.setItemClickListener(object : View.OnClickListener{
            override fun onClick(v: View?)
            {
                if(viewHolder.adapterPosition == RecyclerView.NO_POSITION) return
                if(selectMode)
                {
                    // In select mode only contacts without a user toggle; notifyItemChanged
                    // redraws just that row.
                    if(contacts[viewHolder.adapterPosition].user == null)
                    {
                        contacts[viewHolder.adapterPosition].selected = !contacts[viewHolder.adapterPosition].selected
                        notifyItemChanged(viewHolder.adapterPosition)
                    }
                }
                else if(contacts[viewHolder.adapterPosition].user == null)
                {
                    ContactsListPresenter.instance.inviteContact(contacts[viewHolder.adapterPosition])
                }
                else
                {
                    val user = contacts[viewHolder.adapterPosition].user
                    if(user != null)
                    {
                        ContactsListPresenter.instance.startChat(user)
                    }
                }
            }
        })

        viewHolder.viewItem.setOnLongClickListener(object : View.OnLongClickListener
        {
            override fun onLongClick(v: View?): Boolean
            {
                if(viewHolder.adapterPosition == RecyclerView.NO_POSITION) return false
                // A long press on a contact without a user selects it and enters select mode,
                // which drops user-linked rows and rebinds every row; the event is consumed even
                // when nothing changes.
                if(contacts[viewHolder.adapterPosition].user == null)
                {
                    contacts[viewHolder.adapterPosition].selected = true
                    setSelectMode(true)
                }

                return true
            }
        })

        // Rows are recycled, so the margin is reset on every bind: 80dp under the last row, 8dp
        // under the others.
        if(position == contacts.size - 1)
        {
            val lp = viewHolder.viewItem.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = UtilsViews.dpToPx(context, 80f)
        }
        else
        {
            val lp = viewHolder.viewItem.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = UtilsViews.dpToPx(context, 8f)
        }
    }


    /**
     * Each user-linked contact is inserted at index 0, so these contacts end up at the top in
     * reverse input order. For example, input [A(user), B, C(user)] gives [C, A, B]. Equal
     * duplicates are kept out of contactsWithUser.
     */
    fun setContacts(contacts: ArrayList<Contact>)
    {
        this.contacts.clear()
        contactsWithUser.clear()

        for(contact in contacts)
        {
            if(contact.user == null)
            {
                this.contacts.add(contact)
            }
            else
            {
                this.contacts.add(0, contact)
                if(!contactsWithUser.contains(contact))
                {
                    contactsWithUser.add(contact)
                }
            }
        }

        // Reapplies the current mode, so a list set while selecting is filtered at once.
        setSelectMode(selectMode)
    }


    /**
     * With true, user-linked rows are removed first, so only contacts without a user get marked.
     */
    fun selectAll(selectMode: Boolean)
    {
        setSelectMode(selectMode)

        for(contact in contacts)
        {
            contact.selected = true
        }

        notifyDataSetChanged()
    }


    /**
     * With selectOnly, selectMode stays true even though user-linked rows are restored.
     */
    fun resetSelectMode()
    {
        setSelectMode(false)

        for(contact in contacts)
        {
            contact.selected = false
        }

        notifyDataSetChanged()
    }


    /**
     * Reads only the visible list, so hidden user-linked contacts are not returned.
     */
    fun getSelectedContacts(): ArrayList<Contact>
    {
        val selectedContacts = ArrayList<Contact>()

        for(contact in contacts)
        {
            if(contact.selected)
            {
                selectedContacts.add(contact)
            }
        }

        return selectedContacts
    }


    // While selecting, contacts that already have a user are hidden; otherwise they are shown again at the top
    private fun setSelectMode(select: Boolean)
    {
        selectMode = select || selectOnly

        if(select)
        {
            val contactsWithoutUser = ArrayList<Contact>()

            for(contact in contacts)
            {
                if(contact.user == null)
                {
                    contactsWithoutUser.add(contact)
                }
            }

            contacts.clear()
            contacts.addAll(contactsWithoutUser)
        }
        else
        {
            // Re-inserting at index 0 in stored order rebuilds the setContacts order. For example,
            // stored [A, C] becomes [C, A, ...].
            for(contactFromUser in contactsWithUser)
            {
                if(!contacts.contains(contactFromUser))
                {
                    contacts.add(0, contactFromUser)
                }
            }
        }

        notifyDataSetChanged()
    }


    class ContactViewHolder(val viewItem: ContactViewItem) : RecyclerView.ViewHolder(viewItem)
}

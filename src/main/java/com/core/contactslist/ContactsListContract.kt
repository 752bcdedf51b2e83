/*
 * Defines the contact-list interfaces. ViewActions holds the requests the presenter handles:
 * loading, searching, inviting and starting chats. View holds what the presenter asks back:
 * showing contacts, a loading state, an opened chat or an invite.
 */
package com.core.contactslist

import com.core.base.database.models.Contact
import com.core.base.database.models.User
import com.core.base.utils.BaseView

class ContactsListContract {
    interface ViewActions {
        fun showExtractContactsLayout()
        fun extractContacts()
        fun loadContacts(contacts: java.util.ArrayList<Contact>)
        fun inviteContact(contact: Contact)
        fun inviteContacts(chosenContacts: ArrayList<Contact>)
        fun startChat(user: User)
        fun searchContact(query: String)
    }

    interface View : BaseView {
        fun showExtractContactsLayout()
        fun extractContacts()
        fun showContacts(contacts: ArrayList<Contact>, fromSearch: Boolean)
        fun showLoading(loading: Boolean)
        fun openChat(conversationLocalId: Long)
        fun openInviteContact(phone: String, userId: Long)
    }
}

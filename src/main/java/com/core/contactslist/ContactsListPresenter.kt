/*
 * Drives the contacts list through one shared instance that keeps the last loaded contacts in
 * memory. loadContacts copies the given contacts and sends them to ContactSyncDataProvider, links
 * each returned user to the contact with the matching phone number, then shows the list.
 * searchContact filters that same stored list. Invites reach the view as a phone string with the
 * logged user's server id, and startChat creates a one-user conversation and opens it by the
 * returned id. Two flags reject overlapping loads and conversation creations until the matching
 * callback clears them.
 */
package com.core.contactslist

import com.core.base.database.models.Contact
import com.core.base.database.models.User
import com.core.base.providers.remote.ContactSyncDataProvider
import com.core.base.providers.remote.ConversationSyncDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.ErrorTypes
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth

class ContactsListPresenter private constructor() : BasePresenter<ContactsListContract.View>(), ContactsListContract.ViewActions {
    /**
     * Filled by loadContacts and read by search and the sync callbacks; it outlives any one view
     * until resetContacts clears it.
     */
    val contacts: ArrayList<Contact>
    var loadingContacts: Boolean = false
    var loadingCreateConversation: Boolean = false

    init {
        contacts = ArrayList()
        loadingContacts = false
        loadingCreateConversation = false
    }

    companion object {
        @JvmStatic
        val instance = ContactsListPresenter()
    }

    override fun showExtractContactsLayout() {
        if (isViewAttached()) {
            view?.showExtractContactsLayout()
        }
    }

    override fun extractContacts() {
        if (isViewAttached()) {
            view?.extractContacts()
        }
    }

    override fun loadContacts(contacts: java.util.ArrayList<Contact>) {
        // A call made while a sync is in flight is ignored along with its contacts; both callbacks
        // clear the flag.
        if (loadingContacts) {
            return
        }
        loadingContacts = true
        this.contacts.clear()
        this.contacts.addAll(contacts)

        val callback = object : GenericCallback<ArrayList<User>> {
            override fun success(result: ArrayList<User>?) {
                if (result != null && result.isNotEmpty()) {
                    for (user in result) {
                        // Each returned user is attached to the first contact whose phoneNumber
                        // equals its phoneFromAgenda; users with no match are skipped.
                        for (contact in this@ContactsListPresenter.contacts) {
                            if (user.phoneFromAgenda == contact.phoneNumber) {
                                contact.user = user
                                break
                            }
                        }
                    }
                }
                if (isViewAttached())
                    view?.showContacts(this@ContactsListPresenter.contacts, false)
                loadingContacts = false
            }

            // On failure the stored contacts are still shown, just without linked users.
            override fun failure(error: Exception?) {
                error?.printStackTrace()
                if (isViewAttached()) {
                    view?.showContacts(this@ContactsListPresenter.contacts, false)
                }
                loadingContacts = false
            }

        }
        ContactSyncDataProvider.sendContactList(this.contacts, callback)
    }

    override fun searchContact(query: String) {
        val queryResult = ArrayList<Contact>()
        for (contact in this.contacts) {
            // Matches a case-insensitive substring on name or phone; an empty query matches every
            // contact.
            if (contact.name.toLowerCase().contains(query.toLowerCase()) || contact.phoneNumber.toLowerCase().contains(query.toLowerCase())) {
                queryResult.add(contact)
            }
        }
        if (isViewAttached()) {
            view?.showContacts(queryResult, true)
        }
    }

    fun resetContacts() {
        this.contacts.clear()
    }

    override fun inviteContact(contact: Contact) {
        if (isViewAttached()) {
            view?.openInviteContact(contact.phoneNumber, UserAuth.getInstance().loggedUser.userServerId)
        }
    }

    override fun inviteContacts(chosenContacts: ArrayList<Contact>) {
        // This check keeps the trim below from cutting off the opening bracket when no contact is
        // chosen.
        if (chosenContacts.isEmpty()) {
            return
        }
        // Builds a bracketed comma list: numbers 111 and 222 give "[111,222,", the trim drops the
        // trailing comma, and the closing bracket gives "[111,222]".
        var phoneList = "["
        chosenContacts.forEach { contact ->
            phoneList += "${contact.phoneNumber},"
        }
        phoneList = phoneList.substring(0, phoneList.length - 1)
        phoneList += "]"
        if (isViewAttached()) {
            view?.openInviteContact(phoneList, UserAuth.getInstance().loggedUser.userServerId)
        }
    }

    override fun startChat(user: User) {
        if (loadingCreateConversation) {
            return
        }
        view?.showLoading(true)

        loadingCreateConversation = true
        val callback = object : GenericCallback<Long?> {
            override fun success(result: Long?) {
                loadingCreateConversation = false
                view?.showLoading(false)
                // A null id still counts as success: loading is hidden but no chat is opened.
                if (result != null) {
                    view?.openChat(result)
                }
            }

            override fun failure(error: Exception?) {
                loadingCreateConversation = false
                view?.showLoading(false)
                view?.showError(ErrorTypes.ERROR_CREATE_CONVERSATION)
                error?.printStackTrace()
            }

        }
        val chosenUsers = ArrayList<User>()
        chosenUsers.add(user)
        ConversationSyncDataProvider.getInstance().createConversation(chosenUsers, null, null, false, callback, null)
    }
}

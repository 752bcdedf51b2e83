/*
 * Reads the device's phone contacts, shows them in a selectable list, and lets the user invite the
 * selected ones or finish with a conversation id. init looks up the views, wires the buttons,
 * builds the adapter, then picks between loading contacts and a permission prompt. Every user
 * action goes through the shared ContactsListPresenter instance, which calls back into the View
 * methods here. Callbacks that touch views wrap their work in runOnUiThread, so they work even
 * when called off the main thread. The READ_CONTACTS request code 2 must match in extractContacts
 * and onRequestPermissionResult.
 */
package com.renroria.contactslist.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import com.core.base.database.models.Contact
import com.core.base.utils.ErrorTypes
import com.core.contactslist.ContactsListContract
import com.core.contactslist.ContactsListPresenter
import com.renroria.R
import com.renroria.RenroRiaApp
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.views.AdvancedRecyclerView
import com.renroria.contactslist.adapters.ContactsAdapter
import com.renroria.contactslist.views.InviteContactView

import java.util.ArrayList

import kotlin.TypeCastException

class ContactsFragment : BaseFragment(), ContactsListContract.View {

    private var requestContactsWrapper: LinearLayout? = null
    private var requestContact: Button? = null
    private var invite: Button? = null
    private var selectAll: Button? = null
    private var inviteContact: InviteContactView? = null
    private var contactsList: AdvancedRecyclerView? = null
    private var loadingWrapper: FrameLayout? = null
    private var contactsAdapter: ContactsAdapter? = null

    /**
     * Read from the "select_only" argument before initAdapter runs, because the adapter is built
     * with it. When true, onBackPressed never leaves select mode.
     */
    private var selectOnly: Boolean = false

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_contacts
    }

    override fun init(view: View?, savedInstanceState: Bundle?) {
        // contactsList must be looked up before initAdapter, which sets its layout manager and
        // adapter; a null view leaves every field null and all later calls silently skip.
        contactsList = view?.findViewById(R.id.contacts)
        requestContactsWrapper = view?.findViewById(R.id.request_contacts_wrapper)
        requestContact = view?.findViewById(R.id.request_contacts)
        loadingWrapper = view?.findViewById(R.id.loading_wrapper)
        invite = view?.findViewById(R.id.invite)
        invite?.setOnClickListener {
            // Does nothing until initAdapter has set the adapter; the presenter gets whatever the
            // adapter reports as selected.
            contactsAdapter?.let { contactsAdapter ->
                ContactsListPresenter.instance.inviteContacts(contactsAdapter.getSelectedContacts())
            }
        }
        selectAll = view?.findViewById(R.id.select_all)
        // Selecting all swaps the visible button from selectAll to invite; onBackPressed swaps
        // them back.
        selectAll?.setOnClickListener {
            contactsAdapter?.selectAll(true)
            selectAll?.visibility = View.GONE
            invite?.visibility = View.VISIBLE
        }
        requestContact?.setOnClickListener {
            ContactsListPresenter.instance.extractContacts()
        }
        selectOnly = arguments?.getBoolean("select_only") ?: false
        initAdapter()
        setContentForPermissions()
        inviteContact = view?.findViewById(R.id.invite_contact)
    }

    private fun setContentForPermissions() {
        // Uses the application context for the check, so it works even before an activity is at
        // hand.
        if (ContextCompat.checkSelfPermission(RenroRiaApp.getAppContext(), Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            ContactsListPresenter.instance.extractContacts()
        } else {
            ContactsListPresenter.instance.showExtractContactsLayout()
        }
    }

    override fun showExtractContactsLayout() {
        requestContactsWrapper?.visibility = View.VISIBLE
        contactsList?.visibility = View.GONE
    }

    /**
     * Uses the fragment's context, which is only non-null while the fragment is attached.
     */
    private fun initAdapter() {
        contactsAdapter = ContactsAdapter(context, selectOnly)
        val contactsListLayoutManager = LinearLayoutManager(context)

        contactsList?.layoutManager = contactsListLayoutManager
        contactsList?.setAdapter(contactsAdapter)
    }

    /**
     * A plain method, not a framework override, so the host must forward the permission result
     * here with grantResults boxed as Array<Int>.
     */
    fun onRequestPermissionResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: Array<Int>
    ) {
        when (requestCode) {
            // request code used when asking for the contacts permission
            2 -> {
                // i keeps the index so each permission is paired with its grant result. With
                // permissions [CAMERA, READ_CONTACTS] and results [0, -1], i is 1 at
                // READ_CONTACTS; -1 is PERMISSION_DENIED, so nothing loads.
                var i = 0
                for (permission in permissions) {
                    if (permission == Manifest.permission.READ_CONTACTS) {
                        val permissionResult = grantResults[i]
                        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                            ContactsListPresenter.instance.extractContacts()
                        }
                    }
                    i++
                }
            }
        }
    }

    override fun attachViewToPresenter(uniqueId: String) {
        ContactsListPresenter.instance.attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        // Clears the presenter's contacts before detaching, so a later attach does not show a
        // stale list.
        ContactsListPresenter.instance.resetContacts()
        ContactsListPresenter.instance.detachView(uniqueId)
    }

    override fun showMessage(messageType: Int) {

    }

    override fun showMessage(message: String?) {

    }

    override fun showError(errorType: Int) {
        when (errorType) {
            // conversation could not be created
            ErrorTypes.ERROR_CREATE_CONVERSATION ->
                Toast.makeText(context, R.string.error_create_conversation, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    override fun showError(error: String?) {

    }

    /**
     * If permission is missing, this asks for it instead of loading. The list is then loaded
     * through onRequestPermissionResult once the user grants it.
     */
    override fun extractContacts() {
        var cursor: Cursor? = null
        if (ContextCompat.checkSelfPermission(RenroRiaApp.getAppContext(), Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Queries every phone row, so a person with two numbers gives two entries. A null
            // resolver or cursor simply yields an empty list.
            cursor = activity?.contentResolver?.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                null, null, null
            )
            val contacts = ArrayList<Contact>()

            while (cursor != null && cursor.moveToNext()) {
                val name =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                val phoneNumber =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                // Only spaces are removed. For example, "12 34-56" becomes "1234-56", so numbers
                // that differ only in punctuation are still seen as different.
                val filteredPhoneNumber = phoneNumber.replace(" ", "")

                // A phone-only entry has no display name.
                val contact = Contact(name ?: "", filteredPhoneNumber)
                // contains uses Contact's equality and scans the whole list, so deduplication
                // costs time that grows with the square of the row count.
                if (!contacts.contains(contact)) {
                    contacts.add(contact)
                }
            }
            // Sorting uses only the lowercased first character, so "alice" and "Adam" sort
            // together under 'a' in cursor order among themselves; an empty display name sorts
            // first.
            contacts.sortBy { it.name.firstOrNull()?.let { first -> Character.toLowerCase(first) } }
            // Loaded contacts go to the presenter rather than the adapter, so the list updates
            // only through showContacts.
            ContactsListPresenter.instance.loadContacts(contacts)
            cursor?.close()
        } else {
            // The request needs a non-null activity; a detached fragment throws here instead of
            // skipping the request.
            ActivityCompat.requestPermissions(
                activity ?: throw TypeCastException("null cannot be cast to non-null type android.app.Activity"),
                arrayOf(Manifest.permission.READ_CONTACTS),
                2
            )
        }
    }

    /**
     * Returns true when the back press was used to leave multi-select mode, and false to let the
     * host handle it normally.
     */
    fun onBackPressed(): Boolean {
        if (contactsAdapter != null && !selectOnly && contactsAdapter?.selectMode == true) {
            contactsAdapter?.resetSelectMode()
            selectAll?.visibility = View.VISIBLE
            invite?.visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Any call, even with an empty list, hides the permission prompt and shows the list area.
     * Empty results pick a search-specific or a general empty message.
     */
    override fun showContacts(contacts: ArrayList<Contact>, fromSearch: Boolean) {
        activity?.runOnUiThread {
            requestContactsWrapper?.visibility = View.GONE
            contactsList?.visibility = View.VISIBLE
            if (contacts.isNotEmpty()) {
                contactsAdapter?.setContacts(contacts)
                contactsList?.showContent()
                selectAll?.visibility = View.VISIBLE
            } else {
                selectAll?.visibility = View.GONE
                if (fromSearch) {
                    contactsList?.populateNoContentView(
                        getString(R.string.no_contacts_found),
                        R.drawable.ic_magnify
                    )
                } else {
                    contactsList?.populateNoContentView(
                        getString(R.string.no_contacts),
                        R.drawable.ic_cellphone_erase
                    )
                }
                contactsList?.showNoContent()
            }
        }
    }

    override fun openInviteContact(phoneNumber: String, userId: Long) {
        // The invite_link string is formatted with the user id, and the result is put into the
        // invite_message_template body.
        val link = getString(R.string.invite_link, userId.toString())
        val inviteIntent = Intent(Intent.ACTION_VIEW)
        // Uri.encode escapes characters such as '+' so the number survives in the smsto URI. The
        // address and sms_body extras prefill the recipient and message for SMS apps.
        inviteIntent.data = Uri.parse("smsto:" + Uri.encode(phoneNumber))
        inviteIntent.putExtra("address", phoneNumber)
        inviteIntent.putExtra("sms_body", getString(R.string.invite_message_template, link))
        startActivity(inviteIntent)
        if (inviteContact != null) {
            inviteContact?.visibility = View.GONE
        }
    }

    override fun openChat(conversationLocalId: Long) {
        activity?.runOnUiThread {
            // -1 means no conversation could be created. Any other id is returned to the calling
            // activity under "conversation_id" with RESULT_OK, and the activity finishes.
            if (conversationLocalId != -1L) {
                val intent = Intent()
                val bundle = Bundle()
                bundle.putLong("conversation_id", conversationLocalId)
                intent.putExtras(bundle)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            } else
                Toast.makeText(context, R.string.error_create_conversation, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    override fun showLoading(loading: Boolean) {
        activity?.runOnUiThread {
            if (loading)
                loadingWrapper?.visibility = View.VISIBLE
            else
                loadingWrapper?.visibility = View.GONE
        }
    }

    fun searchContacts(searchQuery: String?) {
        // A null query reloads the full list from the contacts provider, asking for permission
        // again if it was revoked.
        if (searchQuery == null) {
            extractContacts()
        } else {
            ContactsListPresenter.instance.searchContact(searchQuery)
        }
    }

    companion object {
        const val TAG = "contacts_fragment"
    }
}

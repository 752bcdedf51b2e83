/*
 * Hosts one contacts fragment under a search toolbar and forwards search text, back presses, the
 * home arrow and permission results to it. The fragment is added once, with the launch intent's
 * extras as its arguments. After recreation it is found again by its tag. Forwarding depends on
 * init having set the field first.
 */
package com.renroria.contactslist.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.renroria.R
import com.renroria.base.activities.BaseSearchToolbarActivity
import com.renroria.contactslist.fragments.ContactsFragment

class ContactsActivity : BaseSearchToolbarActivity() {

    private var contactsFragment            : ContactsFragment? = null


    override fun onSearch(searchQuery: String?)
    {
        contactsFragment?.searchContacts(searchQuery)
    }


    /**
     * Closing the search passes null rather than an empty string.
     */
    override fun onSearchClose() {
        contactsFragment?.searchContacts(null)
    }


    override fun init(savedInstanceState: Bundle?)
    {
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by the tag used in the add below instead of adding a second copy.
        if(savedInstanceState != null)
        {
            contactsFragment = supportFragmentManager.findFragmentByTag("contacts_fragment") as ContactsFragment
        }
        else
        {
            val contactFragment = ContactsFragment()
            this.contactsFragment = contactFragment

            contactFragment.arguments = intent.extras

            supportFragmentManager
                .beginTransaction()
                .add(R.id.contacts_fragment_wrapper, contactFragment, "contacts_fragment")
                .commit()
        }
    }


    override fun getMainClass(): Class<*> {
        return ContactsActivity::class.java
    }


    override fun getActivityLayout(): Int
    {
        return R.layout.activity_contacts
    }


    override fun getDefaultHomeDrawable(): Int
    {
        return R.drawable.ic_arrow_left
    }


    override fun shouldCreateParentTask(): Boolean
    {
        return false
    }


    override fun setToolbarContent()
    {
        val titleTextView = mToolbar.findViewById<TextView>(R.id.toolbar_title)
        if(titleTextView != null)
        {
            titleTextView.text = getString(R.string.contacts_screen_title)
        }
    }


    override fun onBackPressed()
    {
        // The fragment gets the back press first; a null fragment counts as not consumed, so
        // default back handling runs.
        val consumed = contactsFragment?.onBackPressed() ?: false
        if(consumed)
        {
            return
        }

        super.onBackPressed()
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean
    {
        // The home arrow takes the same back path, so the fragment can consume it; super is still
        // called afterwards.
        if(item?.itemId == android.R.id.home)
        {
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.contacts_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The fragment takes a boxed Array<Int>, so the primitive IntArray is converted before
        // forwarding.
        contactsFragment?.onRequestPermissionResult(requestCode, permissions, grantResults.toTypedArray())
    }
}

/*
 * Supplies the two pages of the people screen, with friends at position 0 and contacts at position
 * 1, along with their titles. getItem creates a new fragment on each call and keeps it in
 * friendsFragment or contactsFragment. The friends page receives the stored selection listener at
 * that moment. Positions outside 0..1 get neither a fragment nor a title.
 */
package com.renroria.people.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.renroria.R
import com.renroria.base.interfaces.OnUserViewItemSelectListener
import com.renroria.contactslist.fragments.ContactsFragment
import com.renroria.people.fragments.FriendsListFragment

class PeopleFragmentsPagerAdapter(
        val context: Context?,
        fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {
    /**
     * Must match the positions handled in getItem and getPageTitle.
     */
    private val NUMBER_OF_PAGES = 2
    private var onUserViewItemSelectListener: OnUserViewItemSelectListener? = null
    var friendsFragment: FriendsListFragment? = null
    var contactsFragment: ContactsFragment? = null

    /**
     * FragmentPagerAdapter calls this only when it finds no existing fragment for the position, so
     * the fields hold only fragments created here.
     */
    override fun getItem(position: Int): Fragment? {
        return when (position) {
            0 -> createFriendsFragment()

            1 -> createContactsFragment()

            else -> return null
        }
    }

    override fun getCount(): Int {
        return NUMBER_OF_PAGES
    }

    private fun createFriendsFragment(): Fragment {
        friendsFragment = FriendsListFragment()
        friendsFragment?.setOnUserViewItemSelectListener(onUserViewItemSelectListener)
        return friendsFragment as Fragment
    }

    private fun createContactsFragment(): Fragment {
        contactsFragment = ContactsFragment()
        return contactsFragment as Fragment
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            // Without a context, both titles are null.
            0 -> context?.getString(R.string.friends)

            1 -> context?.getString(R.string.contacts)

            else -> return null
        }
    }

    fun setOnUserViewItemSelectListener(onUserViewItemSelectListener: OnUserViewItemSelectListener) {
        // Only friends fragments created after this call get the listener. One created earlier
        // keeps the listener it was given.
        this.onUserViewItemSelectListener = onUserViewItemSelectListener
    }

}

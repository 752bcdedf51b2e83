/*
 * Hosts a two-tab pager from PeopleFragmentsPagerAdapter, where page 1 is the contacts fragment
 * and any other page counts as friends. Search, search close and back presses are routed to the
 * tab shown, while permission results go to both the suggestions helper and the contacts fragment.
 * Selection changes come back through onUserViewItemSelect and turn the toolbar title into a count
 * of picked users. init fills pagerAdapter and viewPager; while viewPager is null, every tab check
 * takes the friends branch.
 */
package com.renroria.people.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.core.friends.FriendsListPresenter
import com.renroria.R
import com.renroria.base.activities.BaseSearchToolbarActivity
import com.renroria.base.interfaces.OnUserViewItemSelectListener
import com.renroria.block.activities.BlockedUsersActivity
import com.renroria.people.adapters.PeopleFragmentsPagerAdapter
import com.renroria.people.view_models.UserViewModel
import com.renroria.peoplesuggestions.helpers.PeopleSuggestionsHelper

/**
 * Friends and contacts in two tabs. A conversation started here is handed back to the caller as
 * the "conversation_id" result.
 */
class PeopleActivity : BaseSearchToolbarActivity(), OnUserViewItemSelectListener {

    private var pagerAdapter: PeopleFragmentsPagerAdapter? = null
    private var viewPager: ViewPager? = null

    override fun init(savedInstanceState: Bundle?) {
        // Registering this activity lets the pager adapter report selection changes to
        // onUserViewItemSelect.
        pagerAdapter = PeopleFragmentsPagerAdapter(this, supportFragmentManager)
        pagerAdapter?.setOnUserViewItemSelectListener(this)

        viewPager = findViewById(R.id.people_view_pager)
        viewPager?.adapter = pagerAdapter
        // setupWithViewPager builds the tabs from the pager adapter's page titles and keeps tab
        // and page in step.
        findViewById<TabLayout>(R.id.people_tabs)?.setupWithViewPager(viewPager)
    }

    override fun getMainClass(): Class<*> = PeopleActivity::class.java

    override fun getActivityLayout(): Int = R.layout.activity_people

    override fun getDefaultHomeDrawable(): Int = R.drawable.ic_arrow_left

    override fun shouldCreateParentTask(): Boolean = true

    override fun setToolbarContent() {
        mToolbar.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.people_screen_title)
    }

    /**
     * The query goes to the tab shown: friends are searched on the server, contacts on the phone.
     */
    override fun onSearch(searchQuery: String?) {
        // Page index 1 is contacts; any other index, or no pager yet, goes to the friends search.
        if (viewPager?.currentItem == 1) {
            pagerAdapter?.contactsFragment?.searchContacts(searchQuery)
        } else {
            // A null query reaches the friends search as an empty string.
            FriendsListPresenter.getInstance().searchFriend(searchQuery ?: "")
        }
    }

    override fun onSearchClose() {
        if (viewPager?.currentItem == 1) {
            // Closing search clears the contacts filter with null, while friends are reloaded in
            // full rather than searched with an empty query.
            pagerAdapter?.contactsFragment?.searchContacts(null)
        } else {
            FriendsListPresenter.getInstance().initLoadFriends()
        }
    }

    override fun onUserViewItemSelect(users: ArrayList<UserViewModel>) {
        // Example: three rows with isSelected true give the friends_invited title with 3; zero
        // picked restores the screen title.
        val selected = users.count { it.isSelected }
        mToolbar.findViewById<TextView>(R.id.toolbar_title)?.text = if (selected > 0)
            getString(R.string.friends_invited, selected) else getString(R.string.people_screen_title)
    }

    override fun onBackPressed() {
        // The tab shown gets the first chance to handle back (full avatar, selection mode).
        val consumed = if (viewPager?.currentItem == 1) {
            pagerAdapter?.contactsFragment?.onBackPressed() ?: false
        } else {
            pagerAdapter?.friendsFragment?.onBackPressed() ?: false
        }
        // A back press the tab consumed leaves the activity open; a missing fragment counts as not
        // consumed.
        if (consumed) {
            return
        }
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1: location for the suggestions, 2: contacts
        PeopleSuggestionsHelper.onRequestPermissionResult(this, requestCode, permissions, grantResults)
        // The same result also goes to the contacts fragment, with the grant codes boxed into an
        // Array<Int>.
        pagerAdapter?.contactsFragment?.onRequestPermissionResult(requestCode, permissions, grantResults.toTypedArray())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow acts like the back key, so a tab's open state is closed before the
            // screen.
            android.R.id.home -> onBackPressed()
            R.id.action_blocked_users -> startActivity(Intent(this, BlockedUsersActivity::class.java))
        }
        // Both handled items still fall through to the superclass, whose return value is passed
        // on.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Items of both menu resources are added to the same menu, friends_list first.
        menuInflater.inflate(R.menu.friends_list, menu)
        menuInflater.inflate(R.menu.people, menu)
        return super.onCreateOptionsMenu(menu)
    }
}

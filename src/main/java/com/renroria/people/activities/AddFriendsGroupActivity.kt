/*
 * Hosts the screen for picking friends for a group, with a search toolbar supplied by its base
 * class. Search input goes to the presenter singleton: a query runs searchFriends, and closing the
 * search reloads the full list. init adds AddFriendsGroupFragment once, passing it the launch
 * intent's extras, and finds it again by tag after recreation. The toolbar title, home icon and
 * options menu are set through overrides of the base class.
 */
package com.renroria.people.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.core.friends.AddFriendsGroupPresenter
import com.renroria.R
import com.renroria.base.activities.BaseSearchToolbarActivity
import com.renroria.people.fragments.AddFriendsGroupFragment

class AddFriendsGroupActivity : BaseSearchToolbarActivity() {
    override fun onSearch(searchQuery: String?) {
        // A null query is sent as an empty string.
        AddFriendsGroupPresenter.getInstance().searchFriends(searchQuery?: "")
    }

    override fun onSearchClose() {
        // Closing the search reloads the whole list rather than keeping the last results.
        AddFriendsGroupPresenter.getInstance().loadFriends()
    }

    /**
     * Assigned in init; reading it before init runs throws UninitializedPropertyAccessException.
     */
    lateinit var addFriendsGroupFragment: AddFriendsGroupFragment
    var menu: Menu? = null

    override fun init(savedInstanceState: Bundle?) {
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up under its tag rather than added a second time.
        if (savedInstanceState != null) {
            addFriendsGroupFragment = supportFragmentManager.findFragmentByTag(
                    "add_friends_group_fragment") as AddFriendsGroupFragment
        } else {
            addFriendsGroupFragment = AddFriendsGroupFragment()
            // The fragment receives the same extras the activity was launched with.
            addFriendsGroupFragment.arguments = intent.extras
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            // The tag must match the one the fragment is looked up by after recreation.
            fragmentTransaction.add(R.id.add_friends_group_fragment_wrapper,
                    addFriendsGroupFragment, "add_friends_group_fragment").commit()
        }
    }

    override fun getMainClass(): Class<*> {
        return AddFriendsGroupActivity::class.java
    }

    override fun getActivityLayout(): Int = R.layout.activity_add_friends_group

    override fun getDefaultHomeDrawable(): Int = R.drawable.ic_arrow_left

    override fun shouldCreateParentTask(): Boolean = true

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home arrow acts like the back button. The item still goes to super, so the base
        // class also sees it.
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The field is set before inflating, so it refers to the same menu that receives the
        // friends_list items.
        this@AddFriendsGroupActivity.menu = menu
        menuInflater.inflate(R.menu.friends_list, this@AddFriendsGroupActivity.menu)
        return super.onCreateOptionsMenu(this@AddFriendsGroupActivity.menu)
    }

    override fun setToolbarContent() {
        // If the toolbar has no toolbar_title view, the title is left unchanged.
        mToolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.add_friends_group_screen_title)
    }
}

package com.renroria.conversations.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.core.conversations.ConversationsPresenter
import com.renroria.R
import com.renroria.base.activities.BaseSearchToolbarActivity
import com.renroria.conversations.fragments.ConversationsFragment
import com.renroria.profile.activities.ProfileActivity

/**
 * Main screen after onboarding: the conversations list, with a toolbar search over the
 * conversation names.
 */
class ConversationsActivity : BaseSearchToolbarActivity() {

    /**
     * Null until init runs.
     */
    private var conversationsFragment: ConversationsFragment? = null

    override fun getActivityLayout(): Int = R.layout.activity_conversations

    override fun getMainClass(): Class<*> = ConversationsActivity::class.java

    /**
     * This is the main screen, so no parent is built under it.
     */
    override fun shouldCreateParentTask(): Boolean = false

    override fun getDefaultHomeDrawable(): Int = R.drawable.ic_logo

    override fun init(savedInstanceState: Bundle?) {
        // After recreation the fragment manager has already restored the fragment, so it is
        // looked up by its tag instead of added a second time.
        if (savedInstanceState != null) {
            // A safe cast to the nullable type gives null when no fragment has the tag.
            conversationsFragment = supportFragmentManager
                    .findFragmentByTag(ConversationsFragment.TAG) as ConversationsFragment?
        }
        // This also covers a restore that found no fragment.
        if (conversationsFragment == null) {
            val fragment = ConversationsFragment()
            // The launching intent's extras (e.g. from a notification) become the fragment's
            // arguments unchanged.
            fragment.arguments = intent.extras
            // commit runs later, so the fragment is not yet attached when the reference is kept
            // below.
            supportFragmentManager.beginTransaction()
                    .add(R.id.conversations_fragment_wrapper, fragment, ConversationsFragment.TAG)
                    .commit()
            conversationsFragment = fragment
        }
    }

    override fun setToolbarContent() {
        // Nothing is set when the toolbar or its title view is missing.
        mToolbar?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.app_name)
    }

    override fun onSearch(searchQuery: String?) {
        // A null query is searched as an empty string.
        ConversationsPresenter.getInstance().searchConversations(searchQuery ?: "")
    }

    /**
     * Closing the search loads the whole list again in place of the search results.
     */
    override fun onSearchClose() {
        ConversationsPresenter.getInstance().initLoad()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.conversations_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item is passed to super.
        if (item?.itemId == R.id.action_profile) {
            startActivity(Intent(this, ProfileActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // An open full-size avatar is closed first.
        val fullAvatarView = conversationsFragment?.fullAvatarView
        if (fullAvatarView != null && fullAvatarView.isVisible) {
            fullAvatarView.hideAvatar()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in screen (request 100) is started from this activity, so its result is
        // handed to the fragment here; results of requests the fragment started itself (101)
        // reach it through super.
        conversationsFragment?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }
}

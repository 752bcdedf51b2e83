package com.renroria.conversations.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.renroria.R
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.conversations.fragments.CreateGroupConversationFragment

/**
 * New group screen: the friends chosen on the people screen (extra "users"), a name and a photo;
 * on success it returns the new conversation's local id as "conversation_id".
 */
class CreateGroupConversationActivity : BaseToolbarActivity() {

    /**
     * Told when creating the group starts (true) and ends (false).
     */
    interface OnCreatingGroupListener {
        fun onGroupCreateStatusChange(isCreating: Boolean)
    }

    private var createGroupConversationFragment: CreateGroupConversationFragment? = null

    /**
     * Null until onCreateOptionsMenu runs; kept so the create action can be hidden after the menu
     * is built.
     */
    private var menu: Menu? = null

    /**
     * Kept so that a menu built after creation has started still hides the create action.
     */
    private var isCreating = false

    override fun getActivityLayout(): Int = R.layout.activity_create_group_conversation

    override fun getMainClass(): Class<*> = CreateGroupConversationActivity::class.java

    override fun shouldCreateParentTask(): Boolean = false

    override fun init(savedInstanceState: Bundle?) {
        // After recreation the fragment manager has already restored the fragment, so it is
        // looked up by its tag instead of added a second time.
        if (savedInstanceState != null) {
            // A safe cast to the nullable type gives null when no fragment has the tag.
            createGroupConversationFragment = supportFragmentManager
                    .findFragmentByTag(CreateGroupConversationFragment.TAG) as CreateGroupConversationFragment?
        }
        if (createGroupConversationFragment == null) {
            val fragment = CreateGroupConversationFragment()
            // The chosen users come in the intent's extras and become the fragment's arguments.
            fragment.arguments = intent.extras
            // commit runs later, so the fragment is not yet attached when the listener is set
            // below.
            supportFragmentManager.beginTransaction()
                    .add(R.id.create_group_conversation_fragment_wrapper, fragment, CreateGroupConversationFragment.TAG)
                    .commit()
            createGroupConversationFragment = fragment
        }
        // Set on both paths because a restored fragment loses its listener reference.
        createGroupConversationFragment?.setOnCreateGroupListener(object : OnCreatingGroupListener {
            override fun onGroupCreateStatusChange(isCreating: Boolean) {
                // The flag is stored so onCreateOptionsMenu applies it to a menu built later.
                this@CreateGroupConversationActivity.isCreating = isCreating
                // The create action is hidden while a request runs.
                menu?.findItem(R.id.action_create_group)?.isVisible = !isCreating
            }
        })
    }

    override fun setToolbarContent() {
        mToolbar?.findViewById<TextView>(R.id.toolbar_title)?.text =
                getString(R.string.create_group_conversation_screen_title)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.create_group_conversation, menu)
        // Applies the current state to a freshly built menu.
        menu?.findItem(R.id.action_create_group)?.isVisible = !isCreating
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back button.
                onBackPressed()
                return true
            }
            R.id.action_create_group -> {
                // Nothing happens when the fragment is not set.
                createGroupConversationFragment?.createGroupConversation()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The crop screen is started from this activity, so its result is handed to the fragment
        // here; the picker's result reaches the fragment through super.
        createGroupConversationFragment?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The storage permission is asked for by the activity, so the answer is handed to the
        // fragment, which opens the picker.
        createGroupConversationFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

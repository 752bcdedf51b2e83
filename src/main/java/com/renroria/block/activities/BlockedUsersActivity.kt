/*
 * Hosts the blocked users list inside a toolbar screen. On first creation it adds a
 * BlockedUsersFragment carrying the intent extras, and on recreation it looks up the fragment that
 * the fragment manager restored, using the fragment's tag.
 */
package com.renroria.block.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import com.renroria.R
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.block.fragments.BlockedUsersFragment

class BlockedUsersActivity : BaseToolbarActivity() {

    private lateinit var blockedUsersFragment: BlockedUsersFragment

    override fun getActivityLayout(): Int = R.layout.activity_blocked_users

    override fun getMainClass(): Class<*> = BlockedUsersActivity::class.java

    override fun shouldCreateParentTask(): Boolean = true

    override fun init(savedInstanceState: Bundle?){
        // After recreation the fragment manager has already restored the fragment, so adding a new
        // one here would stack a second list on top of it.
        if (savedInstanceState != null) {
            blockedUsersFragment = supportFragmentManager.findFragmentByTag(BlockedUsersFragment.TAG) as BlockedUsersFragment
        } else {
            blockedUsersFragment = addBlockedUsersFragment()
        }
    }


    override fun setToolbarContent() {
        mToolbar?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.blocked_users_screen_title)
    }

    private fun addBlockedUsersFragment(): BlockedUsersFragment{
        val fragment = BlockedUsersFragment()
        // The fragment receives the same extras that started this activity.
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
                .add(R.id.blocked_users_fragment_wrapper, fragment, BlockedUsersFragment.TAG)
                .commit()
        return fragment
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            android.R.id.home -> {
                // Toolbar up navigation behaves exactly like the back button.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}

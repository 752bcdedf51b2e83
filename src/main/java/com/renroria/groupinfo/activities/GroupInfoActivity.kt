/*
 * Hosts GroupInfoFragment under a toolbar with a hidden "done" menu item. The fragment is created
 * once and found again by tag after recreation. Through OnGroupInfoToolbarChange the activity
 * toggles the save button, and it sends menu clicks, back presses and activity results on to the
 * fragment.
 */
package com.renroria.groupinfo.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.renroria.R
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.groupinfo.fragments.GroupInfoFragment
import com.renroria.groupinfo.interfaces.OnGroupInfoToolbarChange

/**
 * Group info activity class
 */
class GroupInfoActivity : BaseToolbarActivity(), OnGroupInfoToolbarChange {

    /**
     * Layout id for current screen [R.layout.activity_group_info]
     */
    override fun getActivityLayout(): Int {
        return R.layout.activity_group_info
    }

    /**
     * Application main class [GroupInfoActivity]
     */
    override fun getMainClass(): Class<*> {
        return GroupInfoActivity::class.java
    }

    private var groupInfoFragment: GroupInfoFragment? = null

    /**
     * Connect activity UI components
     */
    override fun init(savedInstanceState: Bundle?) {
        // A saved state means the FragmentManager has already restored the fragment, so it is
        // looked up by the same tag used in add below rather than created twice.
        if (savedInstanceState != null) {
            groupInfoFragment = supportFragmentManager.findFragmentByTag(
                    "group_info_fragment"
            ) as GroupInfoFragment
        } else {
            groupInfoFragment = GroupInfoFragment()
            // The intent extras become the fragment arguments unchanged.
            groupInfoFragment?.arguments = intent.extras
            groupInfoFragment?.let {
                supportFragmentManager
                        .beginTransaction()
                        .add(
                                R.id.group_info_fragment_wrapper,
                                it,
                                "group_info_fragment"
                        )
                        .commit()
            }
        }
        // This runs for both new and restored fragments, so the fragment always holds the current
        // activity instance as its listener.
        groupInfoFragment?.setToolbarListener(this)
    }

    /**
     * Set toolbar content
     */
    override fun setToolbarContent() {
        mToolbar?.title = getString(R.string.group_info_screen_title)
        val toolBarTitle = mToolbar?.findViewById<TextView>(R.id.toolbar_title)
        toolBarTitle?.text = getString(R.string.group_info_screen_title)
    }

    /**
     * Activity menu
     */
    private var menu: Menu? = null

    /**
     * Create activity menu with the save button hidden
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is kept because updateSaveButton does nothing until it exists, and the done
        // item starts hidden.
        this.menu = menu
        menuInflater.inflate(R.menu.group_info, this.menu)
        updateSaveButton(false)
        return super.onCreateOptionsMenu(this.menu)
    }

    /**
     * Process selected [item]
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_done -> {
                // Saving is left to the fragment; the activity only forwards the tap.
                groupInfoFragment?.saveGroupInfo()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun updateSaveButton(show: Boolean) {
        val menuItem = menu?.findItem(R.id.action_done)
        menuItem?.isVisible = show
    }

    override fun onBackPressed() {
        // Back first closes an open full-size avatar; otherwise the fragment may consume it, and
        // the activity finishes only when onBackPressed returns false or there is no fragment.
        if (groupInfoFragment?.fullAvatarView != null && groupInfoFragment?.fullAvatarView?.isVisible == true) {
            groupInfoFragment?.fullAvatarView?.hideAvatar()
        } else if (groupInfoFragment?.onBackPressed() != true) {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from activities started through this activity are handed to the fragment before
        // the default handling.
        groupInfoFragment?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The storage permission is asked for through this activity; the fragment opens the
        // photo picker when it is granted.
        groupInfoFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Do not add main activity as parent for current activity
     */
    override fun shouldCreateParentTask(): Boolean {
        // Returning false keeps the main activity from being added as this screen's parent.
        return false
    }
}

/*
 * A toolbar activity that hosts one MessageDetailsFragment in message_details_fragment_wrapper and
 * hands it the launching intent's extras as arguments. On first creation init adds the fragment
 * under the tag "message_details_fragment"; on recreation it finds it again by that tag, so both
 * strings must stay equal. The toolbar shows the message info title, and the home button goes
 * back.
 */
package com.renroria.messagedetails.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.renroria.R
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.messagedetails.fragments.MessageDetailsFragment

class MessageDetailsActivity: BaseToolbarActivity() {
    override fun getActivityLayout(): Int
        = R.layout.activity_message_details

    override fun getMainClass(): Class<*>
        = MessageDetailsActivity::class.java

    private lateinit var messageDetailsFragment: MessageDetailsFragment

    override fun shouldCreateParentTask(): Boolean {
        return true
    }

    override fun init(savedInstanceState: Bundle?) {
        // On recreation, takes the existing fragment from saved state instead of adding a second
        // copy. The fragment manager has restored it under this tag.
        if (savedInstanceState != null) {
            // Restore the fragment's instance
            messageDetailsFragment = supportFragmentManager.findFragmentByTag("message_details_fragment") as MessageDetailsFragment
        } else {
            messageDetailsFragment = MessageDetailsFragment()

            // The extras are set as arguments before the fragment is added, so it has them when it
            // is created.
            messageDetailsFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.message_details_fragment_wrapper, messageDetailsFragment, "message_details_fragment").commit()
        }
    }

    override fun setToolbarContent() {
        // The title goes both into a toolbar_title TextView, when the toolbar contains one, and
        // onto the toolbar itself.
        val title = mToolbar?.findViewById<TextView>(R.id.toolbar_title)
        if (title != null) {
            title.setText(getString(R.string.message_info_screen_title))
        }
        mToolbar.title = getString(R.string.message_info_screen_title)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item != null) {
            when(item.itemId) {
                // After onBackPressed the call still reaches the superclass, whose result is
                // returned.
                android.R.id.home -> {
                    onBackPressed()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }



}

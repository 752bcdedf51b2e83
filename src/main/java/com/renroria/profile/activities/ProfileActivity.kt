package com.renroria.profile.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import com.renroria.R
import com.renroria.base.activities.BaseActivity
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.profile.fragments.ProfileFragment
import com.renroria.settings.activities.SettingsActivity

/**
 * The signed-in user's own profile. Its toolbar opens the settings screen.
 */
class ProfileActivity : BaseToolbarActivity() {

    private var profileFragment: ProfileFragment? = null

    override fun getActivityLayout(): Int = R.layout.activity_profile

    override fun getMainClass(): Class<*> = ProfileActivity::class.java

    /**
     * Returns false; this screen is opened from inside the app.
     */
    override fun shouldCreateParentTask(): Boolean = false

    override fun init(savedInstanceState: Bundle?) {
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by its tag instead of being added a second time.
        if (savedInstanceState != null) {
            profileFragment = supportFragmentManager.findFragmentByTag(ProfileFragment.TAG) as ProfileFragment?
        } else {
            val fragment = ProfileFragment()
            // The caller's intent extras become the fragment's arguments, so whatever the caller
            // put in the intent reaches the fragment.
            fragment.arguments = intent.extras
            profileFragment = fragment
            supportFragmentManager.beginTransaction()
                    .add(R.id.profile_fragment_wrapper, fragment, ProfileFragment.TAG)
                    .commit()
        }
    }

    override fun setToolbarContent() {
        mToolbar?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.profile_screen_title)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.profile_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow behaves like the back key.
                onBackPressed()
                return true
            }
            R.id.action_settings -> {
                // Started for a result so that a logout in settings comes back here under
                // SETTINGS_REQUEST_CODE.
                startActivityForResult(Intent(this, SettingsActivity::class.java), SETTINGS_REQUEST_CODE)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // uCrop is started from this activity, so its result is handed to the fragment that
        // started the photo flow.
        profileFragment?.onActivityResult(requestCode, resultCode, data)
        // The fragment sees every result first, including this screen's own settings result.
        super.onActivityResult(requestCode, resultCode, data)
        // After a logout in settings this screen closes too, so the screen below finds no session
        // and shows the sign-in screen.
        if (requestCode == SETTINGS_REQUEST_CODE && resultCode == BaseActivity.RESULT_LOGOUT) {
            setResult(BaseActivity.RESULT_LOGOUT)
            finish()
        }
    }

    companion object {
        /**
         * Every result is also passed to the fragment, so this code must differ from any request
         * code the fragment reacts to.
         */
        const val SETTINGS_REQUEST_CODE = 111
    }
}

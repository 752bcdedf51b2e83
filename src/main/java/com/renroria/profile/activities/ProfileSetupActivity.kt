package com.renroria.profile.activities

import android.content.Intent
import android.os.Bundle

import com.renroria.R
import com.renroria.base.activities.BaseFullScreenActivity
import com.renroria.profile.fragments.ProfileSetupFragment

/**
 * Profile setup after a first sign-in. The fragment finishes this screen with RESULT_OK once the
 * account is set up.
 */
class ProfileSetupActivity : BaseFullScreenActivity() {
    /**
     * Kept so that results and permission answers reaching the activity can be passed on. It is
     * null after recreation if no fragment with the tag was restored.
     */
    private var profileSetupFragment: ProfileSetupFragment? = null

    override fun getActivityLayout(): Int = R.layout.activity_profile_setup

    override fun getMainClass(): Class<*> = ProfileSetupActivity::class.java

    override fun shouldCreateParentTask(): Boolean = false

    override fun init(savedInstanceState: Bundle?) {
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by its tag instead of being added a second time.
        if (savedInstanceState != null) {
            profileSetupFragment = supportFragmentManager.findFragmentByTag(ProfileSetupFragment.TAG) as ProfileSetupFragment?
        } else {
            val fragment = ProfileSetupFragment()
            // The caller's intent extras become the fragment's arguments.
            fragment.arguments = intent.extras
            profileSetupFragment = fragment
            supportFragmentManager.beginTransaction()
                    .add(R.id.profile_setup_fragment_wrapper, fragment, ProfileSetupFragment.TAG)
                    .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // uCrop is started from this activity, so its result is handed to the fragment that
        // started the photo flow.
        profileSetupFragment?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // super runs first, then the fragment gets the same answer.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The storage permission is asked for through this activity; the fragment reopens the
        // photo picker when it is granted.
        profileSetupFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

/*
 * The full-screen entry screen for onboarding. When init runs, it reads a shared-preferences flag.
 * If the slides are no longer wanted, it forwards straight to the conversations screen. Otherwise
 * it hosts a single OnBoardingFragment, which is created on first launch and looked up by TAG when
 * the activity is re-created.
 */
package com.renroria.onboarding.activities

import android.content.Intent
import android.os.Bundle
import com.core.base.utils.CustomSharedPrefs
import com.renroria.R
import com.renroria.base.activities.BaseFullScreenActivity
import com.renroria.conversations.activities.ConversationsActivity
import com.renroria.onboarding.fragments.OnBoardingFragment

class OnBoardingActivity : BaseFullScreenActivity() {
    private var onBoardingFragment: OnBoardingFragment? = null

    override fun init(savedInstanceState: Bundle?) {
        // Once the slides were left by start or skip, the launch goes on as done() would.
        if (CustomSharedPrefs.instance.getCustomSharedPrefs()?.shouldShowMainOnBoarding() == false) {
            startActivity(Intent(this, ConversationsActivity::class.java))
            // Finishing removes this screen from the back stack.
            finish()
            return
        }
        onBoardingFragment = if (savedInstanceState != null) {
            // On re-creation the fragment is looked up under TAG instead of adding a second one.
            supportFragmentManager.getFragment(savedInstanceState, OnBoardingFragment.TAG) as OnBoardingFragment?
        } else {
            OnBoardingFragment().also {
                onBoardingFragment = it
                // The launch intent's extras are handed to the fragment as its arguments.
                it.arguments = intent.extras
                supportFragmentManager.beginTransaction().add(R.id.onboarding_fragment_wrapper, it, OnBoardingFragment.TAG).commit()
            }
        }
    }

    override fun getMainClass() = OnBoardingActivity::class.java

    override fun getActivityLayout() = R.layout.activity_onboarding

    override fun shouldCreateParentTask() = false
}

package com.core.onboarding

import com.core.base.utils.BasePresenter
import com.core.base.utils.CustomSharedPrefs

class OnBoardingPresenter
    private constructor() : BasePresenter<OnBoardingContract.View>(), OnBoardingContract.ViewActions {

    companion object {
        private val instance = OnBoardingPresenter()
        fun getInstance() = instance
    }

    // Skipping stores the viewed flag as false and start stores true; either way the key is then
    // stored, and only its presence keeps onboarding from being shown again.
    override fun skip() {
        // If the prefs holder is null the flag is not saved, but the view is still closed.
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setMainOnBoardingViewed(false)
        if (isViewAttached()) {
            getView()?.done()
        }
    }

    override fun start() {
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setMainOnBoardingViewed(true)
        if (isViewAttached()) {
            getView()?.done()
        }
    }
}

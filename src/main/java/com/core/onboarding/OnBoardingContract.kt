/*
 * Ties the onboarding screen's skip and start actions to its done callback.
 */
package com.core.onboarding

import com.core.base.utils.BaseView

class OnBoardingContract {

    interface View : BaseView {
        fun done()
    }

    interface ViewActions {
        fun skip()
        fun start()
    }

}

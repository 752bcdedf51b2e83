/*
 * Supplies the fixed set of onboarding slides to a ViewPager. The state-saving pager adapter can
 * destroy off-screen slide fragments and recreate them through getItem.
 */
package com.renroria.onboarding.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.renroria.onboarding.fragments.OnBoardingSlideFragment

class OnBoardingPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    companion object {
        /**
         * OnBoardingFragment treats count minus one, here 2, as the index of the last slide.
         */
        const val NUMBER_OF_SLIDES = 3
    }

    /**
     * A new slide is built for every request and told its position through index.
     */
    override fun getItem(index: Int): Fragment {
        val onBoardingSlideFragment = OnBoardingSlideFragment()
        onBoardingSlideFragment.index = index
        return onBoardingSlideFragment
    }

    override fun getCount() = NUMBER_OF_SLIDES
}

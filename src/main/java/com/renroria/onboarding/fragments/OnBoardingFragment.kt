/*
 * The onboarding screen. It wires a ViewPager of slides to a dots indicator and to next, start and
 * skip buttons. Start and skip both go to the shared OnBoardingPresenter and record a Tracker
 * event. The fragment registers itself with that presenter as its view, and done() then opens the
 * conversations screen. Every page scroll, page selection and next click re-runs the check that
 * shows next or start.
 */
package com.renroria.onboarding.fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.core.onboarding.OnBoardingContract
import com.core.onboarding.OnBoardingPresenter
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.Tracker
import com.renroria.conversations.activities.ConversationsActivity
import com.renroria.onboarding.adapters.OnBoardingPagerAdapter

class OnBoardingFragment : BaseFragment(), OnBoardingContract.View {
    companion object {
        const val TAG = "onboarding_fragment"
    }

    var slider: ViewPager? = null
    var dots: DotsIndicator? = null
    var adapter: OnBoardingPagerAdapter? = null
    var next: TextView? = null
    var start: TextView? = null
    var skip: TextView? = null
    var currentIndex = 0

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        slider = rootView?.findViewById(R.id.slider)
        dots = rootView?.findViewById(R.id.dots_indicator)

        // The slides are children of this fragment, so they follow its lifecycle and state.
        childFragmentManager.let {
            adapter = OnBoardingPagerAdapter(it)
            slider?.adapter = adapter
            // The indicator is attached after the adapter is set on the pager.
            dots?.setViewPager(slider)
            slider?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // This runs on every scroll callback, so the buttons follow the page as it
                    // settles.
                    changeNextButtonToStart()
                }

                override fun onPageSelected(position: Int) {
                    changeNextButtonToStart()
                }
            })
        }

        next = rootView?.findViewById(R.id.next)
        next?.setOnClickListener({
            // The index is read from the pager, because swipes change the page without updating
            // currentIndex.
            currentIndex = slider?.currentItem ?: 0
            currentIndex++
            if (currentIndex >= (adapter?.count ?: 0)) {
                currentIndex = (adapter?.count ?: 0) - 1
            }
            // At this point currentItem still holds the old page; onPageSelected re-runs the check
            // once the pager moves.
            changeNextButtonToStart()
            slider?.setCurrentItem(currentIndex, true)
        })

        start = rootView?.findViewById(R.id.start)
        start?.setOnClickListener({
            OnBoardingPresenter.getInstance().start()
            Tracker.trackEvent("finish_on_boarding")
        })

        skip = rootView?.findViewById(R.id.skip)
        skip?.setOnClickListener({
            OnBoardingPresenter.getInstance().skip()
            Tracker.trackEvent("skip_on_boarding")
        })
    }

    // On the last slide the "next" button is swapped for the "start" button
    private fun changeNextButtonToStart() {
        // If the fragment has no activity, nothing is updated.
        activity?.runOnUiThread({
            if (slider?.currentItem == (adapter?.count ?: 0) - 1) {
                // The hidden button becomes GONE only after its fade ends. The shown button
                // becomes VISIBLE before its fade starts, so the fade-in can be seen.
                next?.animate()?.alpha(0.0f)?.withEndAction {
                    next?.visibility = View.GONE
                }
                start?.animate()?.alpha(1.0f)?.withStartAction {
                    start?.visibility = View.VISIBLE
                }
            } else {
                next?.animate()?.alpha(1.0f)?.withStartAction {
                    next?.visibility = View.VISIBLE
                }
                start?.animate()?.alpha(0.0f)?.withEndAction {
                    start?.visibility = View.GONE
                }
            }
        })
    }

    override fun getFragmentLayout() = R.layout.fragment_onboarding

    override fun attachViewToPresenter(uniqueId: String) {
        // The uniqueId comes from the base fragment and is the key for detaching later.
        OnBoardingPresenter.getInstance().attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        OnBoardingPresenter.getInstance().detachView(uniqueId)
    }

    override fun done() {
        // The navigation is posted to the UI thread. It does nothing if the fragment is no longer
        // attached to an activity.
        activity?.runOnUiThread {
            activity?.let {
                startActivity(Intent(it, ConversationsActivity::class.java))
                // Finishing keeps back navigation from returning to the slides.
                it.finish()
            }
        }
    }

    /**
     * The error and message callbacks of the view contract are left empty.
     */
    override fun showError(errorType: Int) {}

    override fun showError(error: String?) {}

    override fun showMessage(messageType: Int) {}

    override fun showMessage(message: String?) {}
}

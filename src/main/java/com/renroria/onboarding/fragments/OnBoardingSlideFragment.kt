/*
 * Builds one onboarding page from a shared layout, choosing the title, background image and button
 * look by the slide's index. The index is stored in the fragment arguments through the index
 * property. onCreateView inflates the layout and passes it to setContent, which hands it to one of
 * three fill methods. Each fill method looks up the same views by id and sets their text,
 * drawables and visibility.
 */
package com.renroria.onboarding.fragments

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renroria.R

class OnBoardingSlideFragment : Fragment() {

    companion object {
        /**
         * Key under which the slide index is kept in the arguments bundle.
         */
        const val INDEX_TAG = "index"
    }

    /**
     * Must be set before the fragment is added; it is kept in the arguments, so a slide restored
     * by the pager keeps it. Only 0, 1 and 2 fill the layout; any other value leaves it as
     * inflated.
     */
    var index: Int
        get() = arguments?.getInt(INDEX_TAG) ?: 0
        set(value) {
            // Replaces the whole arguments bundle, so any arguments set before are dropped. With
            // no arguments at all, the getter returns 0, and the first slide is shown.
            arguments = Bundle().apply { putInt(INDEX_TAG, value) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is inflated or filled, and the fragment has no UI.
        container ?: return null
        // attachToRoot is false, so the parent's layout params apply but the view is not added
        // yet; the caller of onCreateView adds it.
        val rootView = inflater.inflate(R.layout.fragment_onboarding_slide, container, false)
        setContent(rootView)
        return rootView;
    }

    private fun setContent(rootView: View) {
        when (index) {
            0 -> setFirstSlide(rootView)
            1 -> setSecondSlide(rootView)
            2 -> setThirdSlide(rootView)
        }
    }

    private fun setFirstSlide(root: View?) {
        // getString and resources need the fragment to be attached, which holds while onCreateView
        // runs.
        root?.findViewById<TextView>(R.id.slide_title)?.text =  getString(R.string.onboarding_slide_1)
        root?.findViewById<ImageView>(R.id.back_image)?.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.onboarding_slide1, null))

        val buttonWrapper = root?.findViewById<LinearLayout>(R.id.button_wrapper)
        val buttonImage = root?.findViewById<ImageView>(R.id.button_image)
        val buttonText = root?.findViewById<TextView>(R.id.button_text)

        // The first slide uses the primary round background and shows only the group icon, with no
        // label.
        buttonWrapper?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_primary, null)
        // GONE rather than INVISIBLE, so the hidden label takes no space inside the wrapper.
        buttonText?.visibility = View.GONE
        buttonImage?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_three_group, null))
    }

    private fun setSecondSlide(root: View?) {
        root?.findViewById<TextView>(R.id.slide_title)?.text =  getString(R.string.onboarding_slide_2)
        root?.findViewById<ImageView>(R.id.back_image)?.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.onboarding_slide2, null))

        val buttonWrapper = root?.findViewById<LinearLayout>(R.id.button_wrapper)
        val buttonImage = root?.findViewById<ImageView>(R.id.button_image)
        val buttonText = root?.findViewById<TextView>(R.id.button_text)

        buttonWrapper?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_primary, null)
        // Unlike the first slide, this one shows a label beside the user-plus icon.
        buttonText?.visibility = View.VISIBLE
        buttonText?.text = getString(R.string.action_add_friend)
        buttonImage?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_user_plus, null))
    }

    private fun setThirdSlide(root: View?) {
        root?.findViewById<TextView>(R.id.slide_title)?.text =  getString(R.string.onboarding_slide_3)
        root?.findViewById<ImageView>(R.id.back_image)?.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.onboarding_slide3, null))

        val buttonWrapper = root?.findViewById<LinearLayout>(R.id.button_wrapper)
        val buttonImage = root?.findViewById<ImageView>(R.id.button_image)
        val buttonText = root?.findViewById<TextView>(R.id.button_text)

        // The last slide uses a white wrapper, so the label and the icon are given the primary
        // colour instead (the text colour here and the colour filter below).
        buttonWrapper?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_white, null)
        buttonText?.visibility = View.VISIBLE
        buttonText?.text = getString(R.string.action_create_group)
        buttonText?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))

        // getDrawable can return null, so each later step is null-safe. A null drawable leaves the
        // image view empty.
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_create_group, null)
        // Mutated first, so the filter does not reach the icon's other uses. SRC_IN keeps the
        // icon's shape and replaces all its colour with the primary colour.
        drawable?.mutate()
        drawable?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null),
                PorterDuff.Mode.SRC_IN)
        buttonImage?.setImageDrawable(drawable)
    }
}

/*
 * Draws one filter button: an icon on a round background, plus a corner badge showing a check when
 * the filter is selected or a lock when it is locked. setContent first sets the drawable it is
 * given, then always overwrites it with one from FilterIconLoader, tinted for the current state.
 * It then picks either the locked styling or the checked or unchecked styling.
 */
package com.renroria.chat.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.renroria.R
import com.renroria.base.utils.audio.filters.FilterIconLoader

class FilterViewItem: ConstraintLayout {

    /**
     * Filter id from the last setContent call; both state methods read it to load the matching
     * icon.
     */
    var filter = 0
    var filterIcon: ImageView? = null
    var checkedIcon: ImageView? = null

    /**
     * All three constructors inflate the same layout and look up the two image views, so the
     * fields are filled however the view is created.
     */
    constructor(context: Context?) : super(context) {
        View.inflate(getContext(), R.layout.filter_view_item, this)

        filterIcon = findViewById(R.id.filter_icon)
        checkedIcon = findViewById(R.id.check_icon)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(getContext(), R.layout.filter_view_item, this)

        filterIcon = findViewById(R.id.filter_icon)
        checkedIcon = findViewById(R.id.check_icon)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), R.layout.filter_view_item, this)

        filterIcon = findViewById(R.id.filter_icon)
        checkedIcon = findViewById(R.id.check_icon)
    }

    fun setContent(filter: Int, checked: Boolean, disabled: Boolean, filterViewIcon: Drawable?) {
        this.filter = filter

        updateFilterIcon(filterViewIcon)

        // A locked state takes precedence: a disabled filter never shows the check, even when it
        // is the checked one.
        if(disabled) {
            disableButton()
        } else {
            updateCheckStatus(checked)
        }
    }

    private fun disableButton() {
        // The icon is loaded again and tinted grey, instead of reusing the drawable passed to
        // setContent.
        val icon = FilterIconLoader.loadFilterIconInImageView(context, filter)

        icon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.gray, null), PorterDuff.Mode.SRC_IN)
        filterIcon?.setImageDrawable(icon)
        // This only tints the background the view already has, without swapping it as
        // updateCheckStatus does. A row that was checked keeps its accent shape, tinted light
        // grey.
        filterIcon?.background?.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)

        // In this state the badge shows a red lock on a light grey circle.
        checkedIcon?.visibility = View.VISIBLE
        checkedIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_lock, null))
        checkedIcon?.drawable?.setColorFilter(ResourcesCompat.getColor(resources, R.color.red, null), PorterDuff.Mode.SRC_IN)
        checkedIcon?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_light_gray, null)
    }

    private fun updateFilterIcon(filterViewIcon: Drawable?) {
        this.filterIcon?.setImageDrawable(filterViewIcon)
    }

    /**
     * Checked gives a white icon on the accent circle with a primary-coloured check badge.
     * Unchecked gives an accent icon on a white circle, with the badge hidden.
     */
    private fun updateCheckStatus(checked: Boolean) {
        val drawable = FilterIconLoader.loadFilterIconInImageView(context, filter, checked)
        this.filterIcon?.background?.setColorFilter(ResourcesCompat.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_IN)

        if(checked) {
            val checkIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_check, null)
            checkIcon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN)
            this.checkedIcon?.setImageDrawable(checkIcon)
            checkedIcon?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_white, null)

            drawable?.setColorFilter(ResourcesCompat.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_IN)
            filterIcon?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_accent, null)
            checkedIcon?.visibility = View.VISIBLE
        } else {
            drawable?.setColorFilter(ResourcesCompat.getColor(resources, R.color.colorAccent, null), PorterDuff.Mode.SRC_IN)
            filterIcon?.background = ResourcesCompat.getDrawable(resources, R.drawable.round_wrapper_white, null)
            // INVISIBLE rather than GONE, so the badge keeps its space and the layout does not
            // shift between states.
            this.checkedIcon?.visibility = View.INVISIBLE
        }

        // Set after tinting, so the displayed icon carries the colour for the chosen state.
        filterIcon?.setImageDrawable(drawable)
    }
}

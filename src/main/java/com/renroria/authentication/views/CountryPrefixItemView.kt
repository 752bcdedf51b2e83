/*
 * Inflates its own row layout into itself and keeps the three child views it fills; setContent
 * copies the name and the dial code of a CountryPrefix into the text views and looks up the flag
 * through CountryUtils by the country code.
 */
package com.renroria.authentication.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.core.base.database.models.helpers.CountryPrefix
import com.renroria.R
import com.renroria.base.utils.CountryUtils

/**
 * One row of the country prefix list: the country's flag, its name and its dial code.
 */
class CountryPrefixItemView : ConstraintLayout {
    private val countryIcon: ImageView
    private val countryName: TextView
    private val prefix: TextView

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * With no primary constructor, this block runs inside each secondary constructor after super,
     * so whichever one the inflater calls, the row is inflated with this view as parent and every
     * field is set before setContent can run.
     */
    init {
        View.inflate(context, R.layout.country_prefix_item_view, this)
        countryIcon = findViewById(R.id.country_icon)
        countryName = findViewById(R.id.country_name)
        prefix = findViewById(R.id.country_prefix)
    }

    /**
     * A country without a flag drawable gets the unknown-country image.
     */
    fun setContent(countryPrefix: CountryPrefix) {
        countryName.text = countryPrefix.countryName
        prefix.text = countryPrefix.prefix

        // A null and a 0 resource id are both taken as no flag.
        val flag = CountryUtils.getCountryDrawableRes(context, countryPrefix.code)
        countryIcon.setImageDrawable(ResourcesCompat.getDrawable(resources,
                if (flag != null && flag != 0) flag else R.drawable.country_unknown, null))
    }
}

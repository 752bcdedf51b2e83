/*
 * Turns a support SearchView's query text, hint and close icon white on creation; all three
 * constructors run the same init after super has built the SearchView's child views.
 */
package com.renroria.base.views

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.SearchView
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageView
import com.renroria.R

class SimpleSearchView : SearchView {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // Both ids must exist in the SearchView's layout, since a missing view fails the non-null
        // assignment.
        val search: EditText = findViewById(R.id.search_src_text)
        search.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
        search.setHintTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
        val closeButtonImage: ImageView = findViewById(R.id.search_close_btn)
        // SRC_ATOP paints white over the icon's opaque pixels only, keeping its shape.
        closeButtonImage.setColorFilter(ResourcesCompat.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_ATOP)

    }
}

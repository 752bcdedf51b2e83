/*
 * Wraps an inflated loading layout in a ConstraintLayout and, when created from XML, copies index
 * 0 of the LoadingWrapper styleable into its text view.
 */
package com.renroria.base.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.renroria.R

class LoadingWrapper : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    /**
     * Inflates only with a non-null context; without attrs, as from the one-argument constructor,
     * the layout's own text stays.
     */
    private fun init(context: Context?, attrs: AttributeSet?) {
        if (context != null) {
            View.inflate(context, R.layout.loading_wrapper_view, this)
        }

        if (attrs != null) {
            val text = findViewById<TextView>(R.id.loading_wrapper_text)
            var attributes = context?.theme?.obtainStyledAttributes(attrs, R.styleable.LoadingWrapper, 0, 0)
            val textToSet = attributes?.getString(0)
            // Skips when the attribute is unset or the layout has no loading_wrapper_text view.
            if(textToSet != null && text != null) {
                text.text = textToSet
            }
        }

    }
}

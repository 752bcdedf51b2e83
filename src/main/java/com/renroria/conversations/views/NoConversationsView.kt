/*
 * A ConstraintLayout that fills itself with the no_conversations_view layout: each of the three
 * constructors passes its arguments to the matching ConstraintLayout constructor and then inflates
 * that layout with this view as its parent.
 */
package com.renroria.conversations.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View

import com.renroria.R

class NoConversationsView : ConstraintLayout {

    constructor(context: Context?) : super(context) {
        View.inflate(getContext(), R.layout.no_conversations_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(getContext(), R.layout.no_conversations_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), R.layout.no_conversations_view, this)
    }
}

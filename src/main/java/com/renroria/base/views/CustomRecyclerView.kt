/*
 * Subclasses RecyclerView with only the three standard view constructors, each passing its
 * arguments unchanged to super, adding no behavior.
 */
package com.renroria.base.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class CustomRecyclerView : RecyclerView {

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)
}

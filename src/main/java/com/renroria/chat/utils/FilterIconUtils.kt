package com.renroria.chat.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat

import com.renroria.R

object FilterIconUtils {

    /**
     * Returns null when there is no context.
     */
    fun getFilterIcon(context: Context?, filter: Int): Drawable? {
        if (context == null) return null
        // Values 1 to 4 map to their own icons; any other value, including 0, falls back to the
        // normal icon.
        return when(filter) {
            1 -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_chipmunk, null)
            2 -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_death, null)
            3 -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_robot, null)
            4 -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_cave, null)
            else -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_normal, null)
        }
    }
}

/*
 * Maps a filter id from FilterTypes to its drawable icon, reading it from the context's resources.
 */
package com.renroria.chat.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat

import com.core.base.utils.filters.FilterTypes
import com.renroria.R

object FilterIconUtils {

    fun getFilterIcon(context: Context?, filter: Int): Drawable? {
        // No resources can be read without a context, so null is returned and callers simply get
        // no icon.
        if (context == null) return null
        // Any id not listed here, including unknown values, falls back to the normal filter icon.
        return when(filter) {
            FilterTypes.CHIPMUNK_FILTER -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_chipmunk, null)
            FilterTypes.DEATH_FILTER -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_death, null)
            FilterTypes.ROBOT_FILTER -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_robot, null)
            FilterTypes.CAVE_FILTER -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_cave, null)
            else -> ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_normal, null)
        }
    }
}

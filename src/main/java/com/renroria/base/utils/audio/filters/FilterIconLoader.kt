/*
 * Maps a voice filter type to its icon drawable, in a selected or an unselected variant. The
 * single method returns null when it gets no context. Otherwise it loads the drawable through
 * ResourcesCompat with a null theme, from one resource pair per filter type.
 */
package com.renroria.base.utils.audio.filters

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat

import com.core.base.utils.filters.FilterTypes
import com.renroria.R

object FilterIconLoader {

    /**
     * selected defaults to false, so callers get the plain icon unless they ask for the selected
     * one; the result is nullable both because of the context check and because
     * ResourcesCompat.getDrawable returns a nullable Drawable.
     */
    fun loadFilterIconInImageView(context: Context?, filter: Int, selected: Boolean = false): Drawable? {

        // A null context ends the call with null instead of throwing, so callers must handle a
        // missing icon.
        context ?: return null

        return when (filter) {
            FilterTypes.CHIPMUNK_FILTER ->
                if (selected) {
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_chipmunk_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_chipmunk, null)
                }

            FilterTypes.DEATH_FILTER ->
                if (selected) {
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_death_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_death, null)
                }
            FilterTypes.ROBOT_FILTER ->
                if (selected) {
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_robot_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_robot, null)
                }
            FilterTypes.CAVE_FILTER ->
                if (selected) {
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_cave_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_cave, null)
                }
            else ->
                if (selected) {
                    // Every filter value other than the four handled above, including unknown
                    // ones, gets the normal icon pair.
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_normal_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_normal, null)
                }
        }
    }

}

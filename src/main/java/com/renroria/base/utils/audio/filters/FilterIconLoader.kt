package com.renroria.base.utils.audio.filters

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat

import com.renroria.R

object FilterIconLoader {

    /**
     * Returns null when context is null. The filter codes 1–4 match those in FiltersUtils.filter.
     * Any other code, including 0, gets the "normal" icon.
     */
    fun loadFilterIconInImageView(context: Context?, filter: Int, selected: Boolean = false): Drawable? {

        context ?: return null

        return when (filter) {
            1 ->
                if (selected) {
                    // A null theme means the drawable is resolved without theme attributes.
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_chipmunk_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_chipmunk, null)
                }

            2 ->
                if (selected) {
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_death_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_death, null)
                }
            3 ->
                if (selected) {
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.ic_filter_robot_selected,
                        null
                    )
                } else {
                    ResourcesCompat.getDrawable(context.resources, R.drawable.ic_filter_robot, null)
                }
            4 ->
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

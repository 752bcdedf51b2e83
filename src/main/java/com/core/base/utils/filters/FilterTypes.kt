/*
 * Maps filter ids to string tags and back, lists the filters offered to the user, and decides
 * whether a filter can be used. Only the robot and cave filters are gated. Their tags equal the
 * UnlockUtils item names, so their unlock check is delegated to UnlockUtils.isItemUnlocked, and
 * every other id counts as unlocked.
 */
package com.core.base.utils.filters

import com.core.base.utils.UnlockUtils

object FilterTypes {
    // TAGS
    const val TAG_CHIPMUNK_FILTER = "chipmunk_filter"
    const val TAG_DEATH_FILTER = "death_filter"
    const val TAG_ROBOT_FILTER = "robot_filter"
    const val TAG_CAVE_FILTER = "cave_filter"
    const val TAG_FILTER = "filter"
    const val TAG_NO_FILTER = "no_filter"

    const val NO_FILTER = 0
    const val CHIPMUNK_FILTER = 1
    const val DEATH_FILTER = 2
    const val ROBOT_FILTER = 3
    const val CAVE_FILTER = 4

    /**
     * Filters to show to the user
     */
    val LIST_FILTERS = arrayListOf(NO_FILTER, CHIPMUNK_FILTER, DEATH_FILTER, CAVE_FILTER,
            ROBOT_FILTER)

    /**
     * Filters that are disabled (the user cannot use it as long as it's disabled) but appear
     * on the sections
     */
    private val DISABLED_FILTERS = arrayListOf(ROBOT_FILTER, CAVE_FILTER)

    /**
     * Filters that require a payment to be unlocked
     */
    private val FILTERS_WITH_PAYMENT = arrayListOf(ROBOT_FILTER)

    /**
     * Unknown ids, like NO_FILTER, fall back to "no_filter"; TAG_FILTER is never returned.
     */
    fun getFilterTagForId(filterId: Int): String {
        when (filterId) {
            CAVE_FILTER -> return TAG_CAVE_FILTER
            DEATH_FILTER -> return TAG_DEATH_FILTER
            CHIPMUNK_FILTER -> return TAG_CHIPMUNK_FILTER
            ROBOT_FILTER -> return TAG_ROBOT_FILTER
            else -> return TAG_NO_FILTER
        }
    }

    /**
     * Unrecognised tags such as "filter" map to NO_FILTER (0), so ids 0 to 4 round-trip through
     * both mappings.
     */
    fun getFilterIdForTag(filterTag: String): Int {
        when (filterTag) {
            TAG_CAVE_FILTER -> return CAVE_FILTER
            TAG_DEATH_FILTER -> return DEATH_FILTER
            TAG_CHIPMUNK_FILTER -> return CHIPMUNK_FILTER
            TAG_ROBOT_FILTER -> return ROBOT_FILTER
            else -> return NO_FILTER
        }
    }

    /**
     * For example, CAVE_FILTER (4) is in DISABLED_FILTERS, so the stored "unlocked_cave_filter"
     * flag decides the result, while DEATH_FILTER (2) returns true directly.
     */
    fun isFilterUnlocked(filter: Int): Boolean {
        if (DISABLED_FILTERS.contains(filter)) {
            when (filter) {
                CAVE_FILTER -> return UnlockUtils.isItemUnlocked(TAG_CAVE_FILTER)
                ROBOT_FILTER -> return UnlockUtils.isItemUnlocked(TAG_ROBOT_FILTER)
                else -> return false
            }
        }

        return true
    }

    /**
     * Only ROBOT_FILTER (3) is listed; purchase state is not checked here.
     */
    fun isWithPayment(filter: Int): Boolean {
        return FILTERS_WITH_PAYMENT.contains(filter)
    }
}

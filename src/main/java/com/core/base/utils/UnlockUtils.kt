/*
 * Records which items are unlocked. Item names are read from a JSON "data" entry and stored under
 * "unlocked_"-prefixed keys in the custom shared preferences, where they are also checked and
 * cleared. Saving posts UNLOCKED_ITEMS on the bus when the input list is non-empty. The robot
 * filter also counts as unlocked when InAppPurchaseHelper reports it as purchased.
 */
package com.core.base.utils

import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.utils.iap.InAppPurchaseHelper
import org.json.JSONObject

object UnlockUtils {
    const val TAG_ITEMS = "items"
    const val TAG_UNLOCKED = "unlocked"

    const val ROBOT_FILTER_ITEM = "robot_filter"
    const val CAVE_FILTER_ITEM = "cave_filter"

    /**
     * Parses the map's "data" value as a JSON string and returns the strings of its "items" array
     * in array order.
     */
    fun getItemsFromMap(map: Map<String, String>): ArrayList<String> {
        val items = ArrayList<String>()

        val dataJson = JSONObject(map["data"])
        val itemsJson = dataJson.optJSONArray(TAG_ITEMS)
        for (i in 0 until itemsJson.length()) {
            items.add(itemsJson.getString(i))
        }

        return items
    }

    fun saveUnlockedItems(items: ArrayList<String>) {
        items.forEach {
            when (it) {
                ROBOT_FILTER_ITEM -> {
                    CustomSharedPrefs.instance.getCustomSharedPrefs()?.saveUnlockedItem(
                        buildItemForSharedPrefs(ROBOT_FILTER_ITEM))
                }
                CAVE_FILTER_ITEM -> {
                    CustomSharedPrefs.instance.getCustomSharedPrefs()?.saveUnlockedItem(
                        buildItemForSharedPrefs(CAVE_FILTER_ITEM))
                }
            }
        }

        // The event is posted whenever the list is non-empty, even if none of its names matched
        // the robot or cave item and nothing was saved.
        if (items.isNotEmpty()) {
            // Notify listeners that new items were unlocked
            Event.UNLOCKED_ITEMS.values.clear()
            BusProvider.getBus().post(Event.UNLOCKED_ITEMS)
        }
    }

    /**
     * For the robot filter, a purchase skips the preference lookup and falls through to true.
     * Otherwise the robot and cave filters both use the stored "unlocked_" flag, and missing
     * preferences give false. Any other name gives false.
     */
    fun isItemUnlocked(item: String): Boolean {
        when (item) {
            ROBOT_FILTER_ITEM -> {
                if (!InAppPurchaseHelper.getInstance().isProductPurchased(ROBOT_FILTER_ITEM)) {
                    return CustomSharedPrefs.instance
                        .getCustomSharedPrefs()?.isItemUnlocked(buildItemForSharedPrefs(
                        ROBOT_FILTER_ITEM)) ?: return false
                }
            }
            CAVE_FILTER_ITEM -> {
                return CustomSharedPrefs.instance.getCustomSharedPrefs()?.isItemUnlocked(
                    buildItemForSharedPrefs(
                        CAVE_FILTER_ITEM)) ?: return false
            }
            else -> return false
        }
        return true
    }

    /**
     * Only the stored flags are removed, so a purchased robot filter still reports as unlocked
     * afterwards.
     */
    fun clearAllUnlockedItems() {
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.clearUnlockedItem(buildItemForSharedPrefs(
            ROBOT_FILTER_ITEM))
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.clearUnlockedItem(buildItemForSharedPrefs(
            CAVE_FILTER_ITEM))
    }

    /**
     * For example, "cave_filter" becomes "unlocked_cave_filter".
     */
    private fun buildItemForSharedPrefs(item: String): String {
        return TAG_UNLOCKED + "_" + item
    }
}

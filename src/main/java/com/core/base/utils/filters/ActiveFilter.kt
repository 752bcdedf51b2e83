/*
 * Process-wide holder of the active filter id, initially 0, which equals FilterTypes.NO_FILTER.
 */
package com.core.base.utils.filters

object ActiveFilter {
    var activeFilter: Int = 0
}

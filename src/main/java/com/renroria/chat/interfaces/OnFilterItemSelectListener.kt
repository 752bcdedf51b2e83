/*
 * Receives the filter id tapped in a FiltersAdapter row.
 */
package com.renroria.chat.interfaces

interface OnFilterItemSelectListener {
    fun onFilterSelect(filter: Int)
}

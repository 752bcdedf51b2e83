/*
 * Callback through which a toolbar's save button is shown or hidden.
 */
package com.renroria.groupinfo.interfaces

interface OnGroupInfoToolbarChange {
    fun updateSaveButton(show: Boolean)
}

/*
 * Declares one no-argument callback that implementers provide for friend selection.
 */
package com.renroria.people.interfaces

interface OnFriendSelectListener {
    fun onFriendSelect()
}

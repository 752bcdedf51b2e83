/*
 * Lets chat code toggle group info and refresh the group menu button.
 */
package com.renroria.chat.interfaces

interface OnChatToolbarChangeListener {
    fun setGroupInfoVisibility(visible: Boolean)
    fun updateGroupMenuButton()
}

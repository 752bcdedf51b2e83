/*
 * Callback contract for showing an avatar when given its image URL string.
 */
package com.renroria.base.interfaces

interface OnAvatarFullShowListener {
    fun showAvatar(imageUrl: String)
}

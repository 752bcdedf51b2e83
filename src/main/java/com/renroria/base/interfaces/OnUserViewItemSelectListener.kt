package com.renroria.base.interfaces

import com.renroria.people.view_models.UserViewModel

/**
 * Implementers find the chosen users by reading each item's flag.
 */
interface OnUserViewItemSelectListener {
    /**
     * Receives the whole list shown, each item carrying its own selected flag.
     */
    fun onUserViewItemSelect(users: ArrayList<UserViewModel>)
}

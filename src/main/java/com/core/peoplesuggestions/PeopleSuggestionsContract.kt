/*
 * Defines the people suggestions panel. The view lists suggested users, shows conversation
 * creation progress, sets the discover button's loading state and toggles its own visibility. The
 * actions fetch suggestions, remove one, start a conversation with one and query or change the
 * panel's visibility.
 */
package com.core.peoplesuggestions

import com.core.base.database.models.User
import com.core.base.utils.BaseView

import java.util.ArrayList

class PeopleSuggestionsContract {

    interface View : BaseView {
        fun showSuggestions(users: ArrayList<User>?)
        fun startCreatingConversation()
        fun openConversation(conversationLocalId: Long)
        fun endCreatingConversation()
        fun changeDiscoverButtonStatus(loading: Boolean)
        fun showDiscoverPeople()
        fun removeSuggestion(user: User)
        fun hide()
        fun show()
        fun isVisible(): Boolean
        fun checkPermissions(): Boolean
    }

    interface ViewActions {
        fun showDiscoverPeople()
        fun initSuggestions()
        fun fetchIfEmpty()
        fun fetchPeople()
        fun startConversation(user: User)
        fun removeSuggestion(user: User)
        fun hide()
        fun show()
        fun isVisible(): Boolean
    }

}

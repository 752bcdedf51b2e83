/*
 * Declares the two interfaces that link a screen and its presenter: View is what the presenter
 * calls to show friend pages, search results, loading state and the result of adding members, and
 * ViewAction is what the screen calls to configure and drive the presenter.
 */
package com.core.friends

import com.core.base.database.models.User
import com.core.base.utils.BaseView
import com.core.base.utils.api.ApiBaseResponse

class AddFriendsGroupContract {

    interface View : BaseView {
        fun showFriends(friends: ArrayList<User>)
        fun showMoreFriends(friends: ArrayList<User>)
        fun showSearchedFriends(searchedUsers: ArrayList<User>)
        fun updateLoading(loading: Boolean)
        fun showAfterFriendsAdded(response: ApiBaseResponse)

        fun closeActivity()
    }

    interface ViewAction {
        fun setConversationGroupId(groupConversationId: Long)

        fun setExcludedUsers(excludedUsersIds: LongArray)

        fun loadFriends()

        fun loadMoreFriends()

        fun searchFriends(searchQuery: String)

        fun addFriends(selectedFriends: ArrayList<User>?)
    }
}

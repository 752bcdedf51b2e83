/*
 * A single shared presenter loads a paged friend list, searches friends and adds the chosen users
 * to a group conversation, dropping excluded users from every list it shows. The screen should
 * call setConversationGroupId and setExcludedUsers before loading, because later calls read those
 * fields. loadFriends restarts paging at page 1, and loadMoreFriends keeps requesting pages until
 * currentPage passes totalPages, which a bus event sets. One loading flag is shared by loading and
 * adding, and bus events can reload the list or close the screen.
 */
package com.core.friends

import com.core.base.bus.Event
import com.core.base.bus.NetworkEvent
import com.core.base.database.models.User
import com.core.base.providers.local.UserDataProvider
import com.core.base.providers.remote.ConversationSyncDataProvider
import com.core.base.providers.remote.UserSyncDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.api.ApiBaseResponse
import com.core.base.bus.BusProvider
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.api.NetworkUtils
import com.squareup.otto.Subscribe

class AddFriendsGroupPresenter private constructor() : BasePresenter<AddFriendsGroupContract.View>(), AddFriendsGroupContract.ViewAction {

    companion object {
        /**
         * Created once when the class loads, so its fields keep their values from one screen use
         * to the next.
         */
        private val instance = AddFriendsGroupPresenter()
        fun getInstance() = instance
    }

    init {
        BusProvider.getBus().register(this)
    }
    
    /**
     * Set while loadFriends, loadMoreFriends or addFriends has a request in flight; each of the
     * three returns without doing anything while it is true.
     */
    private var loading: Boolean = false

    /**
     * Stays -1 until setConversationGroupId is called, and addFriends sends whatever value it
     * holds.
     */
    private var groupConversationId: Long = -1
    /**
     * The next page to request, not the last page received.
     */
    private var currentPage = 1
    /**
     * Stays 1 until a LOAD_MORE_FRIENDS_PAGINATION event arrives, so loadMoreFriends does nothing
     * before then.
     */
    private var totalPages = 1
    private var excludedUsersIds = LongArray(0)

    @Subscribe
    fun onNetworkChanged(networkEvent: NetworkEvent) {
        when (networkEvent) {
            NetworkEvent.CONNECTION_STATUS_CHANGED -> {
                // Any status other than NO_CONNECTION reloads from page 1, unless a request is
                // already in flight.
                if (NetworkUtils.connectionStatus != NetworkUtils.NetworksStatus.NO_CONNECTION) {
                    loadFriends()
                }
            }
            else -> {}
        }
    }

    @Subscribe
    fun onEventReceived(event: Event) {
        when (event) {
            Event.LOAD_MORE_FRIENDS_PAGINATION -> {
                if (isViewAttached()) {
                    // Ignored while no view is attached, and reset to 1 by the next loadFriends.
                    totalPages = event.values["total_pages"] as Int
                }
            }
            Event.DELETE_CONVERSATION -> {
                if (isViewAttached()) {
                    val conversationId = event.values["server_id"] as Long
                    // Closes the screen only when the deleted conversation is the one set through
                    // setConversationGroupId.
                    if (groupConversationId == conversationId) {
                        view?.closeActivity()
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun setConversationGroupId(groupConversationId: Long) {
        this.groupConversationId = groupConversationId
    }

    override fun setExcludedUsers(excludedUsersIds: LongArray) {
        this.excludedUsersIds = excludedUsersIds
    }

    override fun loadFriends() {
        if (loading) return

        loading = true

        totalPages = 1
        // Paging restarts here, so after this request currentPage is 2 and loadMoreFriends asks
        // for page 2 next.
        currentPage = 1

        val callback = object : GenericCallback<ArrayList<User>> {
            override fun success(remoteUsers: ArrayList<User>?) {
                if (isViewAttached()) {
                    view?.showFriends(processExcludedUsers(remoteUsers ?: ArrayList()))
                }
                // Cleared even with no view attached, so later loads are not blocked.
                loading = false
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()

                if (isViewAttached()) {
                    // A failed first page shows an empty list instead of an error.
                    view?.showFriends(ArrayList())
                }
                loading = false
            }
        }
        UserDataProvider.getInstance().loadRemoteFriendList(currentPage, callback)
        // Advanced as soon as the request is sent, before the callback runs.
        currentPage++
    }

    /**
     * Keeps the input order and drops each user whose serverId matches any excluded id. For
     * example, ids 3, 5, 7 with 5 excluded give 3, 7, and an empty exclusion array keeps every
     * user.
     */
    private fun processExcludedUsers(users: ArrayList<User>): ArrayList<User> {
        val filteredUsers = ArrayList<User>()

        for (filteredUser in users) {
            var toExclude = false
            for (excludedId in excludedUsersIds) {
                if (filteredUser.serverId == excludedId) {
                    toExclude = true
                }
            }

            if (!toExclude) {
                filteredUsers.add(filteredUser)
            }
        }

        return filteredUsers
    }

    override fun loadMoreFriends() {
        // With currentPage 3 and totalPages 2, this call does nothing.
        if (currentPage <= totalPages && !loading) {
            loading = true

            val callback = object : GenericCallback<ArrayList<User>> {
                override fun success(remoteUsers: ArrayList<User>?) {
                    if (isViewAttached()) {
                        view?.showMoreFriends(processExcludedUsers(remoteUsers ?: ArrayList()))
                    }
                    loading = false
                }

                override fun failure(error: Exception?) {
                    // The page counter was already advanced; it goes back, so the failed page is
                    // asked for again by the next load.
                    currentPage--
                    loading = false
                }
            }

            UserDataProvider.getInstance().loadRemoteFriendList(currentPage, callback)
            currentPage++
        }
    }

    override fun searchFriends(searchQuery: String) {
        // Search does not check or set loading, so it can run alongside the other requests.
        val callback = object : GenericCallback<ArrayList<User>> {
            override fun success(searchedUsers: ArrayList<User>?) {
                if (isViewAttached()) {
                    view?.showSearchedFriends(processExcludedUsers(searchedUsers ?: ArrayList()))
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()

                if (isViewAttached()) {
                    // Unlike a failed first load, a failed search is reported to the view.
                    view?.showError(error?.message)
                }
            }
        }

        UserSyncDataProvider.searchFriends(searchQuery, callback)
    }

    override fun addFriends(selectedFriends: ArrayList<User>?) {
        // A null selection, or a call made while another request is running, is ignored without
        // telling the view.
        if (selectedFriends != null && !loading) {
            loading = true
            if (isViewAttached()) {
                view?.updateLoading(loading)
            }

            val callback = object : GenericCallback<ApiBaseResponse> {
                override fun success(response: ApiBaseResponse) {
                    if (isViewAttached()) {
                        view?.showAfterFriendsAdded(response)
                    }
                    // Cleared before the second updateLoading, so the view receives false.
                    loading = false
                    if (isViewAttached()) {
                        view?.updateLoading(loading)
                    }
                }

                override fun failure(error: Exception?) {
                    var errorMessage = error?.message ?: "Something went wrong!"

                    loading = false
                    if (isViewAttached()) {
                        // The failure is wrapped as an unsuccessful ApiBaseResponse, so the view
                        // handles both outcomes through showAfterFriendsAdded.
                        view?.showAfterFriendsAdded(ApiBaseResponse(false, message = errorMessage))
                        view?.updateLoading(loading)
                    }
                }
            }

            // Only the serverId of each selected user is sent.
            val userIds = ArrayList<Long>()
            for (user in selectedFriends) {
                userIds.add(user.serverId)
            }
            ConversationSyncDataProvider.getInstance().addMembersInGroup(groupConversationId, userIds, callback)
        }
    }
}

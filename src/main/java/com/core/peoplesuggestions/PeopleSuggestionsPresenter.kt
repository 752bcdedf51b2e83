/*
 * Drives the people suggestions panel from one shared instance that caches the last fetched users.
 * fetchPeople asks the remote provider for suggestions, and a loading flag makes a second call
 * return at once while one is pending; fetchIfEmpty reuses the cache when it holds users.
 * startConversation creates a conversation with the chosen user and opens it on success, with its
 * own flag blocking repeat calls. removeSuggestion drops the user from the view first and reports
 * an error if the provider fails or does not confirm the removal.
 */
package com.core.peoplesuggestions

import com.core.base.database.models.User
import com.core.base.providers.remote.ConversationSyncDataProvider
import com.core.base.providers.remote.PeopleSuggestionsSyncDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.ErrorTypes
import com.core.base.utils.api.GenericCallback

import java.util.ArrayList

class PeopleSuggestionsPresenter
    private constructor() : BasePresenter<PeopleSuggestionsContract.View>(), PeopleSuggestionsContract.ViewActions {

    // Filled only by fetchPeople's success callback and replaced wholesale each time, so a
    // successful null result leaves it empty.
    private val loadedUsers: ArrayList<User> = arrayListOf()
    private var conversationsIsCreating = false
    private var loadingSuggestions = false

    companion object {
        private val instance = PeopleSuggestionsPresenter()
        @JvmStatic fun getInstance() = instance
    }

    override fun initSuggestions() {
        // Resetting the flag lets the next fetchPeople run even if an earlier request never called
        // back.
        loadingSuggestions = false
        this.showDiscoverPeople()
    }

    override fun showDiscoverPeople() {
        if (isViewAttached()) {
            getView()?.showDiscoverPeople()
        }
    }

    override fun hide() {
        if (isViewAttached()) {
            getView()?.hide()
        }
    }

    override fun show() {
        if (isViewAttached()) {
            getView()?.show()
        }
    }

    override fun fetchIfEmpty() {
        // An empty cache, including one left by a fetch that returned no users, triggers a new
        // request.
        if (loadedUsers.isEmpty()) {
            this.fetchPeople()
        }
        else {
            // Shows the cached list without a network call.
            getView()?.showSuggestions(loadedUsers)
        }
    }

    override fun fetchPeople() {
        // Returns while a request is pending; both callbacks clear the flag again.
        if (loadingSuggestions) {
            return
        }
        if (getView() != null) {
            getView()?.changeDiscoverButtonStatus(true)
        }
        loadingSuggestions = true
        PeopleSuggestionsSyncDataProvider.instance.fetchPeople(object : GenericCallback<ArrayList<User>> {
            override fun success(users: ArrayList<User>?) {
                // Clearing first makes the cache hold only the latest response.
                loadedUsers.clear()
                users?.let { loadedUsers.addAll(it) }
                getView()?.showSuggestions(loadedUsers)
                loadingSuggestions = false
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                getView()?.showError(error?.message)
                loadingSuggestions = false
            }
        })
    }

    override fun startConversation(user: User) {
        if (conversationsIsCreating) {
            return
        }
        if (isViewAttached()) {
            getView()?.startCreatingConversation()
        }
        conversationsIsCreating = true
        // The conversation is created with only the chosen user; the remaining arguments are
        // passed as null or false.
        val usersForConversation: ArrayList<User> = arrayListOf()
        usersForConversation.add(user)
        val callback = object : GenericCallback<Long> {
            override fun success(conversationLocalId: Long?) {
                // The flag is cleared before the view check, so another conversation can be
                // started even if the view has gone.
                conversationsIsCreating = false
                if (isViewAttached() && conversationLocalId != null) {
                    getView()?.openConversation(conversationLocalId)
                }
            }

            override fun failure(error: Exception) {
                conversationsIsCreating = false
                error.printStackTrace()
                if (isViewAttached()) {
                    getView()?.showError(error.message)
                    // Only the failure path ends the progress state; on success the view opens the
                    // conversation instead.
                    getView()?.endCreatingConversation()
                }
            }

        }
        ConversationSyncDataProvider.getInstance().createConversation(usersForConversation, null, null, false, callback, null)
    }

    override fun removeSuggestion(user: User) {
        if (isViewAttached()) {
            // The view drops the user before the provider answers, and a later failure only shows
            // an error without restoring the entry.
            getView()?.removeSuggestion(user)
        }
        PeopleSuggestionsSyncDataProvider.instance.removeSuggestion(user, object : GenericCallback<Boolean> {
            override fun success(removed: Boolean?) {
                // A null result counts as not removed, the same as false.
                if (removed != true) {
                    if (isViewAttached()) {
                        getView()?.showError(ErrorTypes.ERROR_REMOVE_SUGGESTION)
                    }
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                if (isViewAttached()) {
                    getView()?.showError(ErrorTypes.ERROR_REMOVE_SUGGESTION)
                }
            }

        })
    }

    override fun isVisible(): Boolean {
        // Stays false when no view is attached.
        var isVisible = false
        if (isViewAttached()) {
            getView()?.let {
                if (it.isVisible()) {
                    isVisible = true
                }
            }
        }
        return isVisible
    }

}

/*
 * Drives the group conversation info screen. It loads a conversation from local storage on a
 * background thread, pushes its data and members to the attached view, and handles mute, leave,
 * delete, member search and edit-save through remote callbacks. The shared instance registers on
 * the event bus and reacts to member-left and conversation-deleted events for the loaded
 * conversation. Most actions read `conversation.serverId` and fall back to -1, which skips the
 * remote call, so `loadConversation` must run first. Each view call is preceded by an
 * `isViewAttached` check.
 */
package com.core.groupinfo

import android.net.Uri
import android.os.AsyncTask
import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.database.models.Conversation
import com.core.base.database.models.User
import com.core.base.providers.local.ConversationDataProvider
import com.core.base.providers.remote.ConversationSyncDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.CustomSharedPrefs
import com.core.base.utils.ErrorTypes
import com.core.base.utils.ValidationTypes
import com.core.base.utils.api.Api
import com.core.base.utils.api.ApiBaseResponse
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth
import com.squareup.otto.Subscribe
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * The constructor is private and the only instance lives in the companion, so every field below
 * keeps its value across screens until the next `loadConversation` overwrites it.
 */
class GroupInfoPresenter private constructor() : BasePresenter<GroupInfoContract.View>(), GroupInfoContract.ViewActions {

    /**
     * Null until a load finds a row for the requested server id. It is written from the background
     * thread in `loadConversation`.
     */
    var conversation: Conversation? = null
    var isSearchActivate = false
    /**
     * True only when the logged user's server id equals the conversation owner's server id.
     * Recomputed on each successful load.
     */
    var canEdit = false

    /**
     * Per-field dirty flags keyed "name" and "photo". A successful load resets both to false, and
     * `isDataChanged` reports whether any flag is true.
     */
    private val dataModified = HashMap<String, Boolean>()
    /**
     * Blocks re-entry into `saveData`. It is cleared on each path once validation fails, the
     * server id is missing, or the request's callback returns.
     */
    var savingInfo = false

    companion object {
        private val instance = GroupInfoPresenter()
        @JvmStatic fun getInstance() = instance
    }

    init {
        // Registered once for the singleton's lifetime, so membership and deletion events reach it.
        BusProvider.getBus().register(this)
    }

    /**
     * The casts to Long throw if a poster puts no Long under the expected key, so publishers must
     * fill `values` with "user_id", "conversation_id" or "server_id" as Long.
     */
    @Subscribe fun onEventReceived(event: Event) {
        when (event) {
            Event.USER_LEFT_GROUP -> {
                if (!isViewAttached) return
                val userId = Event.USER_LEFT_GROUP.values["user_id"] as Long
                val conversationId = Event.USER_LEFT_GROUP.values["conversation_id"] as Long

                // Member-left events match on the local conversation id, while deletion events
                // below match on the server id.
                if (conversation?.id == conversationId) {
                    // Uses an explicit iterator so matching members can be removed while
                    // iterating, which a for-each loop would not allow. Every member with that id
                    // is dropped.
                    conversation?.members?.let { members ->
                        val iterator = members.iterator()
                        while (iterator.hasNext()) {
                            if (iterator.next().id == userId) {
                                iterator.remove()
                            }
                        }
                    }
                    view?.removeMemberWithId(userId)
                }
            }
            Event.DELETE_CONVERSATION -> {
                if (!isViewAttached) return
                val conversationServerId = Event.DELETE_CONVERSATION.values["server_id"] as Long
                if (conversation?.serverId == conversationServerId) {
                    view?.closeActivity()
                }
            }
            else -> return
        }
    }

    override fun loadConversation(conversationServerId: Long) {
        // The body runs off the main thread. Clearing `conversation` first means a failed lookup
        // leaves null rather than the previous group.
        AsyncTask.execute {
            conversation = null
            conversation = ConversationDataProvider.getInstance().getConversationWithServerId(conversationServerId)
            if (conversation != null) {
                // The adapter is set up with the owner's server id before the data is shown.
                initAdapter()
                dataModified["name"] = false
                dataModified["photo"] = false
                // Example: logged user 42 and owner 42 give true; owner 17 gives false.
                canEdit = UserAuth.getInstance().loggedUser.userServerId == conversation?.ownerServerId
            }
            if (isViewAttached) {
                view?.showConversationData(conversation, canEdit)
                view?.setMembers(conversation?.members)
            }
            // These still run when nothing was found; the count then shows 0.
            setCurrentMembersCount()
            updateSearchMembers()
        }
    }

    override fun setMuteSetting(mute: Boolean) {
        if (isViewAttached) view?.setMuteSetting(mute)
    }

    override fun saveMuteSetting(mute: Boolean) {
        // -1 stands for "no conversation" here and suppresses the request at the end.
        val conversationServerId = conversation?.serverId ?: -1L
        val callback: GenericCallback<String> = object : GenericCallback<String> {
            override fun success(result: String?) {
                if (isViewAttached) {
                    // The mute preference is stored only after the server accepts the change, and
                    // only while a view is attached.
                    CustomSharedPrefs.Companion.instance.getCustomSharedPrefs()?.setMuteConversationSetting(conversationServerId, mute)
                    view?.setMuteSetting(mute)
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
            }
        }

        val params = HashMap<String, String>()
        params["mute_group"] = if (mute) "1" else "0"

        if (conversationServerId != -1L) Api.getInstance().muteGroup(params, conversationServerId, callback)
    }

    override fun openAddMoreFriends() {
        if (!isViewAttached) return
        val membersIds = ArrayList<Long>()

        // An absent conversation gives an empty id list and server id -1.
        for (u in conversation?.members ?: ArrayList()) {
            membersIds.add(u.serverId)
        }
        view?.showAddMoreFriends(conversation?.serverId ?: -1L, membersIds)
    }

    override fun moreFriendsAdded() {
        // Reloads the whole conversation from local storage so newly added members appear. Without
        // a conversation this loads id -1.
        loadConversation(conversation?.serverId ?: -1L)
    }

    override fun activateSearch() {
        isSearchActivate = true
        updateSearchMembers()
    }

    override fun deactivateSearch() {
        isSearchActivate = false
        // Restores the full member list that searching may have narrowed.
        setConversationMembers()
        updateSearchMembers()
    }

    override fun updateSearchMembers() {
        if (isSearchActivate) {
            if (isViewAttached) view?.showSearchActive()
        } else {
            if (isViewAttached) view?.showSearchInactive()
        }
    }

    override fun openLeaveGroupCheckDialog() {
        if (isViewAttached) view?.showLeaveGroupCheckDialog()
    }

    override fun openDeleteGroupCheckDialog() {
        if (isViewAttached) view?.showDeleteGroupCheckDialog()
    }

    override fun leaveGroup() {
        val callback: GenericCallback<ApiBaseResponse> = object : GenericCallback<ApiBaseResponse> {
            override fun success(result: ApiBaseResponse?) {
                // A null result is replaced by a failure response, so the view always receives
                // one.
                if (isViewAttached) view?.showAfterLeaveGroup(result ?: ApiBaseResponse(false, "Upss, something went wrong! Please try again later."))
            }

            override fun failure(error: Exception?) {
                if (isViewAttached) view?.showAfterLeaveGroup(ApiBaseResponse(false, "Upss, something went wrong! Please try again later."))
            }
        }

        val conversationServerId = conversation?.serverId ?: -1L

        if (conversationServerId != -1L) ConversationSyncDataProvider.getInstance().leaveGroup(conversationServerId, callback)
    }

    override fun deleteGroup() {
        val callback: GenericCallback<ApiBaseResponse> = object : GenericCallback<ApiBaseResponse> {
            override fun success(result: ApiBaseResponse?) {
                if (isViewAttached) view?.showAfterDeleteGroup(result ?: ApiBaseResponse(false, "Upss, something went wrong! Please try again later."))
            }

            override fun failure(error: Exception?) {
                if (isViewAttached) view?.showAfterDeleteGroup(ApiBaseResponse(false, "Upss, something went wrong! Please try again later."))
            }
        }

        val conversationServerId = conversation?.serverId ?: -1L

        if (conversationServerId != -1L) ConversationSyncDataProvider.getInstance().deleteGroup(conversationServerId, callback)
    }

    override fun initAdapter() {
        if (isViewAttached) {
            view?.initAdapter(conversation?.ownerServerId)
        }
    }

    /**
     * Returns true at the first dirty flag. The map is empty before any load, which yields false.
     */
    override fun isDataChanged(): Boolean {
        var saveButtonVisible = false

        for ((_, changed) in dataModified) {
            if (changed) {
                saveButtonVisible = true
                break
            }
        }
        return saveButtonVisible
    }

    override fun changeData(inputName: String, inputData: String) {
        when(inputName) {
            "name" -> dataModified["name"] = conversation?.name != inputData
            "photo" -> dataModified["photo"] = true
        }
        if (isViewAttached) view?.showSaveButton(isDataChanged())
    }

    override fun setCurrentMembersCount() {
        val totalMembers= (conversation?.members?.size ?: 0)
        if (isViewAttached) view?.setCurrentMembersCount(totalMembers)
    }

    /**
     * Case-insensitive substring match on member names. An empty query matches every member, and a
     * missing member list gives an empty result.
     */
    override fun searchMembers(searchQuery: String) {
        val members = conversation?.members
        val searchedMembers = ArrayList<User>()
        members?.let {
            for (u in it) {
                val userName = u.name.toLowerCase()
                if (userName.contains(searchQuery.toLowerCase())) {
                    searchedMembers.add(u)
                }
            }
        }
        if (isViewAttached) view?.setMembers(searchedMembers)
    }

    override fun setConversationMembers() {
        if (isViewAttached) view?.setMembers(conversation?.members)
    }

    override fun openPhotoSelection() {
        if (isViewAttached) view?.showPhotoSelection()
    }

    override fun setPhoto(photoUri: Uri) {
        if (isViewAttached) {
            // Marks the photo dirty, which also refreshes save-button visibility, before showing
            // the image.
            changeData("photo", photoUri.toString())
            view?.showPhoto(photoUri)
        }
    }

    override fun saveData(params: HashMap<String, String>, photo: File?) {
        // A second tap while a request is pending returns here without doing anything.
        if (savingInfo) return
        savingInfo = true
        if (validateInputs(params)) {
            val callback: GenericCallback<HashMap<String, String>> = object : GenericCallback<HashMap<String, String>> {
                override fun success(result: HashMap<String, String>?) {
                    // Any other status, or a null result, skips the branches and only resets the
                    // saving state below.
                    when (result?.get("status")) {
                        "success" -> {
                            val conversationServerId = conversation?.serverId ?: -1L
                            saveEditedConversationFromServer(conversationServerId)
                        }
                        "error" -> if (isViewAttached) view?.showAfterSaveInfo(false)
                        "failed_validation" -> {
                            // Only the "photo" and "name" keys produce field errors. The "status"
                            // key is visited but ignored.
                            for (key in result?.keys.orEmpty()) {
                                val value = result?.get(key)
                                if (key == "photo") if (isViewAttached) view?.invalidGroupPhoto(value ?: "")
                                if (key == "name") if (isViewAttached) view?.invalidGroupName(value ?: "")
                            }
                            if (isViewAttached) view?.showAfterSaveInfo(false)
                        }
                    }
                    savingInfo = false
                    // `savingInfo` is false here, so this hides the save button.
                    if (isViewAttached) view?.showSaveButton(savingInfo)
                }

                override fun failure(error: Exception?) {
                    savingInfo = false
                    if (isViewAttached) {
                        view?.showError(error?.message)
                        view?.showSaveButton(savingInfo)
                    }
                }
            }

            val conversationServerId = conversation?.serverId ?: -1L
            if (conversationServerId != -1L) {
                // Mutates the caller's map by adding the group marker before sending it.
                params["is_group"] = "1"
                ConversationSyncDataProvider.getInstance().editGroupInfo(params, conversationServerId, photo, callback)
            } else {
                savingInfo = false
            }
        } else {
            savingInfo = false
            if (isViewAttached) view?.showSaveButton(savingInfo)
        }
    }

    /**
     * After the server accepts an edit, fetches the fresh conversation, stores it locally, and
     * announces it on the bus. Success is shown to the view only when a non-null conversation
     * comes back.
     */
    private fun saveEditedConversationFromServer(conversationServerId: Long) {
        if (conversationServerId == -1L) return
        val callback: GenericCallback<Conversation> = object : GenericCallback<Conversation> {
            override fun success(conversation: Conversation?) {
                if (conversation != null) {
                    ConversationDataProvider.getInstance().insertOrUpdateConversation(conversation)

                    // Events are shared objects with a mutable `values` map, so it is cleared
                    // before each post to keep stale keys from reaching subscribers.
                    Event.CONVERSATION_UPDATED.values.clear()
                    Event.CONVERSATION_UPDATED.values["server_id"] = conversationServerId
                    BusProvider.getBus().post(Event.CONVERSATION_UPDATED)

                    Event.CONVERSATION_DATA_UPDATED.values.clear()
                    Event.CONVERSATION_DATA_UPDATED.values["server_id"] = conversationServerId
                    BusProvider.getBus().post(Event.CONVERSATION_DATA_UPDATED)
                    if (isViewAttached) view?.showAfterSaveInfo(true)
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                if (isViewAttached) view?.showError(ErrorTypes.ERROR_SOMETHING_WENT_WRONG)
            }

        }

        ConversationSyncDataProvider.getInstance().fetchConversation(conversationServerId, callback)
    }

    override fun validateInputs(params: HashMap<String, String>): Boolean {
        var valid = true
        var invalidGroupName = ValidationTypes.VALIDATION_CLEAR

        // A missing or empty name fails validation. The view always receives a result, and
        // `VALIDATION_CLEAR` resets an earlier name error.
        if (params["name"].isNullOrEmpty()) {
            invalidGroupName = ValidationTypes.VALIDATION_NULL_OR_EMPTY
            valid = false
        }
        if (isViewAttached) view?.invalidGroupName(invalidGroupName)

        return valid
    }
}

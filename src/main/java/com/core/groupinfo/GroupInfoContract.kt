/*
 * Declares the contract for a group-info screen as two interfaces: View, whose methods take
 * conversation data, member lists, validation results and API responses to display, and
 * ViewActions, whose methods are requests to load, change, validate and save group data and to
 * manage members, muting and search. No behaviour is defined here, so call order depends on the
 * implementations.
 */
package com.core.groupinfo

import android.net.Uri

import com.core.base.database.models.Conversation
import com.core.base.database.models.User
import com.core.base.utils.api.ApiBaseResponse
import com.core.base.utils.auth.BaseAuthView

import java.io.File
import java.util.ArrayList
import java.util.HashMap

class GroupInfoContract {
    /**
     * Extends BaseAuthView, so any implementation must also satisfy that interface's members.
     */
    interface View: BaseAuthView{
        fun showPhotoSelection()
        fun showConversationData(conversation: Conversation?, isAdmin: Boolean)
        fun showSaveButton(show: Boolean)
        /**
         * Overloaded: a failure can be reported either as an Int validation type or as a ready
         * message string; invalidGroupPhoto has the same pair.
         */
        fun invalidGroupName(validationType: Int)
        fun invalidGroupName(message: String)
        fun invalidGroupPhoto(validationType: Int)
        fun invalidGroupPhoto(message: String)
        fun showAfterSaveInfo(success: Boolean)
        fun showPhoto(photoUri: Uri)
        fun closeActivity()
        fun showAddMoreFriends(conversationId: Long, existedFriendsIds: ArrayList<Long>)
        fun showMoreFriends(friends: ArrayList<User>)
        fun addMembers(members: ArrayList<User>?)
        fun removeMemberWithId(userId: Long)
        fun setMembers(members: ArrayList<User>?)
        fun initAdapter(adminId: Long?)
        fun setCurrentMembersCount(count: Int)
        fun showAfterDeleteGroup(response: ApiBaseResponse)
        fun showAfterLeaveGroup(response: ApiBaseResponse)
        fun showDeleteGroupCheckDialog()
        fun showLeaveGroupCheckDialog()
        fun setMuteSetting(value: Boolean)
        fun showSearchActive()
        fun showSearchInactive()
    }

    interface ViewActions{
        fun changeData(key: String, value: String)
        /**
         * Returns a Boolean verdict on the same key-value map that saveData later receives.
         */
        fun validateInputs(params: HashMap<String, String>): Boolean
        fun isDataChanged(): Boolean
        /**
         * The photo is nullable, so callers may save the text params without a file.
         */
        fun saveData(params: HashMap<String, String>, photo: File?)
        fun setPhoto(photoUri: Uri)
        fun openPhotoSelection()
        fun openAddMoreFriends()
        fun loadConversation(conversationServerId: Long)
        fun setConversationMembers()
        fun initAdapter()
        fun setCurrentMembersCount()
        fun moreFriendsAdded()
        fun deleteGroup()
        fun leaveGroup()
        fun openDeleteGroupCheckDialog()
        fun openLeaveGroupCheckDialog()
        fun setMuteSetting(value: Boolean)
        fun saveMuteSetting(value: Boolean)
        fun activateSearch()
        fun deactivateSearch()
        fun searchMembers(searchQuery: String)
        fun updateSearchMembers()
    }
}

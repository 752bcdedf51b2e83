package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.groupinfo.GroupInfoPresenter

/**
 * Drops the member with the fixed user id from the list, then asks for the new members count.
 */
class RemoveMemberWithIdHandler(val fragment:GroupInfoFragment,private val userId:Long, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        fragment.membersAdapter?.removeMemberWithUserId(userId)
        // Asked for even when no adapter was there to remove the member from.
        GroupInfoPresenter.getInstance().setCurrentMembersCount()
    }

}

package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.renroria.R

/**
 * Writes the fixed members count into the members header.
 */
class SetCurrentMembersCountHandler(val fragment:GroupInfoFragment,private val count:Int, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // The count fills the placeholder of group_members_count; with no context the header text
        // is set to null.
        fragment.membersCount?.text = fragment.context?.getString(R.string.group_members_count, count)
    }

}

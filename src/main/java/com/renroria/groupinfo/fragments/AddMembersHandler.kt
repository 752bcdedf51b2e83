package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.database.models.User
import java.util.ArrayList

/**
 * Appends the given members to the list shown; a null list adds nothing.
 */
class AddMembersHandler(val fragment:GroupInfoFragment,private val members:ArrayList<User>?, looper: Looper) : Handler(looper) {

    /**
     * Nothing is added while no adapter has been set up, so an init message must run first.
     */
    override fun handleMessage(msg: Message?) {
        members?.let { fragment.membersAdapter?.addMembers(it) }
    }

}

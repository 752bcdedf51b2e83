package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.database.models.User
import java.util.ArrayList

/**
 * Replaces the members shown; a null list (no conversation loaded) shows none.
 */
class SetMembersHandler(val fragment:GroupInfoFragment,private val members:ArrayList<User>?, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // An empty list is passed for null, so the adapter never receives null.
        fragment.membersAdapter?.setMembers(members ?: ArrayList())
    }

}

package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Shows the fixed error message, as the server sent it, on the group name input wrapper.
 */
class InvalidGroupNameMessageHandler(val fragment:GroupInfoFragment,private val message:String, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // A missing wrapper drops the message; a new error replaces any earlier one.
        fragment.groupNameWrapper?.error = message
    }

}

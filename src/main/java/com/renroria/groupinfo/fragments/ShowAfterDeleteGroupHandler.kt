package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import com.core.base.utils.api.ApiBaseResponse

/**
 * Shows the server's answer to deleting the group; on success the screen closes, since the group
 * no longer exists.
 */
class ShowAfterDeleteGroupHandler(val fragment:GroupInfoFragment,private val response:ApiBaseResponse, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // Success closes the whole activity, not only this fragment; failure keeps the screen
        // open.
        if (response.success) {
            Toast.makeText(fragment.context, response.message, Toast.LENGTH_SHORT).show()
            // With no activity attached, only the toast shows.
            fragment.activity?.finish()
        } else {
            fragment.showError(response.message)
        }
    }

}

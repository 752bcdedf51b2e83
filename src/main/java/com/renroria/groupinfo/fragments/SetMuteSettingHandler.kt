package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Sets the mute switch to the fixed value; setting it does not send it to the server again.
 */
class SetMuteSettingHandler(val fragment:GroupInfoFragment,private val mute:Boolean, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // With no switch view the value is dropped, not kept for later.
        fragment.muteNotification?.isChecked = mute
    }

}

/*
 * Passes the fixed show flag to the fragment's toolbar listener on the looper's thread, ignoring
 * message contents.
 */
package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message

class SaveButtonHandler(val fragment:GroupInfoFragment,private val show:Boolean, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        fragment.toolbarChangeListener?.updateSaveButton(show)
    }

}

/*
 * Shows a message text, set when the handler is built, as a short toast.
 */
package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast

/**
 * Shows the fixed message text in a toast.
 */
class ShowMessageHandler(val fragment:GroupInfoFragment,private val message:String?, looper: Looper) : Handler(looper) {

    /**
     * The message's own fields are not read; this runs on the thread of the looper given at
     * construction.
     */
    override fun handleMessage(msg: Message?) {
        Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT).show()
    }

}

package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast

/**
 * Tells the user, with a toast, why the selected group photo was not accepted.
 */
class InvalidGroupPhotoHandler(val fragment:GroupInfoFragment,private val message:String, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        // The message is shown as given, in a short toast, without local rewording.
        Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT).show()
    }

}

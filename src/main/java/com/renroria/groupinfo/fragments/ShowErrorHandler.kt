/*
 * Shows an error text, set when the handler is built, as a short toast.
 */
package com.renroria.groupinfo.fragments

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast

/**
 * Shows the fixed error text in a toast.
 */
class ShowErrorHandler(val fragment:GroupInfoFragment,private val error:String?, looper: Looper) : Handler(looper) {

    /**
     * The message's own fields are not read; this runs on the thread of the looper given at
     * construction.
     */
    override fun handleMessage(msg: Message?) {
        Toast.makeText(fragment.context, error, Toast.LENGTH_SHORT).show()
    }

}

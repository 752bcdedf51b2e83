package com.renroria.groupinfo.fragments

import android.content.DialogInterface

/**
 * Negative button of the delete dialog: closes it and keeps the group.
 */
object DeleteGroupCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Only closes the dialog; nothing is sent, and a null dialog is ignored.
        dialog?.dismiss()
    }

}

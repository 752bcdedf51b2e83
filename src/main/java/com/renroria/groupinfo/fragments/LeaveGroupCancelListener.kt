package com.renroria.groupinfo.fragments

import android.content.DialogInterface

/**
 * Negative button of the leave dialog: closes it and leaves the group as it is.
 */
object LeaveGroupCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Only closes the dialog; nothing is sent, and a null dialog is ignored.
        dialog?.dismiss()
    }

}

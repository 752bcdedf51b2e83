package com.renroria.groupinfo.fragments

import android.content.DialogInterface
import com.core.groupinfo.GroupInfoPresenter

/**
 * Positive button of the leave dialog: asks the server to take the user out of the group.
 */
object LeaveGroupConfirmListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The button index is not checked, so any click here leaves the group.
        GroupInfoPresenter.getInstance().leaveGroup()
    }

}

package com.renroria.groupinfo.fragments

import android.content.DialogInterface
import com.core.groupinfo.GroupInfoPresenter

/**
 * Positive button of the delete dialog: asks the server to delete the group.
 */
object DeleteGroupConfirmListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The button index is not checked, so any click here deletes the group.
        GroupInfoPresenter.getInstance().deleteGroup()
    }

}

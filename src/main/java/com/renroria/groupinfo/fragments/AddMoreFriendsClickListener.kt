package com.renroria.groupinfo.fragments

import android.view.View
import com.core.groupinfo.GroupInfoPresenter

/**
 * Opens the friend picker for adding members to the group.
 */
object AddMoreFriendsClickListener : View.OnClickListener {

    /**
     * The clicked view is not used, so every click does the same thing.
     */
    override fun onClick(v: View?) {
        GroupInfoPresenter.getInstance().openAddMoreFriends()
    }

}

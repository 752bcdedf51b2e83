/*
 * Switches the group info views between editable and read-only states on the looper's thread, from
 * a canEdit flag fixed at construction; message contents are ignored. Editable state tints the
 * name icon primary, shows edit and add-friends views, and wires photo selection and delete;
 * read-only state grays the icon and wires leave instead.
 */
package com.renroria.groupinfo.fragments

import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import com.core.groupinfo.GroupInfoPresenter
import com.renroria.R

class UpdateViewsHandler(val fragment:GroupInfoFragment,private val canEdit:Boolean,looper:Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        if (canEdit) {
            fragment.groupNameIcon?.setColorFilter(ResourcesCompat.getColor(fragment.resources, R.color.colorPrimary,null),PorterDuff.Mode.SRC_IN)
            fragment.groupIcon?.setOnClickListener {
                GroupInfoPresenter.getInstance().openPhotoSelection()
            }

            fragment.groupIconEdit?.visibility = View.VISIBLE
            fragment.addMoreFriendsWrapper?.visibility = View.VISIBLE
            fragment.leaveGroup?.visibility = View.GONE

            fragment.deleteGroup?.visibility = View.VISIBLE
            fragment.deleteGroup?.setOnClickListener {
                GroupInfoPresenter.getInstance().openDeleteGroupCheckDialog()
            }
        }
        else {
            fragment.groupNameIcon?.setColorFilter(ResourcesCompat.getColor(fragment.resources, R.color.gray,null),PorterDuff.Mode.SRC_IN)
            // Replaces any earlier photo-selection listener with a no-op, so a handler that ran
            // before with canEdit true does not leave the icon clickable.
            fragment.groupIcon?.setOnClickListener {}

            fragment.groupIconEdit?.visibility = View.GONE
            fragment.addMoreFriendsWrapper?.visibility = View.GONE
            fragment.leaveGroup?.visibility = View.VISIBLE
            fragment.leaveGroup?.setOnClickListener {
                GroupInfoPresenter.getInstance().openLeaveGroupCheckDialog()
            }

            fragment.deleteGroup?.visibility = View.GONE
        }

        // Applied in both branches; name editing is disabled unless canEdit.
        fragment.groupName?.isEnabled = canEdit

    }

}

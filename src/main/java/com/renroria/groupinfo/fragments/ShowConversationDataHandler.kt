package com.renroria.groupinfo.fragments

import android.graphics.ColorFilter
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.core.base.database.models.Conversation
import com.core.base.utils.CustomSharedPrefs
import com.core.groupinfo.GroupInfoPresenter
import com.squareup.picasso.Picasso
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.utils.views.UtilsViews

/**
 * Fills name, photo and mute switch from the loaded conversation, then applies the edit rights.
 * With no conversation only the edit rights are applied.
 */
class ShowConversationDataHandler(val fragment:GroupInfoFragment,private val conversation:Conversation?,private val canEdit:Boolean, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message?) {
        if (conversation != null) {
            // The name watcher sees the stored name, so the save button stays hidden.
            fragment.groupName?.setText(conversation.name)

            val photoUrl = conversation.remotePhotoUrl
            // The text "null" also counts as no photo; in that case the icon is left as it is.
            if (photoUrl != null && photoUrl.isNotEmpty() && photoUrl != "null") {
                // Same framing as a newly picked photo: padded, untinted and circle-cropped.
                val imagePadding = UtilsViews.dpToPx(fragment.context, 4f)
                fragment.groupIcon?.setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
                fragment.groupIcon?.colorFilter = ColorFilter()
                Picasso.with(fragment.context).load(photoUrl)
                        .transform(CircleTransform())
                        .into(fragment.groupIcon)
            }

            // The switch shows the mute value stored for this group on the device.
            val mute = CustomSharedPrefs.instance.getCustomSharedPrefs()?.getMuteConversationSetting(conversation.serverId) ?: false
            // Goes through the presenter like any other mute update; a missing prefs store counts
            // as not muted.
            GroupInfoPresenter.getInstance().setMuteSetting(mute)
        }

        // Applied even without a conversation, so the edit controls always follow canEdit.
        fragment.updateViewsDependingOnEditPermission(canEdit)
    }

}

/*
 * Defines both sides of the message details screen: the view shows an audio message and its
 * delivered and read user lists, and the actions set and load it.
 */
package com.core.messagedetails

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.UserMessageStatus
import com.core.base.utils.BaseView

import java.util.ArrayList

class MessageDetailsContract {

    interface View : BaseView {
        fun initAdapters()
        fun showAudioMessage(audioMessage: AudioMessage)
        fun showDeliveredListUsers(users: ArrayList<UserMessageStatus>)
        fun showReadListUsers(users: ArrayList<UserMessageStatus>)
    }

    interface ViewActions {
        fun setAudioMessageId(id: Long)
        fun loadData()
    }

}

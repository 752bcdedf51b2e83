/*
 * Loads one audio message by its local id and sorts the other users' statuses on it into delivered
 * and read lists for the details screen. A single shared instance holds the id, which
 * setAudioMessageId must set before loadData does anything. loadData sets up the view's adapters
 * and then, on a background task, fetches the message, shows it and starts loadUsers. loadUsers
 * builds both lists on a second background task and hands them to the view.
 */
package com.core.messagedetails

import android.os.AsyncTask

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.AudioMessageStatus
import com.core.base.database.models.UserMessageStatus
import com.core.base.providers.local.AudioMessageDataProvider
import com.core.base.providers.local.UserDataProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.Utils
import com.core.base.utils.auth.UserAuth

import java.util.ArrayList

class MessageDetailsPresenter
    private constructor() : BasePresenter<MessageDetailsContract.View>(), MessageDetailsContract.ViewActions {

    // -1 means no id has been set yet, and loadData returns at once while it holds.
    private var messageId = -1L
    // Assigned on loadData's background task before loadUsers is started, so loadUsers reads the
    // message just fetched; if the lookup yields null, nothing is shown and no lists are built.
    private var audioMessage: AudioMessage? = null

    companion object {
        /**
         * Created once and shared by every getInstance caller, so the id and message carry over
         * between uses of the screen.
         */
        private val instance = MessageDetailsPresenter()
        fun getInstance() = instance
    }

    override fun setAudioMessageId(id: Long) {
        messageId = id
    }

    override fun loadData() {
        if (messageId == -1L) {
            return
        }

        if (isViewAttached()) {
            // Adapters are prepared on the calling thread before any background result can reach
            // the view.
            getView()?.initAdapters()
        }

        AsyncTask.execute {
            // Audio Message
            audioMessage = AudioMessageDataProvider.getInstance().getAudioMessageByLocalId(messageId)
            audioMessage?.let { if (isViewAttached()) getView()?.showAudioMessage(it) }
            // Read & Playback
            loadUsers()
        }
    }

    private fun loadUsers() {
        AsyncTask.execute {
            audioMessage?.let { audioMessage ->
                val readList: ArrayList<UserMessageStatus> = arrayListOf()
                val deliveredList: ArrayList<UserMessageStatus> = arrayListOf()

                audioMessage.statuses.forEach {
                    // Skips the logged-in user's own status, and any status whose user cannot be
                    // loaded locally is dropped too.
                    if (it.userServerId != UserAuth.getInstance().loggedUser.userServerId) {
                        UserDataProvider.getInstance().loadUserWithServerId(it.userServerId)?.let { user ->
                            val userAudioMessageStatus = UserMessageStatus(
                                Utils.getPrettyDateFromTimestamp(it.createdAt),
                                user)
                            // RECEIVED and VIEWED both count as delivered and READ counts as read;
                            // other statuses are ignored. For example, RECEIVED, READ and VIEWED
                            // from three other users give two delivered entries and one read
                            // entry.
                            when(it.status) {
                                AudioMessageStatus.Status.RECEIVED,
                                AudioMessageStatus.Status.VIEWED -> deliveredList.add(userAudioMessageStatus)
                                AudioMessageStatus.Status.READ -> readList.add(userAudioMessageStatus)
                                else -> {}
                            }
                        }
                    }
                }
                // Both lists are sent even when empty, the read list first.
                if (isViewAttached()) {
                    getView()?.showReadListUsers(readList)
                    getView()?.showDeliveredListUsers(deliveredList)
                }
            }
        }
    }

}

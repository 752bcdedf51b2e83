/*
 * Pushes the status of an audio message to the server and, when the response parses as successful,
 * marks the stored status row as synced. saveMessageStatus sends the message's server id and the
 * status code through Api. The callback then re-reads the row by statusLocalId and writes it back
 * through AudioMessageStatusDataProvider with isNeedSync set to false.
 */
package com.core.base.providers.remote

import com.core.base.database.models.AudioMessage
import com.core.base.database.models.AudioMessageStatus
import com.core.base.parsers.AudioMessagesParser
import com.core.base.providers.local.AudioMessageStatusDataProvider
import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback

import java.util.HashMap

class AudioMessageStatusSyncDataProvider private constructor() {

    companion object {

        @JvmField
        val instance = AudioMessageStatusSyncDataProvider()
        @JvmStatic fun getInstance() = instance
    }

    fun saveMessageStatus(audioMessage: AudioMessage, status: AudioMessageStatus.Status, statusLocalId: Long) {
        // -1 is the unset local id, so there is no stored row to mark afterwards and no request is
        // sent.
        if (statusLocalId == -1L){
            println("status is null and cannot be saved")
            return
        }

        val args: HashMap<String, String> = HashMap()
        args["message_id"] = audioMessage.serverId.toString()
        args["status_type"] = status.code.toString()

        Api.getInstance().changeMessagesStatus(args, object : GenericCallback<String> {
            override fun success(result: String?) {
                AudioMessagesParser.getInstance().parse(result)
                if (AudioMessagesParser.getInstance().isSuccess) {
                    // Reads a fresh copy by local id instead of reusing a caller's object; because
                    // that copy has a local id, the upsert updates its row by _id.
                    val statusToSave: AudioMessageStatus? = AudioMessageStatusDataProvider.instance.getStatusByLocalId(statusLocalId)
                    if (statusToSave != null) {
                        statusToSave.isNeedSync = false
                        AudioMessageStatusDataProvider.instance.insertOrUpdateAudioMessageStatus(statusToSave)
                    }
                }
            }

            // On failure the stored row is not touched, so its isNeedSync flag keeps its previous
            // value.
            override fun failure(error: Exception?) {
                error?.printStackTrace()
                println("ERROR")
            }
        })
    }
}

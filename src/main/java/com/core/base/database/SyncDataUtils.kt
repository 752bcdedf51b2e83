/*
 * Uploads stored audio messages that still need syncing, along with their statuses, whenever a
 * connection-change event arrives on the bus. registerToBus must be called before any events
 * arrive. A file listener must also be set, or processData returns early. Each event starts a new
 * thread that reads the current connection type and, on mobile or Wi-Fi, walks every stored audio
 * message.
 */
package com.core.base.database

import android.util.Log

import com.core.base.bus.BusProvider
import com.core.base.bus.NetworkEvent
import com.core.base.database.models.AudioMessage
import com.core.base.interfaces.FetchAudioMessageFileListener
import com.core.base.providers.local.AudioMessageDataProvider
import com.core.base.providers.remote.AudioMessageSyncDataProvider
import com.core.base.utils.AudioMessageUtils
import com.core.base.utils.api.NetworkUtils
import com.squareup.otto.Subscribe

object SyncDataUtils {

    /**
     * Supplies the local audio file for a message that needs syncing. A null result logs a line
     * and skips that upload, but the message's status sync still runs.
     */
    private var fetchAudioMessageFileListener: FetchAudioMessageFileListener? = null

    fun registerToBus() {
        BusProvider.getBus().register(this)
    }

    fun setOnFetchAudioMessageFileListener(fetchAudioMessageFileListener: FetchAudioMessageFileListener) {
        this.fetchAudioMessageFileListener = fetchAudioMessageFileListener
    }

    @Subscribe
    fun onNetworkChange(networkEvent: NetworkEvent) {
        when (networkEvent) {
            // The work moves to a new thread, off whichever thread posted the event, since the bus
            // accepts posts from any thread.
            NetworkEvent.CONNECTION_STATUS_CHANGED -> Thread { processData() }.start()
        }
    }

    private fun processData() {
        if (fetchAudioMessageFileListener == null) {
            println("Fetch audio message file listener is not set! Please set it in app on create method")
            return
        }
        val connectionStatus = NetworkUtils.connectionStatus
        // Only mobile and Wi-Fi trigger a sync; no connection is just logged, and any other status
        // does nothing.
        when (connectionStatus) {

            NetworkUtils.NetworksStatus.NO_CONNECTION -> Log.i("connection", "no connection")
            NetworkUtils.NetworksStatus.MOBILE_CONNECTION -> {
                Log.i("connection", "mobile connection")

                syncAudioMessages()
            }
            NetworkUtils.NetworksStatus.WIFI_CONNECTION -> {
                Log.i("connection", "wifi connection")
                syncAudioMessages()
            }
            else -> {
            }
        }
    }


    private fun syncAudioMessages() {
        val audioMessageDataProvider = AudioMessageDataProvider.getInstance()
        audioMessageDataProvider.allAudioMessages.forEach { message ->
            if (message.needSync()) fetchAudioMessageFileListener?.fetchAudioMessageFile(message)
                ?.let { file ->
                    // start() is overridden, so the upload runs on the calling thread
                    object : Thread() {
                        override fun start() {

                            AudioMessageSyncDataProvider.getInstance()
                                .saveChatMessageToServer(
                                    message,
                                    file,
                                    message.recordLocalFileName
                                )
                        }
                    }.start()
                }
                ?: println("Message doesn't have it's audio file")
            // This runs for every message, whether or not its audio needed syncing or had a file.
            syncAudioMessagesStatuses(message)
        }
    }

    private fun syncAudioMessagesStatuses(audioMessage: AudioMessage) {
        audioMessage.statuses.forEach { status ->
            if (status.needSync()) {
                // Each status flagged by needSync is saved again through AudioMessageUtils for
                // that member's server id.
                AudioMessageUtils.saveStatusMessageForMember(
                    audioMessage,
                    status.userServerId,
                    status.status,
                    true
                )
            }
        }
    }

}

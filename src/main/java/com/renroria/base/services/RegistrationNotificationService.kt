package com.renroria.base.services

import com.core.base.utils.MinimalParser
import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renroria.base.utils.notifications.NotificationsUtils

import java.util.HashMap

/**
 * Receives the push messages and the device token. Each message goes to NotificationsUtils, which
 * processes its data and posts the notification for its type.
 */
class RegistrationNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        NotificationsUtils.processNotification(remoteMessage)
    }

    /**
     * Firebase calls this when a token is first issued and whenever it is replaced, so each new
     * token is registered. A null token is dropped.
     */
    override fun onNewToken(token: String?) {
        if (token != null) {
            sendRegistrationToServer(token)
        }
    }

    companion object {

        /**
         * Registers the device token with the server (auth/register-device); once the server
         * accepts it, UserAuth stores it as the device token.
         */
        @JvmStatic
        fun sendRegistrationToServer(token: String) {
            val params = HashMap<String, String>()
            params[UserAuth.TAG_DEVICE_TOKEN] = token

            Api.getInstance().deviceRegister(params, object : GenericCallback<String> {
                override fun success(result: String?) {
                    // isSuccess reports on the parse made just before it.
                    MinimalParser.getInstance().parse(result)
                    if (MinimalParser.getInstance().isSuccess) {
                        UserAuth.getInstance().onDeviceTokenRegister(token)
                    }
                }

                // A failed request is only logged and not retried, so the token stays unregistered
                // until sendRegistrationToServer runs again.
                override fun failure(error: Exception?) {
                    error?.printStackTrace()
                }
            })
        }
    }
}

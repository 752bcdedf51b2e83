/*
 * Uploads the phone numbers of the given contacts and passes the users in the server's reply to
 * the caller's callback. The request is built from the numbers and sent through Api. The reply is
 * read through the shared UsersParser.
 */
package com.core.base.providers.remote

import com.core.base.database.models.Contact
import com.core.base.database.models.User
import com.core.base.parsers.UsersParser
import com.core.base.utils.api.Api
import com.core.base.utils.api.ApiUtils
import com.core.base.utils.api.GenericCallback

import java.util.ArrayList
import java.util.HashMap

object ContactSyncDataProvider {

    fun sendContactList(localContacts: ArrayList<Contact>, callback: GenericCallback<ArrayList<User>>) {
        val apiCallback = object : GenericCallback<String> {
            override fun success(result: String?) {
                UsersParser.getInstance().parse(result)
                // The shared UsersParser must parse the response before isSuccess and usersList
                // are read. A reply the parser rejects reaches callback.failure, just as a network
                // error does.
                if (UsersParser.getInstance().isSuccess) {
                    callback.success(UsersParser.getInstance().usersList)
                } else {
                    callback.failure(Exception("Error on sending the contacts list."))
                }
            }

            // The error may be null, and it is forwarded unchanged.
            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        }

        // Numbers keep the order of localContacts, duplicates included, and are sent as the
        // "contacts" array parameter.
        val contactsNumbers = ArrayList<String>()
        for(contact in localContacts) {
            contactsNumbers.add(contact.phoneNumber)
        }

        val args: HashMap<String, String> = ApiUtils.generateArrayParams("contacts", contactsNumbers)

        Api.getInstance().sendContactList(args, apiCallback)
    }

}

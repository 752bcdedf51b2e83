/*
 * Fetches suggested people from the server and removes a single suggestion, reporting to the
 * caller through GenericCallback. Both methods send their request through Api. Each reply is
 * parsed by the shared PeopleSuggestionsParser.instance, whose state is read right after parse
 * within the same callback.
 */
package com.core.base.providers.remote

import com.core.base.database.models.User
import com.core.base.parsers.PeopleSuggestionsParser
import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback

import java.util.ArrayList
import java.util.HashMap

class PeopleSuggestionsSyncDataProvider private constructor() {

    companion object {

        val instance = PeopleSuggestionsSyncDataProvider()
    }

    fun fetchPeople(callback: GenericCallback<ArrayList<User>>) {
        val apiCallback = object : GenericCallback<String> {
            // parse must run before isSuccess and getSuggestedPeople are read, since they reflect
            // the most recent parse of the shared parser.
            override fun success(result: String?) {
                PeopleSuggestionsParser.instance.parse(result)
                if (PeopleSuggestionsParser.instance.isSuccess) {
                    callback.success(PeopleSuggestionsParser.instance.getSuggestedPeople())
                } else {
                    callback.failure(Exception("Upss, something went wrong! Please try again later."))
                }
            }
            // Network errors are printed and passed on to the caller's callback.
            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        }

        // The fetch request carries no parameters.
        val args: HashMap<String, String> = HashMap()
        Api.getInstance().fetchPeopleSuggestions(args, apiCallback)
    }

    fun removeSuggestion(user: User, callback: GenericCallback<Boolean>) {
        val apiCallback = object : GenericCallback<String> {
            override fun success(result: String?) {
                PeopleSuggestionsParser.instance.parse(result)
                // A reply the parser rejects is delivered as success(false), not as failure. Only
                // network errors reach callback.failure, and unlike in fetchPeople they are not
                // printed.
                callback.success(PeopleSuggestionsParser.instance.isSuccess)
            }
            override fun failure(error: Exception?) {
                callback.failure(error)
            }
        }

        val args: HashMap<String, String> = HashMap()
        // The suggestion is identified by the user's server id, sent as friend_id.
        args["friend_id"] = user.serverId.toString()
        Api.getInstance().removeSuggestion(args, apiCallback)
    }

}

/*
 * Wraps remote user and friend requests. Most methods build a string map of request params and
 * pass it with an anonymous GenericCallback<String> to Api. That callback runs a shared singleton
 * parser (UsersParser or MinimalParser) over the raw reply, reads its success flag and fields, and
 * forwards a typed result to the caller's callback. Each callback reads the parser right after
 * parse(), because the instance from getInstance() holds only the last parsed reply. Offline
 * handling differs: searchFriends returns silently, the friend request methods report failure, and
 * the rest send without checking.
 */
package com.core.base.providers.remote

import com.core.base.database.models.User
import com.core.base.parsers.UsersParser
import com.core.base.providers.local.UserDataProvider
import com.core.base.utils.MinimalParser
import com.core.base.utils.api.Api
import com.core.base.utils.api.ApiBaseResponse
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.api.NetworkUtils
import com.core.base.utils.auth.UserAuth
import com.core.base.utils.location.AccurateLocation

object UserSyncDataProvider {

    /**
     * Param key under which searchFriends sends the query text.
     */
    private const val SEARCH_QUERY_TAG = "keyword"

    /**
     * A null user is ignored. The sync flag is cleared before the write, so the stored copy is
     * saved as already synced.
     */
    fun syncUser(user: User?) {
        user ?: return

        user.setNeedSync(false)
        UserDataProvider.getInstance().insertOrUpdateUser(user)
    }

    /**
     * When offline or given an empty query, this returns without calling either callback, so the
     * caller gets no reply at all.
     */
    fun searchFriends(searchQuery: String, callback: GenericCallback<ArrayList<User>>) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION)
            return

        if (searchQuery.isEmpty())
            return

        val params = HashMap<String, String>()
        params[SEARCH_QUERY_TAG] = searchQuery
        Api.getInstance().searchFriends(params, object: GenericCallback<String> {
            override fun success(result: String?) {
                // Parsing must come before reading isSuccess and usersList, since both reflect
                // whatever the singleton parsed last.
                UsersParser.getInstance().parse(result)
                if (UsersParser.getInstance().isSuccess) {
                    callback.success(UsersParser.getInstance().usersList)
                } else
                    callback.failure(Exception("Something went wrong!"))
            }

            override fun failure(error: Exception?) { callback.failure(error) }
        })
    }

    /**
     * A rejected request still arrives through success, not failure: the map has status
     * "failed_validation" plus the parser's validation entries. On success it has status
     * "success", the message and, when present, "user". Callers must branch on "status".
     */
    fun friendRequest(params: HashMap<String, String>,
                      callback: GenericCallback<HashMap<String, String>>) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }

        Api.getInstance().sendFriendRequest(params, object: GenericCallback<String> {
            override fun success(result: String?) {
                UsersParser.getInstance().parse(result)
                val resultMap = HashMap<String, String>()
                if (UsersParser.getInstance().isSuccess) {
                    resultMap["message"] = UsersParser.getInstance().jsonStringMessage
                    resultMap["status"] = "success"
                    UsersParser.getInstance()
                            .data["user"]?.let { resultMap["user"] = it }
                    callback.success(resultMap)
                } else {
                    val validations = UsersParser.getInstance().validations
                    resultMap["status"] = "failed_validation"
                    resultMap.putAll(validations)
                    callback.success(resultMap)
                }
            }

            override fun failure(error: Exception?) {
                // The stack trace is printed before the error is passed on unchanged, and the
                // error may be null.
                error?.printStackTrace()
                callback.failure(error)
            }
        })
    }

    /**
     * outsider is sent as the text "true" or "false", defaulting to "false" when omitted.
     */
    fun rejectFriendRequest(userServerId: Long, callback: GenericCallback<Long>,
                            outsider: Boolean = false) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }

        Api.getInstance().rejectFriendRequest(HashMap<String, String>().apply {
            this["friend_id"] = userServerId.toString()
            this["outsider"] = outsider.toString()
        }, object: GenericCallback<String> {
            override fun success(result: String?) {
                UsersParser.getInstance().parse(result)
                if (UsersParser.getInstance().isSuccess) {
                    // The caller gets back the same id it passed in, so it can tell which request
                    // finished when several run at once.
                    callback.success(userServerId)
                } else callback.failure(Exception("Something went wrong!"))
            }

            override fun failure(error: Exception?) { callback.failure(error) }
        })
    }

    fun approveFriendRequest(userServerId: Long, callback: GenericCallback<Long>) {
        if (NetworkUtils.connectionStatus == NetworkUtils.NetworksStatus.NO_CONNECTION) {
            callback.failure(Exception("No internet connection!"))
            return
        }

        Api.getInstance().approveFriendRequest(HashMap<String, String>().apply {
            this["friend_id"] = userServerId.toString()
        }, object: GenericCallback<String> {
            override fun success(result: String?) {
                UsersParser.getInstance().parse(result)
                if (UsersParser.getInstance().isSuccess) {
                    // Mirrors rejectFriendRequest but sends only friend_id. A parsed non-success
                    // becomes a generic failure exception.
                    callback.success(userServerId)
                } else callback.failure(Exception("Something went wrong!"))
            }

            override fun failure(error: Exception?) { callback.failure(error) }
        })
    }

    /**
     * No connection check here. When parsing does not succeed the callback gets failure with the
     * server's message, and when the request fails, with its error.
     */
    fun fetchUser(userServerId: Long, callback: GenericCallback<User>) {
        Api.getInstance().getUser(userServerId, HashMap(), object: GenericCallback<String> {
            override fun success(result: String?) {
                // A null reply is parsed as an empty string here, while the other methods pass the
                // nullable result straight to their parser.
                UsersParser.getInstance().parse(result ?: "")
                if (UsersParser.getInstance().isSuccess) {
                    // A successful parse that yields no user is turned into a failure, so success
                    // is only ever called with a non-null User.
                    UsersParser.getInstance().user?.let { callback.success(it) }
                            ?: run { callback.failure(Exception("The user doesn't exist!")) }
                } else callback.failure(Exception(UsersParser.getInstance().jsonStringMessage))
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        })
    }

    /**
     * No connection check is made. Any reply the server gives goes to success as an
     * ApiBaseResponse carrying the parser's flag and message, so a refused block still arrives
     * through success. failure is used only when the request itself fails.
     */
    fun blockUser(userServerId: Long, callback: GenericCallback<ApiBaseResponse>) {
        Api.getInstance().blockUser(HashMap<String, String>().apply {
            this["friend_id"] = userServerId.toString()
        }, object: GenericCallback<String> {
            override fun success(result: String?) {
                MinimalParser.getInstance().parse(result)
                callback.success(ApiBaseResponse(MinimalParser.getInstance().isSuccess,
                        MinimalParser.getInstance().getMessage()))
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
                callback.failure(error)
            }
        })
    }

    fun saveUserLocation(accurateLocation: AccurateLocation,
                         callback: GenericCallback<ApiBaseResponse>? = null) {
        // Unauthenticated calls return without sending anything or calling the callback.
        if (!UserAuth.getInstance().isAuthenticated) return

        Api.getInstance().saveLocation(HashMap<String, String>().apply {
            // All five location fields are copied into the params as they stand on the
            // AccurateLocation.
            this["lat"] = accurateLocation.lat
            this["lng"] = accurateLocation.lng
            this["locality"] = accurateLocation.locality
            this["country_code"] = accurateLocation.countryCode
            this["admin_area"] = accurateLocation.adminArea
        }, object: GenericCallback<String> {
            override fun success(result: String?) {
                // The reply is not parsed. Any reply counts as success and is reported with a null
                // value.
                callback?.success(null)
            }

            override fun failure(error: Exception?) {
                // A failed save is only logged; the optional callback is never told.
                error?.printStackTrace()
            }
        })
    }

    /**
     * If the reply does not parse as a success, the callback gets failure with the server's
     * message.
     */
    fun getBlockedUsersList(callback: GenericCallback<ArrayList<User>>) {
        // Sends an empty param map. Unlike searchFriends, a non-success reply carries the server's
        // own message.
        Api.getInstance().getBlockedUsers(HashMap(), object: GenericCallback<String> {
            override fun success(result: String?) {
                UsersParser.getInstance().parse(result)
                if (UsersParser.getInstance().isSuccess) {
                    callback.success(UsersParser.getInstance().usersList)
                } else callback.failure(Exception(UsersParser.getInstance().jsonStringMessage))
            }

            override fun failure(error: Exception?) {
                callback.failure(error)
            }
        })
    }

    fun unblockUser(userServerId: Long, callback: GenericCallback<Boolean>) {
        Api.getInstance().unblockUser(HashMap<String, String>().apply {
            this["friend_id"] = userServerId.toString()
        }, object: GenericCallback<String> {
            override fun success(result: String?) {
                MinimalParser.getInstance().parse(result)
                // A reply is reported through success with the parsed flag, so false means the
                // server replied without success, not that the request failed.
                callback.success(MinimalParser.getInstance().isSuccess)
            }

            override fun failure(error: Exception?) {
                callback.failure(error)
            }
        })
    }

}

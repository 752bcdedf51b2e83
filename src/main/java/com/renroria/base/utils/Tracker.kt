/*
 * Sends analytics events to Firebase Analytics through one process-wide object. initTracker must
 * run with a context before any trackEvent call. The FirebaseAnalytics instance is held in a
 * lateinit field, so reading it earlier throws UninitializedPropertyAccessException. The string
 * constants are the event names that callers pass as the first argument of trackEvent.
 */
package com.renroria.base.utils

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object Tracker {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Stores the instance returned by FirebaseAnalytics.getInstance; calling this again just
     * reassigns the field.
     */
    fun initTracker(applicationContext: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
    }

    /**
     * JvmStatic and JvmOverloads let Java code call Tracker.trackEvent(name) or
     * Tracker.trackEvent(name, bundle) directly; data defaults to null, so the event is logged
     * with no parameters.
     */
    @JvmStatic
    @JvmOverloads
    fun trackEvent(event: String, data: Bundle? = null) {
        firebaseAnalytics.logEvent(event, data)
    }

    /**
     * Each value below is the exact string sent to Firebase, so renaming a constant keeps the
     * event but changing a value starts a new event name; some values differ from their constant
     * names, e.g. SELECT_VOICE_EFFECT sends select_voice_select.
     */
    const val SHOW_ADD_FRIEND = "show_add_friend"
    const val ADD_FRIEND = "add_friend"
    const val REMOVE_SUGGESTION = "remove_suggestion"
    const val INVITE_CONTACT = "invite_contact"
    const val SHOW_DISCOVER_VIEW = "show_discover_view"
    const val CLOSE_DISCOVER_VIEW = "close_discover_view"

    const val CREATE_FRIEND_CONVERSATION = "create_friend_conversation"
    const val CREATE_STRANGER_CONVERSATION = "create_stranger_conversation"

    const val SEND_MESSAGE = "send_message"
    const val SHOW_FRIENDS = "show_friends"

    const val DISCOVER_PEOPLE = "discover_people"

    const val CREATE_GROUP_ACTIVE_SELECTION = "create_group_active_selection"
    const val CREATE_GROUP_CONVERSATION = "create_group_conversation"

    const val SHOW_COUNTRIES_PREFIXES = "show_countries_prefixes"
    const val VALIDATE_PHONE_WITH_CODE = "validate_phone_with_code"
    const val LOGIN_WITH_FACEBOOK = "login_with_facebook"
    const val LOGIN_WITH_PHONE = "login_phone"
    const val CHANGE_PHONE_FOR_VALIDATION = "change_phone_for_validation"

    const val SMS_VALIDATION_SENT = "sms_validation_sent"
    const val PHONE_VALIDATE_SUCCESSFUL = "phone_validate_successful"
    const val LOGIN_SUCCESS_RETURN_CONVERSATIONS = "login_success_return_conversations"

    const val FILL_FROM_FACEBOOK = "fill_from_facebook"
    const val SAVE_PROFILE_SETUP = "save_profile_setup"
    const val SAVE_PROFILE = "save_profile"

    const val FINISH_ON_BOARDING = "finish_on_boarding"
    const val SKIP_ON_BOARDING = "skip_on_boarding"
    const val LOG_OUT = "log_out"

    const val OPEN_CREATE_GROUP = "open_create_group"

    const val OPEN_UNLOCK_FILTER = "open_unlock_filter"

    const val UNLOCK_FILTER_BY_CONTACTS = "unlock_filter_by_contacts"
    const val UNLOCK_FILTER_BY_SHARE = "unlock_filter_by_sharing"
    const val UNLOCK_FILTER_BY_COPY_LINK = "unlock_filter_by_copy_link"

    const val NEGATIVE_RATING = "negative_rating"
    const val NEUTRAL_RATING = "neutral_rating"
    const val POSITIVE_RATING = "positive_rating"
    const val SHOW_RATING_DIALOG = "show_rating_dialog"

    const val OPEN_VOICE_EFFECTS = "open_voice_effects"

    const val SELECT_VOICE_EFFECT = "select_voice_select"
}

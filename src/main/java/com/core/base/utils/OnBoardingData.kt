/*
 * String keys naming onboarding screens and the voice filter hint, with one extra key that holds
 * how many times that hint has been shown.
 */
package com.core.base.utils

object OnBoardingData
{
    const val TAG_SHOW_VOICE_FILTERS_HINT: String = "show_voice_filters_hints"
    // Paired with TAG_SHOW_VOICE_FILTERS_HINT but holds a count rather than a flag.
    const val TAG_SHOW_VOICE_FILTERS_HINT_COUNT: String = "show_voice_filters_hints_count"
    const val TAG_SHOW_VOICE_FILTERS: String = "show_voice_filters"
    const val TAG_MAIN_ONBOARDING: String = "main_onboarding"
    const val TAG_CREATE_GROUP_SEC_ONBOARDING: String = "create_group_sec_onboarding"
    const val TAG_FRIENDS_BUTTON_SEC_ONBOARDING: String = "friends_sec_onboarding"
    const val TAG_FRIENDS_LIST_SEC_ONBOARDING: String = "friends_list_sec_onboarding"
    const val TAG_ADD_FRIEND_SEC_ONBOARDING: String = "add_friend_sec_onboarding"
    const val TAG_DISCOVER_PEOPLE_SEC_ONBOARDING: String = "discover_people_sec_onboarding"
}

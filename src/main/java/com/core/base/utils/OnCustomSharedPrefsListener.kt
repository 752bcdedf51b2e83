/*
 * Contract for the app's persistent key-value store. It covers the session token, the setup and
 * device-token flags, unlocked items, SMS verification state with its resend time and counter,
 * saved phone details, voice-effect hint state, the referrer, per-chat mute settings and main
 * onboarding. ReferrerUtils reaches it through CustomSharedPrefs, which may return null, so
 * callers treat a missing implementation as nothing stored.
 */
package com.core.base.utils

interface OnCustomSharedPrefsListener {

    fun setUserToken(userToken: String)
    fun getUserToken(): String

    fun getNeedSetup(): Boolean
    fun setNeedSetup(needSetup: Boolean)

    fun isDeviceTokenSet(): Boolean
    fun setDeviceTokenSet(set: Boolean)

    fun saveUnlockedItem(itemCode: String)
    fun isItemUnlocked(itemCode: String): Boolean
    fun clearUnlockedItem(itemCode: String)

    fun setResendSmsCodeTime(timeMillis: Long)
    fun getResendSmsCodeTime(): Long
    fun setResendSmsCodeCount(count: Int)
    fun getResendSmsCodeCount(): Int

    fun saveVerificationIdForSms(verificationId: String)
    fun getVerificationIdForSms(): String?

    fun savePhoneNumber(phoneNumber: String)
    fun getSavedPhoneNumber(): String?

    fun saveCountryCode(countryCode: String)
    fun getSavedCountryCode(): String?

    fun setShowVoiceEffects(set: Boolean)
    fun showVoiceEffects(): Boolean

    fun setVoiceEffectsHint(set: Boolean)
    fun showVoiceEffectsHint(): Boolean

    fun setVoiceEffectHintShowCount(count: Int)
    fun getVoiceEffectsHintShowCount(): Int

    fun setReferrer(referrer: String)
    fun getReferrer(): String
    fun clearReferrer()

    fun setMuteConversationSetting(chatId: Long, enabled: Boolean)
    fun getMuteConversationSetting(chatId: Long): Boolean
    /**
     * Tells a chat with no stored choice apart from one whose mute setting is stored as false.
     */
    fun isMuteConversationSettingSet(chatId: Long): Boolean
    fun removeMuteConversationSetting(chatId: Long)

    fun shouldShowMainOnBoarding(): Boolean
    fun setMainOnBoardingViewed(completedViewed: Boolean)
}

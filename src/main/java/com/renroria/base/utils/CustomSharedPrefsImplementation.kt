/*
 * Implements the core module's preference listener by keeping each setting in the app's
 * SharedPrefs under a fixed string key. No state lives in this class, because every call fetches
 * the SharedPrefs instance again through the application context. Each getter and setter pair
 * shares one key, and the getters supply a default when the key is absent. Mute settings are keyed
 * per conversation by appending the id to a prefix. Unlocked items use the item string itself as
 * the key.
 */
package com.renroria.base.utils

import com.core.base.utils.OnCustomSharedPrefsListener
import com.renroria.RenroRiaApp
import com.renroria.base.preferences.SharedPrefs

class CustomSharedPrefsImplementation : OnCustomSharedPrefsListener {

    override fun setMainOnBoardingViewed(completedViewed: Boolean) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putBoolean("main_onboarding", completedViewed)
    }

    /**
     * Onboarding counts as viewed once the key exists at all, whatever its value, so even
     * setMainOnBoardingViewed(false) stops it from being shown.
     */
    override fun shouldShowMainOnBoarding(): Boolean {
        return !SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .hasKey("main_onboarding")
    }

    /**
     * The key is the prefix followed by the decimal id, so conversation 42 maps to "mute_group42";
     * removing it makes isMuteConversationSettingSet return false again.
     */
    override fun removeMuteConversationSetting(conversationId: Long) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .removePref("mute_group" + conversationId.toString())
    }

    override fun isMuteConversationSettingSet(conversationId: Long): Boolean {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .hasKey("mute_group" + conversationId.toString())
    }

    override fun setMuteConversationSetting(conversationId: Long, mute: Boolean) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putBoolean("mute_group" + conversationId.toString(), mute)
    }

    /**
     * Returns false both when the setting was never stored and when it was stored as false;
     * isMuteConversationSettingSet tells these two cases apart.
     */
    override fun getMuteConversationSetting(conversationId: Long): Boolean {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .getBoolean("mute_group" + conversationId.toString(), false)
    }

    override fun setNeedSetup(needSetup: Boolean){
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putBoolean("need_setup", needSetup)
    }

    override fun getNeedSetup(): Boolean {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean("need_setup", false)
    }

    /**
     * Starts at 0 until a count is saved, and nothing here resets it apart from saving a new
     * value.
     */
    override fun getResendSmsCodeCount(): Int {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getInt("resend_code_counter", 0)
    }

    override fun setResendSmsCodeCount(count: Int) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putInt("resend_code_counter", count)
    }

    /**
     * Returns 0 when no timestamp has been saved.
     */
    override fun getResendSmsCodeTime(): Long {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getLong("resend_code_time", 0)
    }

    override fun setResendSmsCodeTime(timestamp: Long) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putLong("resend_code_time", timestamp)
    }

    override fun setUserToken(userToken: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putString("user_token", userToken)
    }

    /**
     * Gives an empty string when no token is saved, whereas the country code, phone number and
     * verification id getters give null instead.
     */
    override fun getUserToken(): String {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getString("user_token", "")
    }

    override fun getSavedCountryCode(): String? {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getString("auth_country_code", null)
    }

    override fun saveCountryCode(countryCode: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putString("auth_country_code", countryCode)
    }

    override fun getSavedPhoneNumber(): String? {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getString("auth_phone_number", null)
    }

    override fun savePhoneNumber(phoneNumber: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putString("auth_phone_number", phoneNumber)
    }

    override fun saveVerificationIdForSms(verificationId: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putString("verification_id", verificationId)
    }

    override fun getVerificationIdForSms(): String? {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .getString("verification_id", null)
    }

    override fun isDeviceTokenSet(): Boolean {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .getBoolean("device_token_set", false)
    }

    override fun setDeviceTokenSet(set: Boolean) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putBoolean("device_token_set", set)
    }

    /**
     * Voice effects and their hint both default to shown, returning true until something is
     * stored.
     */
    override fun showVoiceEffects(): Boolean {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .getBoolean("show_voice_filters", true)
    }

    override fun setShowVoiceEffects(set: Boolean) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putBoolean("show_voice_filters", set)
    }

    override fun showVoiceEffectsHint(): Boolean {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .getBoolean("show_voice_filters_hints", true)
    }

    override fun setVoiceEffectsHint(set: Boolean) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putBoolean("show_voice_filters_hints", set)
    }

    override fun setVoiceEffectHintShowCount(count: Int) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .putInt("show_voice_filters_hints_count", count)
    }

    override fun getVoiceEffectsHintShowCount(): Int {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext())
                .getInt("show_voice_filters_hints_count", 0)
    }

    override fun setReferrer(referrer: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putString("referrer", referrer)
    }

    /**
     * Gives an empty string when unset; after clearReferrer removes the key, the empty string is
     * returned again.
     */
    override fun getReferrer(): String {
        return SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getString("referrer", "")
    }

    override fun clearReferrer() {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).removePref("referrer")
    }

    /**
     * The item string is the key itself, in the same store as every other setting in this class.
     */
    override fun saveUnlockedItem(item: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).putBoolean(item, true)
    }

    override fun isItemUnlocked(item: String): Boolean =
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).getBoolean(item, false)

    /**
     * Removing the key makes isItemUnlocked fall back to its default of false.
     */
    override fun clearUnlockedItem(item: String) {
        SharedPrefs.getInstance(RenroRiaApp.getAppContext()).removePref(item)
    }
}

/*
 * Reads and writes the stored referrer through the prefs listener from CustomSharedPrefs; when no
 * listener is set, writes do nothing and reads report no referrer.
 */
package com.core.base.utils

object ReferrerUtils
{
    const val TAG_REFERRER: String = "referrer"

    fun existReferrer(): Boolean
    {
        val sharedPrefs: OnCustomSharedPrefsListener? = CustomSharedPrefs.instance.getCustomSharedPrefs()

        // A missing listener, a null referrer and an empty string all count as no referrer.
        return !(sharedPrefs?.getReferrer().isNullOrEmpty())
    }

    fun getReferrer(): String
    {
        val sharedPrefs: OnCustomSharedPrefsListener? = CustomSharedPrefs.instance.getCustomSharedPrefs()

        return sharedPrefs?.getReferrer() ?: ""
    }

    fun clearReferrer()
    {
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.clearReferrer()
    }

    fun setReferrer(referrer: String)
    {
        CustomSharedPrefs.instance.getCustomSharedPrefs()?.setReferrer(referrer)
    }
}

/*
 * Keeps one shared instance holding a listener set by init. getCustomSharedPrefs returns that
 * listener, and when init has not been called it logs an error and returns null.
 */
package com.core.base.utils

import android.util.Log

class CustomSharedPrefs private constructor() {

    private var customSharedPrefsListener: OnCustomSharedPrefsListener? = null

    fun init(customSharedPrefsListener: OnCustomSharedPrefsListener){
        this.customSharedPrefsListener = customSharedPrefsListener
    }

    fun getCustomSharedPrefs(): OnCustomSharedPrefsListener? {
        if(this.customSharedPrefsListener == null){
            Log.e(CustomSharedPrefs.TAG, "You need to init the CustomSharedPrefs")
        }

        return this.customSharedPrefsListener
    }

    companion object {
        const val TAG = "custom shared prefs"

        @JvmStatic
        val instance = CustomSharedPrefs()
    }
}

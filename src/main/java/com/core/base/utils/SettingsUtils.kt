/*
 * Fetches settings from the server and stores them through a SettingsSharedPrefs listener that
 * init sets once. The fetch starts on AsyncTask's background executor. Its callback hands a
 * non-null settings map to the listener, while a null result, a failure or a missing listener
 * leaves stored settings untouched.
 */
package com.core.base.utils

import android.os.AsyncTask
import android.util.Log

import com.core.base.providers.remote.SettingsSyncDataProvider
import com.core.base.utils.api.GenericCallback

import java.util.HashMap

object SettingsUtils
{

    private var settingsSharedPrefs: SettingsSharedPrefs? = null

    // The first non-null listener is kept and later calls only log, but a call with null leaves
    // the slot open for a later one.
    fun init(settingsSharedPrefs: SettingsSharedPrefs?) {

        if (this.settingsSharedPrefs == null) {

            this.settingsSharedPrefs = settingsSharedPrefs
        } else {
            Log.d("settings utils", "Settings shared prefs listener is already set!")
        }
    }

    fun saveRemoteSettingsInSharedPrefs()
    {
        AsyncTask.execute(object : Runnable {
            override fun run() {

                val settingsCallback: GenericCallback<HashMap<String, Boolean>> =
                    object : GenericCallback<HashMap<String, Boolean>> {

                        override fun success(remoteSettings: HashMap<String, Boolean>?)
                        {
                            if (remoteSettings != null) {
                                settingsSharedPrefs?.saveSettings(remoteSettings)
                            }
                        }

                        override fun failure(exception: Exception?) {

                        }
                    }

                SettingsSyncDataProvider.getInstance().getSettings(settingsCallback)
            }
        })
    }
}

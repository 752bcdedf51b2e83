/*
 * Receiver that persists a settings map from names to on/off values, as fed by SettingsUtils.
 */
package com.core.base.utils

import java.util.HashMap

interface SettingsSharedPrefs {

    fun saveSettings(settings: HashMap<String, Boolean>)
}

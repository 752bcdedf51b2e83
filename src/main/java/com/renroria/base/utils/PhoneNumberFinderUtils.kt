/*
 * Returns the current network's ISO country code from TelephonyManager, or null when there is no
 * context or no service.
 */
package com.renroria.base.utils

import android.content.Context
import android.telephony.TelephonyManager

object PhoneNumberFinderUtils {

    fun detectCountryCode(context: Context?): String? {
        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephonyManager?.networkCountryIso
    }
}

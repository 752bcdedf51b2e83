/*
 * Builds a "country_xx" drawable name from the lowercased country code and resolves it, giving
 * null without a context and 0 when no drawable matches.
 */
package com.renroria.base.utils

import android.content.Context
import java.util.Locale

object CountryUtils {

    fun getCountryDrawableRes(context: Context?, countryCode: String): Int? {
        context ?: return null
        val flagName = "country_${countryCode.toLowerCase(Locale.ROOT)}"
        return context.resources.getIdentifier(flagName, "drawable", context.packageName)
    }
}

/*
 * Reads the prefixes.json asset into CountryPrefix objects and looks one up by country code.
 * loadCountriesPrefixes reads the whole file as text, then parses it as a JSON array of objects
 * with dial_code, name and code. getPrefixForCountryCode reloads and parses the file on every
 * call, then scans the result.
 */
package com.core.base.utils

import android.content.Context
import com.core.base.database.models.helpers.CountryPrefix
import org.json.JSONException
import org.json.JSONArray
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object CountryPrefixUtils{

    /**
     * A null context yields an empty list. A read failure leaves the text empty or partial, and a
     * parse error keeps only the entries added before it.
     */
    fun loadCountriesPrefixes(context: Context?): ArrayList<CountryPrefix> {
        val countryPrefixes = ArrayList<CountryPrefix>()
        var jsonString = ""

        if(context != null) {
            var br: BufferedReader? = null
            try {
                br = BufferedReader(InputStreamReader(context.assets.open("prefixes.json")))

                var line = br.readLine()
                while (line != null) {
                    // Line breaks are dropped; JSON needs none outside strings.
                    jsonString += line
                    line = br.readLine()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                if (br != null)
                    try {
                        br.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

            }

            try {
                // Empty text from a failed read throws JSONException here, which is caught below,
                // so the list stays empty.
                val jsonArray = JSONArray(jsonString)

                for (i in 0..jsonArray.length() - 1) {
                    val countryJson = jsonArray.getJSONObject(i)
                    val dialCode = countryJson.getString("dial_code")
                    val countryName = countryJson.getString("name")
                    val countryCode = countryJson.getString("code")

                    countryPrefixes.add(CountryPrefix(countryCode, dialCode, countryName))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return countryPrefixes
    }

    fun getPrefixForCountryCode(context: Context?, countryCode: String): CountryPrefix? {
        val countryPrefixes = loadCountriesPrefixes(context)

        for(countryPrefix in countryPrefixes){
            // Only the input is upper-cased, so "us" matches a stored code "US"; stored codes are
            // compared exactly as they are.
            if(countryCode.toUpperCase() == countryPrefix.code){
                return countryPrefix
            }
        }

        return null
    }
}

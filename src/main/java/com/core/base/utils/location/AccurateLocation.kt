/*
 * Holds one location as strings (latitude, longitude, admin area, locality, country code), with
 * companion constants naming a string tag for each field.
 */
package com.core.base.utils.location

data class AccurateLocation(val lat: String, val lng: String, val adminArea: String, val locality: String, val countryCode: String) {
    companion object {
        const val LAT_TAG = "lat"
        const val LNG_TAG = "lng"
        const val ADMIN_AREA = "admin_area"
        const val LOCALITY_TAG = "locality"
        const val COUNTRY_CODE_TAG = "country_code"
    }
}

/*
 * Callback for reverse-geocoding results; an empty list means no address was found.
 */
package com.renroria.base.utils.location

import android.location.Address

interface OnGeocoderFinishedListener {
    fun onFinished(results: List<Address>)
}

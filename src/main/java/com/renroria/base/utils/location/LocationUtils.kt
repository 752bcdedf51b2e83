/*
 * Gets the device's last passively known position, reverse-geocodes it and hands the caller an
 * AccurateLocation, or null when none can be built. getLocation checks the permission and reads
 * the location on a background task. It then passes the location to getCityName, which geocodes on
 * a second background task and reports back through an OnGeocoderFinishedListener. Every listener
 * call happens off the main thread.
 */
package com.renroria.base.utils.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.core.base.utils.location.AccurateLocation
import com.renroria.RenroRiaApp
import java.io.IOException
import java.util.Locale

object LocationUtils {
    //uses the last location known to the passive provider; asks for the permission if missing
    fun getLocation(activity: Activity?, onLocationFetchListener: OnLocationFetchListener){
        // A null activity returns without ever calling the listener.
        activity?.apply {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                AsyncTask.execute{
                    // The passive provider requests no new fix, so the result can be null.
                    val location = (activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    if(location != null) {
                        //Location available
                        getCityName(location, object:OnGeocoderFinishedListener{
                            override fun onFinished(results: List<Address>) {
                                if (results.isNotEmpty()) {
                                    // The geocoder is asked for one address, so results[0] is the
                                    // only match. The coordinates come from that address, not the
                                    // raw fix. A missing region, city or country code becomes an
                                    // empty string.
                                    val location = AccurateLocation(results[0].latitude.toString(),
                                            results[0].longitude.toString(),
                                            results[0].adminArea ?: "",
                                            results[0].locality ?: "",
                                            results[0].countryCode ?: "")
                                    onLocationFetchListener.onLocationFetch(location)
                                } else {
                                    onLocationFetchListener.onLocationFetch(null)
                                }
                            }
                        })
                    }else{
                        //location not available
                        onLocationFetchListener.onLocationFetch(null)
                    }
                }
            } else {
                // The listener is not called on this path. Request code 1 goes to the activity's
                // permission callback, and getLocation must be called again once the permission is
                // granted.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            }
        }
    }

    private fun getCityName(location: Location, listener: OnGeocoderFinishedListener?) {
        // An IOException is reported as an empty list, which getLocation turns into a null result.
        // A null address list reaches no callback.
        AsyncTask.execute {
            try {
                val addresses = Geocoder(RenroRiaApp.getAppContext(), Locale.ENGLISH)
                        .getFromLocation(location.latitude, location.longitude, 1)
                if(addresses != null) {
                    listener?.onFinished(addresses)
                }
            }catch (e: IOException) {
                e.printStackTrace()
                listener?.onFinished(emptyList())
            }
        }
    }

    interface OnLocationFetchListener{
        fun onLocationFetch(accurateLocation: AccurateLocation?)
    }
}

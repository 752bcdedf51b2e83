/*
 * Decides when to ask PeopleSuggestionsPresenter for people suggestions and whether to attach the
 * device location first. When a location is available, it is saved through UserAuth, and the fetch
 * runs only after that save succeeds. Without a location, the fetch runs straight away. Location
 * use depends on the fine-location permission: a grant for request code 1 triggers it, and
 * automatic attempts made without the permission go ahead only once, tracked by a shared
 * preference flag.
 */
package com.renroria.peoplesuggestions.helpers

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import com.core.base.utils.api.ApiBaseResponse
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth
import com.core.base.utils.location.AccurateLocation
import com.core.peoplesuggestions.PeopleSuggestionsPresenter
import com.renroria.base.preferences.SharedPrefs
import com.renroria.base.utils.location.LocationUtils

object PeopleSuggestionsHelper {

    fun fetchPeople() {
        PeopleSuggestionsPresenter.getInstance().fetchPeople()
    }

    /**
     * Only request code 1 is handled. grantResults is read at the same index as each permission,
     * so the two arrays must line up.
     */
    fun onRequestPermissionResult(activity: Activity?, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode) {
            1 -> {
                var indexPermission = 0
                for (permission in permissions) {
                    when (permission) {
                        Manifest.permission.ACCESS_FINE_LOCATION -> {
                            if (grantResults[indexPermission] == PackageManager.PERMISSION_GRANTED) {
                                fetchPeopleWithLocation(activity)
                            }
                        }
                    }
                    indexPermission++
                }
            }
        }
    }

    fun fetchPeopleWithLocation(activity: Activity?) {
        LocationUtils.getLocation(activity, object : LocationUtils.OnLocationFetchListener {
            override fun onLocationFetch(accurateLocation: AccurateLocation?) {
                val callbackLocation = object : GenericCallback<ApiBaseResponse> {
                    override fun success(result: ApiBaseResponse?) {
                        PeopleSuggestionsPresenter.getInstance().fetchPeople()
                    }

                    // A failed save only prints the error, and no fetch follows.
                    override fun failure(error: Exception?) {
                        error?.printStackTrace()
                    }
                }

                // A null location from LocationUtils falls back to a fetch without a location.
                if (accurateLocation == null) {
                    PeopleSuggestionsPresenter.getInstance().fetchPeople()
                } else {
                    UserAuth.getInstance().saveLocation(accurateLocation, callbackLocation)
                }
            }
        })
    }

    fun autoFetchPeopleWithLocation(activity: Activity?) {
        if (activity != null) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                PeopleSuggestionsHelper.fetchPeopleWithLocation(activity)
            } else {
                // Without permission, only the first automatic attempt goes on to fetch the location
                val isFirstAttempt = !SharedPrefs.getInstance(activity).getBoolean("auto_location_permission", false)
                // The flag is written on every call made without the permission, so all later
                // calls read it as true.
                SharedPrefs.getInstance(activity).putBoolean("auto_location_permission", true)

                if (isFirstAttempt) {
                    PeopleSuggestionsHelper.fetchPeopleWithLocation(activity)
                }
            }
        }
    }

    fun autoFetchPeople() {
        PeopleSuggestionsHelper.fetchPeople()
    }

    /**
     * Delegates the empty check to the presenter, which decides whether a fetch is needed.
     */
    fun fetchIfEmpty() {
        PeopleSuggestionsPresenter.getInstance().fetchIfEmpty()
    }
}

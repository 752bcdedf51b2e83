/*
 * Declares the two sides of the country prefix picker: a view that shows loading, prefix lists and
 * the chosen country, and the actions its presenter serves.
 */
package com.core.authentication

import com.core.base.database.models.helpers.CountryPrefix
import com.core.base.utils.BaseView

class CountriesPhoneContract {

    interface View : BaseView {
        fun loadingPrefixes()
        fun showPrefixes(prefixes: ArrayList<CountryPrefix>)
        fun returnSelectedCountry(code: String, prefix: String, name: String)
    }

    interface ViewActions {
        fun loadPrefixes()
        fun selectCountry(countryPrefix: CountryPrefix)
        fun search(query: String?)
    }
}

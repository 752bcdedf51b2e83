/*
 * Serves the country prefix picker from one shared presenter: loading reads all prefixes on a
 * background task, shows them and caches them, and searching filters that cache by country name on
 * another task. Search sees only what the last finished load stored; before any load it shows an
 * empty list.
 */
package com.core.authentication

import android.os.AsyncTask

import com.core.base.database.models.helpers.CountryPrefix
import com.core.base.utils.ApplicationContextProvider
import com.core.base.utils.BasePresenter
import com.core.base.utils.CountryPrefixUtils

class CountriesPhonePresenter private constructor() : CountriesPhoneContract.ViewActions, BasePresenter<CountriesPhoneContract.View>() {
    companion object {
        private val instance = CountriesPhonePresenter()
        @JvmStatic fun getInstance() = instance
    }

    /**
     * The same list instance is handed to both tasks, so the load's clear and addAll update what
     * later searches filter.
     */
    private val prefixes = ArrayList<CountryPrefix>()

    override fun loadPrefixes() {
        view?.loadingPrefixes()
        LoadPrefixesTask().execute(LoadPrefixesTaskParam(view, prefixes))
    }

    override fun selectCountry(countryPrefix: CountryPrefix) {
        view?.returnSelectedCountry(countryPrefix.code, countryPrefix.prefix, countryPrefix.countryName)
    }

    override fun search(query: String?) {
        view?.loadingPrefixes()
        SearchPrefixesTask().execute(SearchPrefixTaskParam(view, prefixes, query))
    }

    data class LoadPrefixesTaskParam(val view: CountriesPhoneContract.View?, val prefixes: ArrayList<CountryPrefix>)
    class LoadPrefixesTask : AsyncTask<LoadPrefixesTaskParam, Void?, Void?>() {
        override fun doInBackground(vararg params: LoadPrefixesTaskParam?): Void? {
            val prefixes = CountryPrefixUtils.loadCountriesPrefixes(ApplicationContextProvider.context())
            // Shown before the cache is refreshed, so a search run in between filters the older
            // contents.
            params[0]?.view?.showPrefixes(prefixes)
            params[0]?.prefixes?.clear()
            params[0]?.prefixes?.addAll(prefixes)
            return null
        }
    }

    data class SearchPrefixTaskParam(val view: CountriesPhoneContract.View?, val prefixes: ArrayList<CountryPrefix>?, val query: String?)
    class SearchPrefixesTask : AsyncTask<SearchPrefixTaskParam, Void?, Void?>() {
        override fun doInBackground(vararg params: SearchPrefixTaskParam?): Void? {
            val queryPrefixes = ArrayList<CountryPrefix>()
            // A null query becomes empty, which every name contains, so all cached prefixes match;
            // otherwise it is a lowercase substring test, so "ger" matches "Germany".
            val query = (params[0]?.query ?: "").toLowerCase()
            params[0]?.prefixes?.forEach {
                if (it.countryName.toLowerCase().contains(query)) {
                    queryPrefixes.add(it)
                }
            }
            params[0]?.view?.showPrefixes(queryPrefixes)
            return null
        }
    }
}

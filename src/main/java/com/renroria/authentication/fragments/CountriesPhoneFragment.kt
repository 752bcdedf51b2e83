/*
 * Shows the list of country prefixes and hands user actions to the CountriesPhonePresenter
 * singleton, which calls back through the CountriesPhoneContract.View methods here. init finds the
 * views, builds the adapter and only then asks the presenter to load prefixes; the presenter
 * answers with loadingPrefixes and showPrefixes. search forwards a query the same way. A tapped
 * row goes to the presenter's selectCountry, and returnSelectedCountry ends the hosting activity
 * with the chosen code, prefix and name as its result.
 */
package com.renroria.authentication.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar

import com.core.authentication.CountriesPhoneContract
import com.core.authentication.CountriesPhonePresenter
import com.core.base.database.models.helpers.CountryPrefix
import com.renroria.R
import com.renroria.authentication.adapters.CountryPrefixAdapter
import com.renroria.base.fragments.BaseFragment

class CountriesPhoneFragment : BaseFragment(), CountriesPhoneContract.View, CountryPrefixAdapter.OnCountryPrefixSelectListener {
    private var prefixesList: RecyclerView? = null
    /**
     * Assigned in initAdapter during init, so showPrefixes throws
     * UninitializedPropertyAccessException if it runs before init.
     */
    private lateinit var adapter: CountryPrefixAdapter
    private var progress: ProgressBar? = null

    /**
     * Lets showPrefixes be called from any thread while the progress bar and adapter are still
     * touched only on the UI thread.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    companion object {
        const val TAG = "countries_phone_fragment"
    }

    override fun getFragmentLayout() = R.layout.fragment_countries_phone

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        prefixesList = rootView?.findViewById(R.id.prefixes_list)
        progress = rootView?.findViewById(R.id.progress)

        // The adapter has to exist before loadPrefixes, because the presenter's answer is written
        // into it.
        initAdapter()
        CountriesPhonePresenter.getInstance().loadPrefixes()
    }

    private fun initAdapter() {
        adapter = CountryPrefixAdapter(context, this)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        prefixesList?.layoutManager = linearLayoutManager
        prefixesList?.adapter = adapter
    }

    fun search(query: String?) {
        CountriesPhonePresenter.getInstance().search(query)
    }

    override fun attachViewToPresenter(uniqueId: String) {
        CountriesPhonePresenter.getInstance().attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        CountriesPhonePresenter.getInstance().detachView(uniqueId)
    }

    override fun showMessage(messageType: Int) {

    }

    override fun showError(errorType: Int) {

    }

    override fun showMessage(message: String?) {

    }

    override fun showError(error: String?) {

    }

    override fun loadingPrefixes() {
        progress?.visibility = View.VISIBLE
    }

    override fun showPrefixes(prefixes: ArrayList<CountryPrefix>) {
        mainThread.post {
            progress?.visibility = View.GONE
            adapter.setItems(prefixes)
        }
    }

    override fun onCountryPrefixSelect(countryPrefix: CountryPrefix) {
        CountriesPhonePresenter.getInstance().selectCountry(countryPrefix)
    }

    /**
     * The keys code, prefix and country_name are the ones PhoneAuthenticationNumberFragment reads
     * back when its request 109 returns.
     */
    override fun returnSelectedCountry(code: String, prefix: String, name: String) {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("code", code)
        bundle.putString("prefix", prefix)
        bundle.putString("country_name", name)
        intent.putExtras(bundle)
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }
}

/*
 * Hosts a searchable list fragment that is added on first creation with the launching intent's
 * extras and reused after recreation. Toolbar search text is forwarded to that fragment, and
 * closing the search sends it null. The home button is treated as a back press.
 */
package com.renroria.authentication.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.renroria.R
import com.renroria.authentication.fragments.CountriesPhoneFragment
import com.renroria.base.activities.BaseSearchToolbarActivity

class CountriesPhoneActivity : BaseSearchToolbarActivity() {
	/**
	 * Set only in init; calls that arrive before then, or when the restored lookup returns null,
	 * are skipped by the safe calls.
	 */
	private var countriesPhoneFragment: CountriesPhoneFragment? = null
	
	override fun getActivityLayout(): Int = R.layout.activity_countries_phone
	
	override fun getMainClass(): Class<*> = CountriesPhoneActivity::class.java
	
	override fun init(savedInstanceState: Bundle?) {
		if (savedInstanceState != null)
			// The restored fragment is found by the tag it was added with.
			countriesPhoneFragment = supportFragmentManager.findFragmentByTag(
					"countries_phone_fragment") as CountriesPhoneFragment?
		else {
			countriesPhoneFragment = CountriesPhoneFragment()
			countriesPhoneFragment?.arguments = intent.extras
			countriesPhoneFragment?.let {
				supportFragmentManager.beginTransaction()
						.add(R.id.countries_phone_wrapper, it, "countries_phone_fragment")
						.commit()
			}
		}
	}
	
	/**
	 * Empty: this screen sets no toolbar title or extra toolbar views of its own.
	 */
	override fun setToolbarContent() {
	}
	
	override fun onSearch(searchQuery: String?) {
		countriesPhoneFragment?.search(searchQuery)
	}
	
	override fun onSaveInstanceState(outState: Bundle?) {
		super.onSaveInstanceState(outState)
		if (outState != null)
			// Also writes the fragment's own state into this bundle; init finds the fragment by tag.
			countriesPhoneFragment?.onSaveInstanceState(outState)
	}
	
	override fun shouldCreateParentTask(): Boolean = true
	
	override fun getDefaultHomeDrawable(): Int = R.drawable.ic_arrow_left
	
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.prefixes_menu, menu)
		return super.onCreateOptionsMenu(menu)
	}
	
	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		// Home is routed through onBackPressed, and the item is still passed to the base handler,
		// whose result is returned.
		if (item?.itemId == android.R.id.home)
			onBackPressed()
		return super.onOptionsItemSelected(item)
	}
	
	override fun onSearchClose() {
		// Sends null so the fragment receives no query once the search view closes.
		countriesPhoneFragment?.search(null)
	}
}

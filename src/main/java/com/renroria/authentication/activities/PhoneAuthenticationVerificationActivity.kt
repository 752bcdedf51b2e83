/*
 * Hosts the code-verification fragment, adding it with the launching intent's extras on first
 * creation. After recreation it is looked up through the fragment manager's getFragment, using the
 * saved bundle and the same key that serves as its tag. The toolbar shows an up arrow and a fixed
 * title.
 */
package com.renroria.authentication.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import com.renroria.R
import com.renroria.authentication.fragments.PhoneAuthenticationVerificationFragment
import com.renroria.base.activities.BaseToolbarActivity

class PhoneAuthenticationVerificationActivity : BaseToolbarActivity() {
	private var phoneAuthenticationVerificationFragment:
			PhoneAuthenticationVerificationFragment? = null
	
	override fun getActivityLayout(): Int = R.layout.activity_phone_authentication_verification
	
	override fun getMainClass(): Class<*> = PhoneAuthenticationVerificationActivity::class.java
	
	override fun shouldCreateParentTask(): Boolean = true
	
	override fun init(savedInstanceState: Bundle?) {
		if (savedInstanceState != null)
			phoneAuthenticationVerificationFragment =
					supportFragmentManager.getFragment(savedInstanceState,
					"phone_authentication_verification_fragment") as
							PhoneAuthenticationVerificationFragment?
		else {
			phoneAuthenticationVerificationFragment = PhoneAuthenticationVerificationFragment()
			phoneAuthenticationVerificationFragment?.arguments = intent.extras
			phoneAuthenticationVerificationFragment?.let {
				supportFragmentManager.beginTransaction()
						.add(R.id.phone_authentication_verification_wrapper, it,
								"phone_authentication_verification_fragment").commit()
			}
		}
	}
	
	override fun onSaveInstanceState(outState: Bundle?) {
		super.onSaveInstanceState(outState)
		if (outState != null)
			// The fragment writes its own state into the activity's outgoing bundle.
			phoneAuthenticationVerificationFragment?.onSaveInstanceState(outState)
	}
	
	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		if (item?.itemId == android.R.id.home)
			// Home routes through onBackPressed before the base handler also sees the item.
			onBackPressed()
		return super.onOptionsItemSelected(item)
	}
	
	override fun setToolbarContent() {
		// The up arrow is enabled only when a support action bar exists.
		supportActionBar?.let {
			it.setDisplayHomeAsUpEnabled(true)
		}
		val actionBarTitle: String = this.getString(R.string.phone_number_verification_screen_title)
		// A toolbar without this title view leaves the text unset.
		val txtToolbarTitle: TextView? = mToolbar.findViewById(R.id.toolbar_title) as TextView?
		txtToolbarTitle?.text = actionBarTitle
	}
}

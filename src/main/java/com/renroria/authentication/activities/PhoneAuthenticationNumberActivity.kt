/*
 * Hosts the phone-number entry fragment, adding it with the intent's extras on first creation and
 * reusing it after recreation. Back presses are offered to the fragment first, which can consume
 * them. The toolbar title depends on the requestCode extra, telling a number change apart from a
 * login.
 */
package com.renroria.authentication.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import com.core.authentication.PhoneAuthenticationVerificationPresenter
import com.renroria.R
import com.renroria.authentication.fragments.PhoneAuthenticationNumberFragment
import com.renroria.base.activities.BaseToolbarActivity

class PhoneAuthenticationNumberActivity : BaseToolbarActivity() {
	/**
	 * Null before init or when the restored lookup finds nothing, so every use goes through a safe
	 * call.
	 */
	private var phoneAuthenticationNumberFragment: PhoneAuthenticationNumberFragment? = null
	
	override fun getActivityLayout(): Int = R.layout.activity_phone_authentication_number
	
	override fun getMainClass(): Class<*> = PhoneAuthenticationNumberActivity::class.java
	
	override fun shouldCreateParentTask(): Boolean = true
	
	override fun init(savedInstanceState: Bundle?) {
		if (savedInstanceState != null)
			phoneAuthenticationNumberFragment =
					supportFragmentManager.findFragmentByTag(
					"phone_authentication_number_fragment") as
							PhoneAuthenticationNumberFragment?
		else {
			phoneAuthenticationNumberFragment = PhoneAuthenticationNumberFragment()
			phoneAuthenticationNumberFragment?.arguments = intent.extras
			phoneAuthenticationNumberFragment?.let {
				supportFragmentManager.beginTransaction()
						.add(R.id.phone_authentication_number_wrapper, it,
								"phone_authentication_number_fragment").commit()
			}
		}
	}
	
	override fun onSaveInstanceState(outState: Bundle?) {
		super.onSaveInstanceState(outState)
		if (outState != null)
			// Also keeps the fragment's own state in the activity bundle; init finds it by tag.
			phoneAuthenticationNumberFragment?.onSaveInstanceState(outState)
	}
	
	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		// Home goes through the onBackPressed override below, so the fragment gets first say
		// before the base handler sees the item.
		if (item?.itemId == android.R.id.home)
			onBackPressed()
		return super.onOptionsItemSelected(item)
	}
	
	override fun onBackPressed() {
		phoneAuthenticationNumberFragment?.let {
			// A true return means the fragment handled back itself, so the activity stays open.
			if (it.onBackPressed()) return
		}
		super.onBackPressed()
	}
	
	/**
	 * Any requestCode other than the change-number constant, not only the login one, yields the
	 * login-screen title.
	 */
	override fun setToolbarContent() {
		// request code 110 means the number is being changed, 108 (default) is login
		val actionBarTitle: String = if (
				intent.getIntExtra("requestCode", PhoneAuthenticationVerificationPresenter.REQUEST_PHONE_AUTHENTICATION) == PhoneAuthenticationVerificationPresenter.REQUEST_CHANGE_PHONE_NUMBER)
			this.getString(R.string.change_number_screen_title)
		else this.getString(R.string.phone_number_auth_screen_title)
		// If the toolbar has no view with this id, the title is simply left unset.
		val txtToolbarTitle: TextView? = mToolbar.findViewById(R.id.toolbar_title) as TextView?
		txtToolbarTitle?.text = actionBarTitle
	}
}

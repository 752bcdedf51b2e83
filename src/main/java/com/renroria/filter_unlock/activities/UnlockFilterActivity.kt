/*
 * Hosts an UnlockFilterFragment inside unlock_filter_fragment_wrapper under a toolbar titled from
 * unlock_filter_screen_title. On first creation it builds the fragment, passes it the intent
 * extras as arguments and adds it under a fixed tag. On recreation it finds that fragment again by
 * the same tag instead of adding a second copy.
 */
package com.renroria.filter_unlock.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import com.renroria.R
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.filter_unlock.fragments.UnlockFilterFragment

class UnlockFilterActivity:BaseToolbarActivity() {
    private var unlockFilterFragment: UnlockFilterFragment? = null


    override fun init(savedInstanceState: Bundle?) {
        if (null != savedInstanceState) {
            // The fragment manager restores fragments it added earlier, so this tag lookup returns
            // the instance added on first creation.
            unlockFilterFragment = supportFragmentManager.findFragmentByTag("unlock_filter_fragment") as UnlockFilterFragment
        } else {
            this.unlockFilterFragment = UnlockFilterFragment()
            unlockFilterFragment?.arguments = intent.extras
            this.unlockFilterFragment?.let { fragment ->
                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.unlock_filter_fragment_wrapper, fragment, "unlock_filter_fragment")
                    .commit()
            }
        }
    }

    override fun getMainClass(): Class<*> {
        return UnlockFilterActivity::class.java
    }

    override fun shouldCreateParentTask(): Boolean {
        return false
    }

    /**
     * The fragment is given the same bundle before super runs, so its state goes into the
     * activity's saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        if (null != outState) {

            unlockFilterFragment?.onSaveInstanceState(outState)
        }

        super.onSaveInstanceState(outState)
    }

    override fun getActivityLayout(): Int {
        return R.layout.activity_unlock_filter
    }

    override fun setToolbarContent() {
        mToolbar.findViewById<TextView>(R.id.toolbar_title)?.text =
            getString(R.string.unlock_filter_screen_title)
    }

    /**
     * The home button triggers back navigation, and the item is then still passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Shows a web page inside a toolbar screen by hosting a WebPageFragment. On a fresh start, init
 * builds the fragment, hands it the intent extras as arguments and adds it under
 * WebPageFragment.TAG. On recreation, it finds the existing fragment by that tag instead. The
 * toolbar title view can be filled in two ways: setToolbarContent writes the app name, while
 * setTitle writes the extras' "title" value.
 */
package com.renroria.webpage.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.renroria.R
import com.renroria.base.activities.BaseToolbarActivity
import com.renroria.webpage.fragments.WebPageFragment

class WebPageActivity : BaseToolbarActivity() {

    private lateinit var webPageFragment: WebPageFragment


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's home (up) button is handled as a back press, and the item is still passed
        // on to the base class.
        item?.itemId?.let {
            if (it == android.R.id.home) {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setTitle(extras: Bundle?) {
        if (mToolbar != null && extras != null) {
            val view = mToolbar.findViewById<TextView>(R.id.toolbar_title)
            // If the extras have no "title" entry, the title text is set to null.
            view.text = extras["title"]?.toString()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // After recreation, the fragment manager has already restored the fragment, so it is
            // looked up by tag rather than added twice; the cast throws if no fragment carries
            // that tag.
            webPageFragment = supportFragmentManager.findFragmentByTag(WebPageFragment.TAG) as WebPageFragment
        } else {
            webPageFragment = WebPageFragment()
            webPageFragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(R.id.web_page_fragment_wrapper, webPageFragment, WebPageFragment.TAG).commit()
        }
        setTitle(intent.extras)
    }

    override fun getMainClass(): Class<*> {
        return WebPageActivity::class.java
    }

    override fun setToolbarContent() {
        if (mToolbar != null) {
            val view = mToolbar.findViewById<TextView>(R.id.toolbar_title)
            view.text = getString(R.string.app_name)
        }
    }

    override fun getActivityLayout(): Int {
        return R.layout.activity_web_page
    }

    override fun shouldCreateParentTask(): Boolean {
        return false
    }
}

/*
 * Fragment view for a web page presenter. init reads the "type" argument and asks the shared
 * WebPagePresenter to load either a URL or HTML. The presenter answers through the
 * WebPageContract.View callbacks, of which only showPage acts, by loading the URL into the
 * WebView. The view is attached to and detached from the presenter under an id.
 */
package com.renroria.webpage.fragments

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.core.webpage.WebPageContract
import com.core.webpage.WebPagePresenter
import com.renroria.R
import com.renroria.base.fragments.BaseFragment

class WebPageFragment : BaseFragment(), WebPageContract.View {

    var webView: WebView? = null


    override fun init(rootView: View?, savedInstanceState: Bundle?) {

        // If rootView is null, webView stays null and showPage later does nothing.
        webView = rootView?.findViewById<WebView>(R.id.web_view)
        arguments?.getString("type")?.let {
            when (it) {
                "url" -> {
                    // The content is read from the argument whose key equals the type value, so
                    // type "url" reads arguments["url"]. Any other type value loads nothing.
                    WebPagePresenter.getInstance().loadWebPage(arguments?.getString(it))
                }
                "html" -> {
                    WebPagePresenter.getInstance().loadHtml(arguments?.getString(it))
                }
            }
        }
    }

    override fun showError(errorType: Int) {

    }

    override fun showError(error: String?) {

    }

    override fun showMessage(messageType: Int) {

    }

    override fun showMessage(message: String?) {
    }

    override fun showPage(url: String?) {
        url?.let { webView?.loadUrl(it) }
    }

    override fun showPageHtml(page: String?) {

    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_web_page
    }

    override fun attachViewToPresenter(id: String) {
        WebPagePresenter.getInstance().attachView(this, id)
    }

    override fun detachViewFromPresenter(id: String) {
        WebPagePresenter.getInstance().detachView(id)
    }

    companion object {
        const val TAG = "web_page_fragment"
    }


}

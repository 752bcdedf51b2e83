/*
 * Relays URL and HTML load requests from one shared presenter instance to whichever view is
 * attached.
 */
package com.core.webpage

import com.core.base.utils.BasePresenter

class WebPagePresenter private constructor() : BasePresenter<WebPageContract.View>(), WebPageContract.ViewAction {

    companion object {
        private val instance: WebPagePresenter = WebPagePresenter()
        @JvmStatic fun getInstance() = instance
    }

    override fun loadWebPage(url: String?) {
        // With no view attached the request is dropped, not queued or replayed later.
        if (isViewAttached())
            view?.showPage(url)
    }

    override fun loadHtml(html: String?) {
        if (isViewAttached())
            view?.showPageHtml(html)
    }
}

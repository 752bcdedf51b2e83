/*
 * Declares the view callbacks for showing a URL or raw HTML and the matching load actions.
 */
package com.core.webpage

import com.core.base.utils.BaseView

class WebPageContract {

    interface View : BaseView {
        fun showPage(url: String?)
        fun showPageHtml(page: String?)
    }

    interface ViewAction {
        fun loadWebPage(url: String?)
        fun loadHtml(html: String?)
    }
}

/*
 * Defines the filter-unlock screen's contract: View holds the display and navigation callbacks
 * (plus the auth ones from BaseAuthView), and ViewActions holds the user actions the presenter
 * handles.
 */
package com.core.unlock_filter

import com.core.base.utils.auth.BaseAuthView

class UnlockFilterContract {
    interface View : BaseAuthView {
        fun showPayment(filterTag: String)
        fun showFilterIsPurchased()
        fun showShare(userId: Long)
        fun showContacts(userId: Long)
        fun copyLink(userId: Long)
        fun showFilterPrice(filterPrice: String)
        fun showFilter(filter: Int, filterTag: String, withPayment: Boolean)
    }

    interface ViewActions {
        fun loadFilter(filter: Int)
        fun copyLink()
        fun openContacts()
        fun openShare()
        fun pay()
        fun loadFilterPrice(filterTag: String)
    }
}

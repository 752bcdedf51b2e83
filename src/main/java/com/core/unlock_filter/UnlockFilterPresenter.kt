/*
 * Presents one filter on the unlock screen and remembers the last filter id passed to loadFilter.
 * Sharing, contacts and copy-link all require a logged-in user and open the auth screen otherwise.
 * Payment and price lookup are keyed by the filter's tag. While a view is attached, the presenter
 * is registered on the Otto bus, so a purchase update can mark the stored paid filter as bought.
 * pay and the event handler both read the stored id, so loadFilter should come before them.
 */
package com.core.unlock_filter

import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.utils.BasePresenter
import com.core.base.utils.api.GenericCallback
import com.core.base.utils.auth.UserAuth
import com.core.base.utils.filters.FilterTypes
import com.core.base.utils.iap.InAppPurchaseHelper
import com.squareup.otto.Subscribe
import java.util.ArrayList

class UnlockFilterPresenter private constructor() :
    BasePresenter<UnlockFilterContract.View>(), UnlockFilterContract.ViewActions {

    companion object {
        /**
         * A single shared instance, so the stored filter id outlives any one view.
         */
        private val instance = UnlockFilterPresenter()
        fun getInstance() = instance
    }

    /**
     * Holds -1 until loadFilter runs.
     */
    private var filter = -1

    /**
     * Otto delivers posted Event values here only while the presenter is registered, and only
     * IAP_UPDATE_PURCHASES is acted on.
     */
    @Subscribe
    fun onEventReceived(event: Event) {
        when (event) {
            Event.IAP_UPDATE_PURCHASES -> {
                // Free filters never report as purchased, and the tag lookup uses the stored id.
                if (FilterTypes.isWithPayment(filter) && InAppPurchaseHelper.getInstance().isProductPurchased(FilterTypes.getFilterTagForId(filter))) {
                    view?.showFilterIsPurchased()
                }
            }
            else -> {}
        }
    }

    override fun attachView(view: UnlockFilterContract.View?, id: String) {
        super.attachView(view, id)

        // Registration happens after the view is set, so any event handled afterwards has a view
        // to update.
        BusProvider.getBus().register(this)
    }

    override fun detachView(id: String) {
        super.detachView(id)

        // Matches the registration in attachView.
        BusProvider.getBus().unregister(this)
    }

    override fun loadFilter(filter: Int) {
        this.filter = filter

        val withPayment = FilterTypes.isWithPayment(this.filter)

        view?.showFilter(filter = this.filter, filterTag = FilterTypes.getFilterTagForId(this.filter), withPayment = withPayment)
        // The filter is shown either way, and the auth screen is opened on top of it for a guest.
        if (!UserAuth.getInstance().isAuthenticated) {
            view?.showAuthScreen()
        }
    }

    override fun openShare() {
        if (UserAuth.getInstance().isAuthenticated) {
            // The logged user's server id is what the share, contacts and copy-link views receive.
            view?.showShare(UserAuth.getInstance().loggedUser.userServerId)
        }
        else {
            view?.showAuthScreen()
        }
    }

    override fun openContacts() {
        if (UserAuth.getInstance().isAuthenticated) {
            view?.showContacts(UserAuth.getInstance().loggedUser.userServerId)
        }
        else {
            view?.showAuthScreen()
        }
    }

    override fun copyLink() {
        if (UserAuth.getInstance().isAuthenticated) {
            view?.copyLink(UserAuth.getInstance().loggedUser.userServerId)
        }
        else {
            view?.showAuthScreen()
        }
    }

    override fun pay() {
        // Unlike the share actions, payment is not gated on authentication.
        view?.showPayment(FilterTypes.getFilterTagForId(filter))
    }

    /**
     * Fetches every product price and shows the one whose tag equals filterTag. For example, tags
     * "a" and "b" with filterTag "b" show b's price. If no tag matches, an empty price is shown,
     * and a null result or a failure shows nothing.
     */
    override fun loadFilterPrice(filterTag: String) {
        val callback = object : GenericCallback<ArrayList<InAppPurchaseHelper.ProductPrice>> {
            override fun success(result: ArrayList<InAppPurchaseHelper.ProductPrice>?) {
                if (result != null) {
                    for (item in result) {
                        if (item.tag == filterTag) {
                            view?.showFilterPrice(filterPrice = item.price)

                            // Returning here skips the empty-price fallback below once a match is
                            // shown.
                            return
                        }
                    }

                    view?.showFilterPrice(filterPrice = "")
                }
            }

            override fun failure(error: Exception?) {
                error?.printStackTrace()
            }
        }

        InAppPurchaseHelper.getInstance().getProductsPrices(callback)
    }
}

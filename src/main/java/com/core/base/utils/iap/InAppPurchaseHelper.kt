/*
 * Wraps the Play Billing client for one-time in-app products behind a singleton.
 * initInAppPurchaseHelper builds the client and starts its connection, and it must run before
 * getInstance or any member that touches the lateinit fields. Purchase updates from the client go
 * to sendPurchasesToServer, which first stores the bought SKUs locally through UnlockUtils and
 * then posts indexed token, order and product fields to the Api. A reply that parses as successful
 * clears IAP_UPDATE_PURCHASES and posts it on the bus, while price lookups and purchase launches
 * go straight to the client.
 */
package com.core.base.utils.iap

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.core.base.bus.BusProvider
import com.core.base.bus.Event
import com.core.base.parsers.InAppPurchaseParser
import com.core.base.utils.UnlockUtils
import com.core.base.utils.api.Api
import com.core.base.utils.api.GenericCallback

class InAppPurchaseHelper private constructor() {
    /**
     * Set only by initBillingClient; any public method called before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    data class ProductPrice(val tag: String, val price: String)

    private fun initBillingClient(context: Context) {
        billingClient = BillingClient.newBuilder(context)
            .setListener { responseCode: Int, purchases: List<Purchase>? ->
                if (responseCode == BillingClient.BillingResponse.OK) {
                    sendPurchasesToServer(purchases)
                }
                billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            }
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                // Runs whatever responseCode setup reports.
                billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    fun isProductPurchased(skuProduct: String): Boolean {
        val result: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        // A non-zero code, like a null purchase list, yields false. For example, a cached list
        // holding "robot_filter" with skuProduct "robot_filter" yields true.
        return if (result.responseCode == 0) {
            result.purchasesList?.any { it.sku == skuProduct } ?: false
        } else {
            false
        }
    }

    private fun getProductsPrices(listener: SkuDetailsResponseListener) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(PRODUCTS_LIST)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.querySkuDetailsAsync(skuDetailsParams, listener)
    }

    /**
     * Each SkuDetails becomes a ProductPrice of its SKU and formatted price. Any non-OK code
     * reaches the callback as a generic Exception instead.
     */
    fun getProductsPrices(callback: GenericCallback<ArrayList<ProductPrice>>) {
        getProductsPrices(SkuDetailsResponseListener { responseCode: Int, skuDetailsList: List<SkuDetails> ->
            if (responseCode == BillingClient.BillingResponse.OK) {
                val products: ArrayList<ProductPrice> = skuDetailsList.map { skuDetails ->
                    ProductPrice(
                        skuDetails.sku,
                        skuDetails.price
                    )
                } as ArrayList<ProductPrice>
                callback.success(products)
            } else {
                callback.failure(Exception("Something went wrong"))
            }
        })
    }

    /**
     * Returns only the launch response code. The actual purchase result arrives later through the
     * listener set in initBillingClient.
     */
    fun payProduct(activity: Activity?, skuProduct: String): Int {
        val flowParams = BillingFlowParams.newBuilder()
            .setSku(skuProduct)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        return billingClient.launchBillingFlow(activity, flowParams)
    }

    private fun sendPurchasesToServer(purchases: List<Purchase>?) {
        // A null list stops here, so nothing is unlocked locally and nothing is posted.
        if (purchases == null) return
        // The local save happens before the network call, so unlocked items stay saved even when
        // the upload fails.
        savePurchasedProducts(purchases)
        val callback: GenericCallback<String> = object : GenericCallback<String> {
            override fun success(result: String?) {
                val parser: InAppPurchaseParser = InAppPurchaseParser.InAppPurchaseParserBuilder.builder().build()
                parser.parse(result)
                // The bus is notified only when the parser reports success. A failed parse is
                // dropped silently.
                if (parser.isSuccess) {
                    Event.IAP_UPDATE_PURCHASES.values.clear()
                    BusProvider.getBus().post(Event.IAP_UPDATE_PURCHASES)
                }
            }

            override fun failure(error: Exception?) {
                // Failures are only printed, and nothing retries the upload.
                error?.printStackTrace()
            }
        }
        val params: HashMap<String, String> = generateHashParamsFromPurchases(purchases)
        Api.getInstance().savePurchases(params, callback)
    }

    private fun savePurchasedProducts(purchases: List<Purchase>?) {
        // Keeps one entry per purchase in list order, duplicates included.
        val unlockedItems: ArrayList<String> = ArrayList()
        if (purchases != null) {
            purchases.forEach { unlockedItems.add(it.sku) }
            UnlockUtils.saveUnlockedItems(unlockedItems)
        }
    }

    /**
     * Keys carry the purchase index, so two purchases give six entries: purchase_token[0],
     * order_id[0], product_id[0], then the same three names with [1].
     */
    private fun generateHashParamsFromPurchases(purchases: List<Purchase>): HashMap<String, String> {
        val params: HashMap<String, String> = HashMap()
        purchases.forEachIndexed { index: Int, purchase: Purchase ->
            params["$TAG_PURCHASE_TOKEN[$index]"] = purchase.purchaseToken
            params["$TAG_ORDER_ID[$index]"] = purchase.orderId
            params["$TAG_PRODUCT_ID[$index]"] = purchase.sku
        }
        return params
    }

    companion object {
        /**
         * Each initInAppPurchaseHelper call replaces this with a new helper and a new client.
         */
        private lateinit var instance: InAppPurchaseHelper
        /**
         * The SKUs whose prices getProductsPrices requests.
         */
        val PRODUCTS_LIST: ArrayList<String> = arrayListOf(
            "robot_filter"
        )
        const val TAG_PURCHASE_TOKEN = "purchase_token"
        const val TAG_ORDER_ID = "order_id"
        const val TAG_PRODUCT_ID = "product_id"
        fun initInAppPurchaseHelper(context: Context) {
            instance = InAppPurchaseHelper()
            instance.initBillingClient(context)
        }

        fun getInstance(): InAppPurchaseHelper {
            return instance
        }
    }
}

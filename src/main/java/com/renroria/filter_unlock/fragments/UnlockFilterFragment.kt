/*
 * Shows one voice filter that the user can unlock, either by paying for it or by sharing an invite
 * link, copying it, or picking contacts. The fragment reads the filter id from its arguments and
 * asks the UnlockFilterPresenter singleton to load it, then reacts to View callbacks such as
 * showFilter, showShare and showPayment by updating views or starting intents.
 * attachViewToPresenter must run before the presenter can reach this view, and
 * detachViewFromPresenter releases it under the same unique id. Button clicks never act directly:
 * they go to the presenter first.
 */
package com.renroria.filter_unlock.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.core.base.utils.iap.InAppPurchaseHelper
import com.core.unlock_filter.UnlockFilterContract
import com.core.unlock_filter.UnlockFilterPresenter
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.Tracker
import com.renroria.base.utils.audio.filters.FiltersUtils
import com.renroria.base.utils.authentification.AuthenticationUtils
import com.renroria.chat.utils.FilterIconUtils
import com.renroria.contactslist.activities.ContactsActivity

/**
 * Unlock filter fragment class
 */

class UnlockFilterFragment : BaseFragment(), UnlockFilterContract.View, View.OnClickListener {

    //filter preview icon
    private var filterIcon: ImageView? = null
    //filter name
    private var filterTitle: TextView? = null
    //filter description
    private var description: TextView? = null
    //purchase button
    private var purchase: LinearLayout? = null
    //filter price
    private var price: TextView? = null
    //share button
    private var share: LinearLayout? = null
    //get unblock filter by contacts button
    private var contacts: LinearLayout? = null
    //copy invite link button
    private var copyLink: LinearLayout? = null

    /**
     * Get fragment layout
     */
    override fun getFragmentLayout(): Int {
        return R.layout.fragment_unlock_filter
    }

    /**
     * Connect fragment UI components
     */
    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        // If rootView is null every view field stays null, and all later ?. calls on them silently
        // do nothing.
        filterIcon = rootView?.findViewById(R.id.filter_icon)
        filterTitle = rootView?.findViewById(R.id.filter_title)
        description = rootView?.findViewById(R.id.description)

        purchase = rootView?.findViewById(R.id.purchase)
        // All four buttons share this fragment as their listener, so onClick tells them apart by
        // view id.
        purchase?.setOnClickListener(this)

        price = rootView?.findViewById(R.id.price)

        share = rootView?.findViewById(R.id.share)
        share?.setOnClickListener(this)

        contacts = rootView?.findViewById(R.id.contacts)
        contacts?.setOnClickListener(this)

        copyLink = rootView?.findViewById(R.id.copy)
        copyLink?.setOnClickListener(this)

        // filterId is null only when no arguments bundle was set; Bundle.getInt returns 0 when the
        // "filter" key is absent.
        val filterId = arguments?.getInt("filter")

        if (filterId != null) {
            // The result comes back through showFilter, which fills in the views found above.
            UnlockFilterPresenter.getInstance().loadFilter(filterId)
        } else {
            Toast.makeText(context, getString(R.string.error_unblock_filter_selection), Toast.LENGTH_SHORT).show()
            // With no filter to show, the hosting activity is closed right after the toast.
            activity?.finish()
        }

    }

    /**
     * Attach view UI components to presenter [UnlockFilterPresenter]
     */
    override fun attachViewToPresenter(uniqueId: String?) {
        // The presenter tracks views by uniqueId, so a null id means nothing is attached and later
        // presenter calls cannot reach this fragment.
        if (uniqueId != null) UnlockFilterPresenter.getInstance().attachView(this, uniqueId)
    }

    /**
     * Detach view UI components from presenter [UnlockFilterPresenter]
     */
    override fun detachViewFromPresenter(uniqueId: String?) {
        if (uniqueId != null) UnlockFilterPresenter.getInstance().detachView(uniqueId)
    }

    /**
     * Process click [v] from user
     */
    override fun onClick(v: View?) {
        // Ids not listed here are ignored, and each case only forwards to the presenter singleton
        // rather than acting itself.
        when (v?.id) {
            //clicked on share button
            R.id.share -> UnlockFilterPresenter.getInstance().openShare()
            //clicked on contacts button
            R.id.contacts -> UnlockFilterPresenter.getInstance().openContacts()
            //clicked on copy link button
            R.id.copy -> UnlockFilterPresenter.getInstance().copyLink()
            //clicked on purchase button
            R.id.purchase -> UnlockFilterPresenter.getInstance().pay()
        }
    }

    /**
     * Show filter preview icon and title for [filter]; if [withPayment]
     * show purchase button, otherwise show share, copy link and contacts buttons
     */
    override fun showFilter(filter: Int, filterTag: String, withPayment: Boolean) {
        // When no drawable is found, the icon from the layout stays as it is.
        val filterDrawable = FilterIconUtils.getFilterIcon(context, filter)
        if (filterDrawable != null) {
            filterIcon?.setImageDrawable(filterDrawable)
        }
        val filterName = FiltersUtils.getFilterName(filter)
        filterTitle?.text = filterName
        // The filter name is also passed as the format argument of the description string.
        description?.text = getString(R.string.unlock_filter_description, filterName)
        // The two modes never overlap: in paid mode only the purchase button shows, and its price
        // text is filled in later by showFilterPrice.
        if (withPayment) {
            loadFilterPrice(filterTag)
            purchase?.visibility = View.VISIBLE

            share?.visibility = View.GONE
            copyLink?.visibility = View.GONE
            contacts?.visibility = View.GONE
        } else {
            purchase?.visibility = View.GONE

            share?.visibility = View.VISIBLE
            copyLink?.visibility = View.VISIBLE
            contacts?.visibility = View.VISIBLE
        }
    }

    /**
     * Load product price
     */
    private fun loadFilterPrice(filterTag: String) {
        UnlockFilterPresenter.getInstance().loadFilterPrice(filterTag)
    }

    /**
     * Open display share with [userId]
     */
    override fun showShare(userId: Long) {
        Tracker.trackEvent("unlock_filter_by_sharing")
        // The invite reads "<invite_extra_text> -> <invite_link>", where userId 42 is formatted
        // into invite_link as "42"; copyLink builds the same text.
        val invite = StringBuilder(getString(R.string.invite_extra_text))
        invite.append(" -> ")
        invite.append(getString(R.string.invite_link, userId.toString()))

        val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"

        val bundle = Bundle()
        bundle.putString(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_profile_using))
        bundle.putString(android.content.Intent.EXTRA_TEXT, invite.toString())
        sharingIntent.putExtras(bundle)

        // The chooser lets the user pick the target app, and nothing opens while the fragment has
        // no context.
        if (context != null) context?.startActivity(Intent.createChooser(sharingIntent,
                context?.resources?.getString(R.string.invite_subject)))
    }

    /**
     * Open contact list
     */
    override fun showContacts(userId: Long) {
        Tracker.trackEvent("unlock_filter_by_contacts")

        val intent = Intent(context, ContactsActivity::class.java)
        val bundle = Bundle()
        // ContactsActivity is opened with select_only set to true.
        bundle.putBoolean("select_only", true)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Copy invitation link
     */
    override fun copyLink(userId: Long) {
        Tracker.trackEvent("unlock_filter_by_copy_link")

        val appName = getString(R.string.invite_subject)

        val invite = StringBuilder(getString(R.string.invite_extra_text))
        invite.append(" -> ")
        invite.append(getString(R.string.invite_link, userId.toString()))

        // If there is no context the clipboard is null and nothing is copied; the app name serves
        // as the clip label.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clip = ClipData.newPlainText(appName, invite.toString())
        clipboard?.setPrimaryClip(clip)
    }

    /**
     * Show payment screen
     */
    override fun showPayment(filterTag: String) {
        // payProduct needs a non-null activity, and filterTag is passed to it as the product
        // identifier.
        if (activity != null) InAppPurchaseHelper.getInstance().payProduct(activity!!, filterTag)
    }

    override fun showFilterPrice(filterPrice: String) {
        this.price?.text = filterPrice
    }

    override fun showAuthScreen() {
        AuthenticationUtils.startAuthScreen(activity)
    }

    override fun showFilterIsPurchased() {
        // The toast and finish are posted to the UI thread whichever thread calls this, and
        // nothing runs once the activity is gone.
        activity?.runOnUiThread {
            Toast.makeText(context, getString(R.string.item_purchased_successfully), Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }


    override fun showError(error: String?) {
    }

    override fun showError(errorType: Int) {
    }

    override fun showMessage(message: String?) {
    }

    override fun showMessage(messageType: Int) {
    }

    companion object {
        const val TAG = "unlock_filter_fragment"
    }
}

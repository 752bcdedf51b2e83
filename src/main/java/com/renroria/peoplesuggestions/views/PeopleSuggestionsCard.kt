/*
 * Shows a card of people suggestions and acts as the view for a shared presenter singleton. The
 * layout is inflated once in init. The card registers with the presenter under a per-instance
 * token when attached to a window and unregisters with the same token when detached. Most
 * presenter callbacks that touch widgets post their work to the main looper, so they can be called
 * from any thread. The card switches between the suggestion list, a discover prompt and a refresh
 * button, and sends discover and refresh clicks to a listener set by the host.
 */
package com.renroria.peoplesuggestions.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.core.base.database.models.User
import com.core.base.utils.ErrorTypes
import com.core.base.utils.Utils
import com.core.peoplesuggestions.PeopleSuggestionsContract
import com.core.peoplesuggestions.PeopleSuggestionsPresenter
import com.renroria.R
import com.renroria.base.utils.Tracker
import com.renroria.base.views.AdvancedRecyclerView
import com.renroria.base.views.FullAvatarView
import com.renroria.peoplesuggestions.adapters.PeopleSuggestionsAdapter

class PeopleSuggestionsCard: ConstraintLayout, PeopleSuggestionsContract.View {

    private var suggestionsList: AdvancedRecyclerView? = null
    private var title: TextView? = null
    private var activity: Activity? = null
    private var discoverWrapper: LinearLayout? = null
    private var discover: LinearLayout? = null
    private var close: ImageView? = null
    private var refreshList: ImageView? = null
    /**
     * Generated once per instance and passed to both attachView and detachView, so registration
     * and unregistration use the same key.
     */
    private val id: String = Utils.generateToken()
    private var adapter: PeopleSuggestionsAdapter? = null
    /**
     * Set only by show and hide, and returned by isVisible; it never changes the View's own
     * visibility.
     */
    private var visible = false
    private val mainThread = Handler(Looper.getMainLooper())
    private var fetchPeopleClickListener: OnClickListener? = null
    private var visibilityHandlerListener: OnVisibilityHandlerListener? = null

    constructor(context: Context?)
            : super(context) {
        init(context)
    }

    constructor(context: Context?, attrSet: AttributeSet?)
            : super(context, attrSet) {
        init(context)
    }

    constructor(context: Context?, attrSet: AttributeSet?, defStyleAttr: Int)
            : super(context, attrSet, defStyleAttr) {
        init(context)
    }

    /**
     * All three constructors call this, so every instance inflates the layout into itself before
     * any child lookup. suggestionsList must be found before initAdapter runs, because initAdapter
     * reaches it through safe calls and would silently leave the list without an adapter.
     */
    private fun init(context: Context?) {
        View.inflate(context, R.layout.people_suggestions_view, this)

        discoverWrapper = this.findViewById(R.id.discover_wrapper)
        discover = this.findViewById(R.id.discover)
        // The listener field is read at click time, so setOnFetchPeopleClickListener may be called
        // after construction; a null listener still lets the tracking event fire.
        discover?.setOnClickListener(object: OnClickListener {
            override fun onClick(v: View?) {
                fetchPeopleClickListener?.onClick(v)
                com.renroria.base.utils.Tracker.trackEvent("discover_people")
            }
        })
        title = this.findViewById(R.id.suggestions_top_title)
        close = this.findViewById(R.id.close)
        // Close does not hide the card directly; it only calls the presenter, and the card's flag
        // changes only if hide() is called back.
        close?.setOnClickListener {
            PeopleSuggestionsPresenter.getInstance().hide()
            com.renroria.base.utils.Tracker.trackEvent("close_discover_view")
        }
        suggestionsList = this.findViewById(R.id.suggestions_list)
        suggestionsList?.populateNoContentView(context?.getString(R.string.no_people_found),R.drawable.ic_magnify)
        initAdapter()
        refreshList = this.findViewById(R.id.refresh_list)
        refreshList?.setOnClickListener(object: OnClickListener {
            override fun onClick(v: View?) {
                fetchPeopleClickListener?.onClick(v)
            }
        })
    }

    fun setOnFetchPeopleClickListener(clickListener: OnClickListener?) {
        fetchPeopleClickListener = clickListener
    }

    private fun initAdapter() {
        this.adapter = PeopleSuggestionsAdapter(context)

        val manager = LinearLayoutManager(getContext())
        suggestionsList?.setLayoutManager(manager)
        suggestionsList?.setAdapter(adapter)
    }

    /**
     * The adapter is created during construction, so this is safe to call at any time afterwards.
     */
    fun setOnAvatarClickListener(onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        adapter?.setAvatarClickListener(onAvatarClickListener)
    }

    fun setOnVisibilityHandlerListener(listener: OnVisibilityHandlerListener) {
        visibilityHandlerListener = listener
    }

    /**
     * The card attaches itself before asking for suggestions, so it is registered when the request
     * starts.
     */
    override fun onAttachedToWindow() {
        PeopleSuggestionsPresenter.getInstance().attachView(this, id)
        PeopleSuggestionsPresenter.getInstance().initSuggestions()
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        PeopleSuggestionsPresenter.getInstance().detachView(id)
        super.onDetachedFromWindow()
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * The loading spinner is reset first. A null list is treated as no result: the list is hidden,
     * the adapter is cleared and the discover prompt is shown. An empty list keeps the list
     * visible with the no-content view and the title hidden. A list of two users shows the title
     * and the content.
     */
    override fun showSuggestions(users: ArrayList<User>?) {
        changeDiscoverButtonStatus(false)

        // A new main-looper Handler is made for each call, and sendEmptyMessage(0) runs
        // handleMessage on the main thread; the message contents are ignored.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                refreshList?.visibility = View.GONE
                title?.visibility = View.GONE

                if (users != null) {
                    suggestionsList?.visibility = View.VISIBLE
                    adapter?.setUsers(users)
                    if (users.isEmpty()) {
                        suggestionsList?.showNoContent()
                    } else {
                        title?.visibility = View.VISIBLE
                        suggestionsList?.showContent()
                    }
                    discoverWrapper?.visibility = View.GONE
                } else {
                    suggestionsList?.visibility = View.GONE
                    adapter?.setUsers(ArrayList<User>())
                    discoverWrapper?.visibility = View.VISIBLE
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun checkPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Only records the flag and notifies the host listener, which decides how to actually hide the
     * card.
     */
    override fun hide() {
        visible = false
        visibilityHandlerListener?.onHide()
    }

    override fun show() {
        visible = true
        visibilityHandlerListener?.onShow()
    }

    /**
     * Unlike most callbacks here, this one changes views without posting, so it must be called on
     * the main thread.
     */
    override fun showDiscoverPeople() {
        suggestionsList?.visibility = View.GONE
        discoverWrapper?.visibility = View.VISIBLE
        title?.visibility = View.GONE
    }

    override fun showMessage(messageType: Int) {

    }

    override fun showMessage(message: String?) {

    }

    override fun showError(error: String?) {

    }

    /**
     * An id of -1 means creation failed and shows a toast. Any other id is returned to the
     * activity as the result under "conversation_id", and the activity is finished. If setActivity
     * was never called, a valid id has no effect.
     */
    override fun openConversation(conversationLocalId: Long) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                if (conversationLocalId != -1L) {
                    val intent = Intent()
                    val bundle = Bundle()
                    bundle.putLong("conversation_id", conversationLocalId)
                    intent.putExtras(bundle)
                    activity?.setResult(Activity.RESULT_OK, intent);
                    activity?.finish()
                } else {
                    Toast.makeText(context, R.string.error_create_conversation, Toast.LENGTH_SHORT).show()
                    endCreatingConversation()
                }
            }
        }.sendEmptyMessage(0)

    }

    override fun startCreatingConversation() {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {

            }
        }.sendEmptyMessage(0)
    }

    /**
     * When loading is true the progress bar replaces the icon, and when it is false the icon comes
     * back. Both views are looked up inside the discover button on every call.
     */
    override fun changeDiscoverButtonStatus(loading: Boolean) {
        mainThread.post {
            val progress = discover?.findViewById<ProgressBar>(R.id.discover_button_progress)
            val icon = discover?.findViewById<ImageView>(R.id.discover_button_icon)
            if (loading) {
                progress?.visibility = View.VISIBLE
                icon?.visibility = View.GONE
            } else {
                progress?.visibility = View.GONE
                icon?.visibility = View.VISIBLE
            }
        }
    }

    override fun endCreatingConversation() {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {

            }
        }.sendEmptyMessage(0)
    }

    /**
     * Error types other than the remove-suggestion error are ignored without any message.
     */
    override fun showError(errorType: Int) {
        mainThread.post {
            // 3: removing a suggestion failed
            if (errorType == ErrorTypes.ERROR_REMOVE_SUGGESTION) {
                Toast.makeText(context, context?.getString(R.string.remove_suggestion_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * When the last user is removed, for example going from 1 user to 0, the list and title are
     * hidden and the refresh button appears. If the adapter is null the count check is false and
     * nothing else changes.
     */
    override fun removeSuggestion(user: User) {
        mainThread.post {
            adapter?.removeUser(user)
            if (adapter?.getItemCount() == 0) {
                suggestionsList?.visibility = View.GONE
                refreshList?.visibility = VISIBLE
                title?.visibility = GONE
            }
        }
    }

    override fun isVisible(): Boolean {
        return visible
    }

    /**
     * Implemented by the host, which is called from show and hide to carry out the actual
     * visibility change.
     */
    interface OnVisibilityHandlerListener {
        fun onShow()
        fun onHide()
    }
}

/*
 * Shows people suggestions in a vertical list and acts as a view for the shared people-suggestions
 * presenter. When the view is attached it registers with the presenter under its own token and
 * asks it to fetch if empty. The presenter then calls back to show suggestions, remove one, toggle
 * the discover spinner or open a chat. Most callbacks post their view changes through a
 * main-looper handler, so they run on the main thread whichever thread calls them. The hosting
 * activity must be supplied through setActivity before a conversation can be opened.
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
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.Button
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
import com.renroria.base.views.FullAvatarView
import com.renroria.chat.activities.ChatActivity
import com.renroria.peoplesuggestions.adapters.PeopleSuggestionsAdapter
import com.renroria.peoplesuggestions.helpers.PeopleSuggestionsHelper

class PeopleSuggestionsFlat : ConstraintLayout, PeopleSuggestionsContract.View {

    /**
     * Every callback that changes views posts through this handler, except showDiscoverPeople.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * The same token is passed to attachView and detachView, so the presenter registration can be
     * removed when this view detaches.
     */
    private val id = Utils.generateToken()
    /**
     * Needed only to start ChatActivity; it is cleared on detach, and openConversation does
     * nothing while it is null.
     */
    private var activity: Activity? = null

    private lateinit var emptyText: TextView
    private lateinit var discover: LinearLayout
    private lateinit var suggestionsList: RecyclerView
    private lateinit var refreshList: Button
    private lateinit var title: TextView
    private lateinit var refreshListSmall: TextView

    private lateinit var suggestionsAdapter: PeopleSuggestionsAdapter

    private var visibilityHandlerListener: PeopleSuggestionsCard.OnVisibilityHandlerListener? =
            null
    /**
     * Holds the state set by show and hide, not the view's actual visibility.
     */
    private var isVisible = false

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr)

    /**
     * Title and empty text start hidden until the first showSuggestions call decides between list,
     * empty and discover states. All three buttons trigger the same helper fetch.
     */
    init {
        inflate(context, R.layout.people_suggestions_flat, this)
        emptyText = findViewById(R.id.empty_text)
        emptyText.visibility = GONE
        discover = findViewById(R.id.discover)
        discover.setOnClickListener { PeopleSuggestionsHelper.fetchPeople() }
        suggestionsList = findViewById(R.id.suggestions_list)
        refreshList = findViewById(R.id.refresh_list)
        refreshList.setOnClickListener { PeopleSuggestionsHelper.fetchPeople() }
        title = findViewById(R.id.title)
        title.visibility = GONE
        refreshListSmall = findViewById(R.id.refresh_list_small)
        refreshListSmall.setOnClickListener { PeopleSuggestionsHelper.fetchPeople() }

        initAdapter()
    }

    private fun initAdapter() {
        suggestionsAdapter = PeopleSuggestionsAdapter(context)
        suggestionsList.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        suggestionsList.adapter = suggestionsAdapter
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onAttachedToWindow() {
        // Registering before fetchIfEmpty means a view is already attached when the fetch is
        // requested.
        PeopleSuggestionsPresenter.getInstance().attachView(this, id)
        PeopleSuggestionsPresenter.getInstance().fetchIfEmpty()
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Clearing the activity here stops a late openConversation from launching a chat from a
        // detached view.
        PeopleSuggestionsPresenter.getInstance().detachView(id)
        activity = null
        super.onDetachedFromWindow()
    }

    override fun startCreatingConversation() {}
    override fun endCreatingConversation() {}

    fun setOnAvatarClickListener(onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        suggestionsAdapter.setAvatarClickListener(onAvatarClickListener)
    }

    /**
     * This method handles three cases. A null list shows the discover button and clears the
     * adapter. An empty list keeps the list visible with the empty text. A non-empty list shows
     * the title and the small refresh link. The large refresh button is hidden in every case.
     */
    override fun showSuggestions(users: ArrayList<User>?) {
        // This posts its own runnable, which is queued before the one below, so the spinner resets
        // before the list state changes.
        changeDiscoverButtonStatus(false)
        mainThread.post {
            refreshList.visibility = GONE
            if (users != null) {
                suggestionsList.visibility = VISIBLE
                suggestionsAdapter.setUsers(users)
                if (users.isEmpty()) {
                    title.visibility = GONE
                    emptyText.visibility = VISIBLE
                    refreshListSmall.visibility = GONE
                } else {
                    title.visibility = VISIBLE
                    emptyText.visibility = GONE
                    refreshListSmall.visibility = VISIBLE
                }
                discover.visibility = GONE
            } else {
                title.visibility = GONE
                suggestionsList.visibility = GONE
                suggestionsAdapter.setUsers(ArrayList())
                emptyText.visibility = GONE
                discover.visibility = VISIBLE
                refreshListSmall.visibility = GONE

            }
        }
    }

    override fun checkPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun changeDiscoverButtonStatus(loading: Boolean) {
        mainThread.post {
            // Both lookups are null-safe, so a layout without these children simply skips the
            // swap.
            val progress = discover.findViewById<ProgressBar>(R.id.discover_button_progress)
            val icon = discover.findViewById<ImageView>(R.id.discover_button_icon)
            if (loading) {
                progress?.visibility = View.VISIBLE
                icon?.visibility = View.GONE
            } else {
                progress?.visibility = View.GONE
                icon?.visibility = View.VISIBLE
            }
        }
    }

    override fun openConversation(conversationLocalId: Long) {
        mainThread.post {
            // A value of -1 means the conversation could not be created. Any other value is passed
            // to ChatActivity as a string under "conversation_id".
            if (conversationLocalId != -1L) {
                val activity = activity ?: return@post
                val intent = Intent(activity, ChatActivity::class.java)
                val bundle = Bundle()
                bundle.putString("conversation_id", conversationLocalId.toString())
                intent.putExtras(bundle)

                activity.startActivity(intent)
            } else {
                context?.let {
                    Toast.makeText(it, R.string.error_create_conversation, Toast.LENGTH_SHORT).show()
                    // This is reached only when context is non-null. In this class it is an empty
                    // override.
                    endCreatingConversation()
                }
            }
        }
    }

    override fun showMessage(message: String?) {}
    override fun showMessage(messageType: Int) {}
    override fun showError(error: String?) {}

    /**
     * Only the flag changes and the listener, if one is set, is notified. No view visibility is
     * changed here.
     */
    override fun hide() {
        isVisible = false
        visibilityHandlerListener?.onHide()
    }

    override fun show() {
        isVisible = true
        visibilityHandlerListener?.onShow()
    }

    /**
     * Unlike the other updaters, this changes views directly rather than posting, so it has to be
     * called on the main thread. It leaves both refresh controls as they were.
     */
    override fun showDiscoverPeople() {
        suggestionsList.visibility = GONE
        title.visibility = GONE
        emptyText.visibility = GONE
        discover.visibility = VISIBLE
    }

    override fun showError(errorType: Int) {
        // All other error types are ignored.
        mainThread.post {
            // 3: removing a suggestion failed
            if (errorType == ErrorTypes.ERROR_REMOVE_SUGGESTION) {
                Toast.makeText(context, context?.getString(R.string.remove_suggestion_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun removeSuggestion(user: User) {
        mainThread.post {
            suggestionsAdapter.removeUser(user)
            // After the last suggestion is removed, the large refresh button replaces the list.
            // The empty text is not shown in this path.
            if (suggestionsAdapter.itemCount == 0) {
                suggestionsList.visibility = GONE
                refreshList.visibility = VISIBLE
                title.visibility = GONE
                refreshListSmall.visibility = GONE
            }
        }
    }

    /**
     * This returns the flag from show and hide, so a view that is on screen can still report
     * false.
     */
    override fun isVisible(): Boolean {
        return isVisible
    }
}

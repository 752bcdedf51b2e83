/*
 * Shows the current user's blocked accounts and lets each one be unblocked. init builds a
 * full-screen avatar overlay, sets up the list adapter with this fragment as both row listener and
 * avatar listener, and asks the shared BlockedUsersPresenter to load users. The base fragment
 * attaches and detaches this view through the presenter under a unique id. The presenter answers
 * through showBlockedUsers and removeUserFromList, and both post their work to the main thread. An
 * unblock tap only forwards the request to the presenter; the row disappears later, when the
 * presenter reports the removal.
 */
package com.renroria.block.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewGroup

import com.core.base.database.models.User
import com.core.block.BlockedUsersContract
import com.core.block.BlockedUsersPresenter
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.views.AdvancedRecyclerView
import com.renroria.base.views.FullAvatarView
import com.renroria.block.adapters.BlockedUsersAdapter
import com.renroria.block.interfaces.BlockUsersListeners

class BlockedUsersFragment : BaseFragment(), BlockedUsersContract.View, BlockUsersListeners.OnUnblockUserListener, FullAvatarView.FullAvatarBuilder.OnAvatarClickListener {

    override fun getFragmentLayout(): Int = R.layout.fragment_blocked_users

    private lateinit var blockedUsersList: AdvancedRecyclerView
    private lateinit var adapter: BlockedUsersAdapter

    private var fullAvatarView: FullAvatarView? = null

    /**
     * Presenter callbacks may arrive off the main thread, so every view change they cause is
     * posted through this handler.
     */
    private val mainThread: Handler = Handler(Looper.getMainLooper())

    override fun init(rootView: View, savedInstanceState: Bundle?){
        blockedUsersList = rootView.findViewById(R.id.blocked_users_list)

        fullAvatarView = FullAvatarView.FullAvatarBuilder.buildFullAvatarView(context)
        // The overlay is attached to the activity's root once here, and is later only shown over
        // the screen from onAvatarClick.
        fullAvatarView?.apply { FullAvatarView.FullAvatarBuilder.addToRoot(activity, this) }

        initAdapter()

        // Loading starts as soon as the views exist; the result comes back through
        // showBlockedUsers.
        BlockedUsersPresenter.getInstance().loadUsers()

    }

    override fun attachViewToPresenter(uniqueId: String) {
        BlockedUsersPresenter.getInstance().attachView(this, uniqueId)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        BlockedUsersPresenter.getInstance().detachView(uniqueId)
    }

    private fun initAdapter(){
        adapter = BlockedUsersAdapter(context, this, this)
        val layoutManager = LinearLayoutManager(context)
        blockedUsersList.layoutManager = layoutManager
        blockedUsersList.setAdapter(adapter)
    }

    override fun showBlockedUsers(users: ArrayList<User>?) {
        mainThread.post {
            // An answer that arrives after this fragment left its activity (e.g. on a rotation)
            // is shown by the fragment that replaced it.
            if (!isAdded) return@post
            // Stops the list's loading state whichever branch follows, including for an empty
            // result.
            blockedUsersList.finishLoadMore()

            if (users.isNullOrEmpty()){
                blockedUsersList.populateNoContentView(getString(R.string.empty_blocked_users_list), R.drawable.ic_blocked_user)
                blockedUsersList.showNoContent()
                // The adapter is also cleared, so rows from an earlier load do not remain behind
                // the empty-state view.
                adapter.setUsers(ArrayList())
            } else {
                blockedUsersList.showContent()
                adapter.setUsers(users)
            }
        }
    }

    override fun removeUserFromList(user: User) {
        mainThread.post {
            if (!isAdded) return@post
            adapter.removeUser(user)

            // Once the last blocked user is removed, the list switches to the same empty state
            // that an empty load shows.
            if (adapter.itemCount == 0){
                blockedUsersList.populateNoContentView(getString(R.string.empty_blocked_users_list), R.drawable.ic_blocked_user)
                blockedUsersList.showNoContent()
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

    override fun onAvatarClick(imageUrl: String, name: String, username: String?, userServerId: Long?, showStartConversation: Boolean, avatarView: View) {
        activity?.let {
            fullAvatarView?.apply {
                val window = it.window
                val decorView = window.decorView
                // The window's root view serves as the container in which the enlarged avatar is
                // shown.
                val root = decorView.rootView as ViewGroup
                showAvatar(imageUrl, name, username, userServerId, showStartConversation, avatarView, root)
            }
        }
    }

    override fun unblockUser(user: User) {
        // The presenter performs the unblock and then calls removeUserFromList, which is what
        // takes the row off the screen.
        BlockedUsersPresenter.getInstance().unblockUser(user)
    }

    companion object {

        /**
         * The activity adds the fragment under this tag and finds it again after recreation, so
         * both sides must use this constant.
         */
        const val TAG = "blocked_users_fragment"

    }

}

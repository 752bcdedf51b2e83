/*
 * Shows the friends that can be added to a group conversation, and sends the chosen ones to the
 * shared AddFriendsGroupPresenter singleton. init reads the conversation id and excluded user ids
 * from the arguments, hands them to the presenter, then asks it to load friends. The presenter
 * answers through the View callbacks below, and each one posts its UI work to the main looper.
 * Adapter selection changes show or hide the done button. Tapping done sends the selected users to
 * the presenter, and a successful result finishes the activity with RESULT_OK.
 */
package com.renroria.people.fragments

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.core.base.database.models.User
import com.core.base.utils.api.ApiBaseResponse
import com.core.friends.AddFriendsGroupContract
import com.core.friends.AddFriendsGroupPresenter
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.views.AdvancedRecyclerView
import com.renroria.base.views.LoadingWrapper
import com.renroria.people.adapters.AddFriendsGroupAdapter
import com.renroria.people.interfaces.OnFriendSelectListener
import com.renroria.people.view_models.UserViewModel

class AddFriendsGroupFragment: BaseFragment(), AddFriendsGroupContract.View, OnFriendSelectListener {

    var loadingWrapper: LoadingWrapper? = null
    var friendsList: AdvancedRecyclerView? = null
    var adapter: AddFriendsGroupAdapter? = null

    var done: Button? = null

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_add_friends_group
    }

    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        loadingWrapper = rootView?.findViewById(R.id.loading_wrapper)
        friendsList = rootView?.findViewById(R.id.users_list)

        done = rootView?.findViewById(R.id.action_done)
        // Unwraps each selected view model to its User; with no adapter an empty list is sent.
        done?.setOnClickListener {
            val selectedFriends = ArrayList<User>()
            for (selected in adapter?.getSelectedUsers() ?: arrayListOf()){
                selectedFriends.add(selected.user)
            }
            AddFriendsGroupPresenter.getInstance().addFriends(selectedFriends)
        }

        // The adapter must exist before loadFriends, or the callbacks' adapter?. calls would
        // silently drop the results.
        initAdapter()

        val args = arguments
        // Only a null arguments bundle yields the -1 fallback, which closes the activity below.
        val conversationId = args?.getLong("id") ?: -1L
        if (conversationId == -1L){
            this.activity?.finish()
        }

        AddFriendsGroupPresenter.getInstance().setConversationGroupId(conversationId)
        // Missing excluded ids become an empty LongArray, so the presenter always receives an
        // array.
        AddFriendsGroupPresenter.getInstance().setExcludedUsers(args?.getLongArray("excluded_users") ?: arrayListOf<Long>().toLongArray())
        AddFriendsGroupPresenter.getInstance().loadFriends()
    }

    /**
     * The presenter keeps views by id; detachViewFromPresenter must pass the same id to remove
     * this fragment.
     */
    override fun attachViewToPresenter(id: String) {
        AddFriendsGroupPresenter.getInstance().attachView(this, id)
    }

    override fun detachViewFromPresenter(id: String) {
        AddFriendsGroupPresenter.getInstance().detachView(id)
    }

    /**
     * Initialize the adapter.
     */
    private fun initAdapter() {
        adapter = AddFriendsGroupAdapter(context, this)
        val layoutManager = LinearLayoutManager(context)
        friendsList?.layoutManager = layoutManager
        friendsList?.setAdapter(adapter)
    }

    override fun closeActivity() {
        this.activity?.finish()
    }

    override fun showAfterFriendsAdded(response: ApiBaseResponse) {
        // An anonymous Handler bound to the main looper plus sendEmptyMessage(0) runs
        // handleMessage exactly once on the main thread, whichever thread the presenter called
        // from. The other callbacks use the same pattern.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                // A null success counts as failure, because only true takes the success branch.
                if (response.success != true){
                    showError(getString(R.string.add_members_error))
                }else{
                    Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                    // RESULT_OK is set before finish so the calling activity receives it.
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun showMoreFriends(friends: ArrayList<User>) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                // Adds a further page of friends to those already in the adapter, with no
                // empty-state check.
                adapter?.addUsers(UserViewModel.buildUserViewModelArray(friends))
            }
        }.sendEmptyMessage(0)
    }

    override fun showFriends(friends: ArrayList<User>) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                val users = UserViewModel.buildUserViewModelArray(friends)
                // An empty result swaps in the no-content placeholder. In both branches the
                // adapter still receives the list.
                if (users.isEmpty()){
                    friendsList?.populateNoContentView(getString(R.string.no_content_friend_list), R.drawable.ic_three_group)
                    friendsList?.showNoContent()
                }else{
                    friendsList?.showContent()
                }
                adapter?.setUsers(users)
                // The first full load always hides the loading overlay.
                loadingWrapper?.visibility = View.GONE
            }
        }.sendEmptyMessage(0)
    }

    override fun showSearchedFriends(searchedUsers: ArrayList<User>) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                // Search results go to a separate adapter method from the full list.
                adapter?.showSearchedUsers(UserViewModel.buildUserViewModelArray(searchedUsers))
            }
        }.sendEmptyMessage(0)
    }

    override fun showMessage(message: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }.sendEmptyMessage(0)
    }

    override fun showMessage(messageType: Int) {
        // Intentionally empty; messages are shown through showMessage(String?).
    }

    override fun showError(errorType: Int) {
        // Intentionally empty; errors are shown through showError(String?).
    }

    override fun showError(error: String?) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            }
        }.sendEmptyMessage(0)
    }

    override fun updateLoading(loading: Boolean) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message?) {
                if (loading){
                    loadingWrapper?.visibility = View.VISIBLE
                }else{
                    loadingWrapper?.visibility = View.GONE
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun onFriendSelect() {
        // With no adapter the expression is false and done stays visible. With an adapter, zero
        // selected users hides done and one or more shows it.
        if (adapter?.getSelectedUsers()?.isEmpty() ?: false){
            done?.visibility = View.GONE;
        }else{
            done?.visibility = View.VISIBLE;
        }
    }

    companion object {
        const val TAG = "add_friends_group_fragment"
    }
}

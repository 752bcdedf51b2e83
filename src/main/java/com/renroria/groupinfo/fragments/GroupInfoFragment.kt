/*
 * Serves as the view for a group's info screen. It binds the layout's widgets, sends user actions
 * such as the mute toggle, search, add friends, photo pick and save to the singleton
 * GroupInfoPresenter, and renders what the presenter pushes back. Most view callbacks wrap their
 * data in a small handler bound to the main looper and post an empty message, so widgets are
 * touched on the UI thread whichever thread calls them. Changing the photo takes three steps:
 * permission request 3, then the Matisse picker (103), then a UCrop crop. That crop stores
 * photoUri, which saveGroupInfo later reads. init must run first, because it binds the widgets and
 * asks the presenter to load the conversation.
 */
package com.renroria.groupinfo.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.ColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.core.base.database.models.Conversation
import com.core.base.database.models.User
import com.core.base.utils.ErrorTypes
import com.core.base.utils.api.ApiBaseResponse
import com.core.groupinfo.GroupInfoContract
import com.core.groupinfo.GroupInfoPresenter
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.fragments.BaseFragment
import com.renroria.base.utils.PathUtil
import com.renroria.base.utils.authentification.AuthenticationUtils
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.utils.views.UtilsViews
import com.renroria.base.views.FullAvatarView
import com.renroria.groupinfo.adapters.MembersAdapter
import com.renroria.groupinfo.interfaces.OnGroupInfoToolbarChange
import com.renroria.people.activities.AddFriendsGroupActivity
import com.yalantis.ucrop.UCrop
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.PicassoEngine

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements both the presenter's view contract and the full-avatar click callback, so the
 * presenter and avatar views call straight into this fragment.
 */
class GroupInfoFragment : BaseFragment(), GroupInfoContract.View, FullAvatarView.FullAvatarBuilder.OnAvatarClickListener {
    internal var toolbarChangeListener: OnGroupInfoToolbarChange? = null

    private var scrollWrapper: NestedScrollView? = null
    internal var groupIcon: ImageView? = null
    internal var groupIconEdit: ImageView? = null
    internal var groupNameWrapper: TextInputLayout? = null
    internal var groupNameIcon: ImageView? = null
    internal var groupName: TextInputEditText? = null
    internal var muteNotification: SwitchCompat? = null
    private var membersCountWrapper: RelativeLayout? = null
    internal var membersCount: TextView? = null
    private var search: EditText? = null
    private var searchIcon: ImageView? = null
    internal var addMoreFriendsWrapper: LinearLayout? = null
    internal var membersList: RecyclerView? = null
    internal var membersAdapter: MembersAdapter? = null
    internal var leaveGroup: LinearLayout? = null
    internal var deleteGroup: LinearLayout? = null
    /**
     * Set only when a crop returns RESULT_OK with an output uri. Null means saveGroupInfo sends no
     * new photo.
     */
    private var photoUri: Uri? = null


    /**
     * Built and attached to the activity's root in init. onAvatarClick shows avatars through it
     * only when it is non-null.
     */
    internal var fullAvatarView: FullAvatarView?=null

    companion object {
        const val TAG = "group_info_fragment"
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_group_info
    }

    /**
     * Builds and attaches the avatar overlay before binding views. It then reads the conversation
     * id and either loads it or reports an error and finishes the activity.
     */
    override fun init(rootView: View?, savedInstanceState: Bundle?) {
        fullAvatarView = FullAvatarView.FullAvatarBuilder.buildFullAvatarView(context)
        fullAvatarView?.let { FullAvatarView.FullAvatarBuilder.addToRoot(activity, it) }

        var conversationId: Long? = null
        scrollWrapper = rootView?.findViewById(R.id.scroll_wrapper)
        groupIcon = rootView?.findViewById(R.id.group_photo)
        groupIconEdit = rootView?.findViewById(R.id.group_photo_edit)
        groupNameWrapper = rootView?.findViewById(R.id.group_name_wrapper)
        groupNameIcon = rootView?.findViewById(R.id.group_name_icon)
        groupName = rootView?.findViewById(R.id.group_name)
        muteNotification = rootView?.findViewById(R.id.mute_notifications)
        // The click fires after the switch has toggled, so isChecked is the new state. A missing
        // switch saves false.
        muteNotification?.setOnClickListener(View.OnClickListener { GroupInfoPresenter.getInstance().saveMuteSetting(muteNotification?.isChecked ?: false) })
        membersCountWrapper = rootView?.findViewById(R.id.members_count_wrapper)
        // Tapping the member count goes to a listener object; the search icon has no listener
        // here.
        membersCountWrapper?.setOnClickListener(MembersCountClickListener)
        membersCount = rootView?.findViewById(R.id.members_count)
        search = rootView?.findViewById(R.id.search_input)
        searchIcon = rootView?.findViewById(R.id.search_icon)
        addMoreFriendsWrapper = rootView?.findViewById(R.id.add_more_friends_wrapper)
        addMoreFriendsWrapper?.setOnClickListener(AddMoreFriendsClickListener)
        membersList = rootView?.findViewById(R.id.members_list)
        leaveGroup = rootView?.findViewById(R.id.leave_group_wrapper)
        deleteGroup = rootView?.findViewById(R.id.delete_group_wrapper)

        // Bundle.getLong returns 0 for a missing key, so any non-null arguments give a non-null
        // id. For example, arguments without "conversation_id" load conversation 0. Only null
        // arguments reach the error branch.
        if (arguments != null) {
            conversationId = arguments!!.getLong("conversation_id")
        }
        if (conversationId != null) {
            GroupInfoPresenter.getInstance().loadConversation(conversationId)
            // Each call adds new text watchers. The watchers are registered only in this success
            // branch, so a failed load leaves the inputs unwatched.
            setInputsDataChanged()
        } else {
            showError(getString(R.string.conversation_id_null))
            activity?.finish()
        }
    }

    /**
     * The getters and setters only read or replace references. A view set through a setter gets
     * none of the listeners or watchers that init attached to the original.
     */
    fun getGroupIcon(): ImageView? {
        return groupIcon
    }

    fun setGroupIcon(groupIcon: ImageView?) {
        this.groupIcon = groupIcon
    }

    fun getGroupIconEdit(): ImageView? {
        return groupIconEdit
    }

    fun setGroupIconEdit(groupIconEdit: ImageView?) {
        this.groupIconEdit = groupIconEdit
    }

    fun getGroupNameWrapper(): TextInputLayout? {
        return groupNameWrapper
    }

    fun setGroupNameWrapper(groupNameWrapper: TextInputLayout?) {
        this.groupNameWrapper = groupNameWrapper
    }

    fun getGroupNameIcon(): ImageView? {
        return groupNameIcon
    }

    fun setGroupNameIcon(groupNameIcon: ImageView?) {
        this.groupNameIcon = groupNameIcon
    }

    fun getGroupName(): TextInputEditText? {
        return groupName
    }

    fun setGroupName(groupName: TextInputEditText?) {
        this.groupName = groupName
    }

    fun getMuteNotification(): SwitchCompat? {
        return muteNotification
    }

    fun setMuteNotification(muteNotification: SwitchCompat?) {
        this.muteNotification = muteNotification
    }

    fun getMembersCount(): TextView? {
        return membersCount
    }

    fun setMembersCount(membersCount: TextView?) {
        this.membersCount = membersCount
    }

    fun getSearch(): EditText? {
        return search
    }

    fun setSearch(search: EditText?) {
        this.search = search
    }

    fun getSearchIcon(): ImageView? {
        return searchIcon
    }

    fun setSearchIcon(searchIcon: ImageView?) {
        this.searchIcon = searchIcon
    }

    fun getAddMoreFriendsWrapper(): LinearLayout? {
        return addMoreFriendsWrapper
    }

    fun setAddMoreFriendsWrapper(addMoreFriendsWrapper: LinearLayout?) {
        this.addMoreFriendsWrapper = addMoreFriendsWrapper
    }

    fun getMembersList(): RecyclerView? {
        return membersList
    }

    fun setMembersList(membersList: RecyclerView?) {
        this.membersList = membersList
    }

    fun getMembersAdapter(): MembersAdapter? {
        return membersAdapter
    }

    fun setMembersAdapter(membersAdapter: MembersAdapter?) {
        this.membersAdapter = membersAdapter
    }

    fun getLeaveGroup(): LinearLayout? {
        return leaveGroup
    }

    fun setLeaveGroup(leaveGroup: LinearLayout?) {
        this.leaveGroup = leaveGroup
    }

    fun getDeleteGroup(): LinearLayout? {
        return deleteGroup
    }

    fun setDeleteGroup(deleteGroup: LinearLayout?) {
        this.deleteGroup = deleteGroup
    }

    fun getFullAvatarView(): FullAvatarView? {
        return fullAvatarView
    }

    fun setFullAvatarView(fullAvatarView: FullAvatarView?) {
        this.fullAvatarView = fullAvatarView
    }

    fun getToolbarChangeListener(): OnGroupInfoToolbarChange? {
        return toolbarChangeListener
    }

    fun setToolbarChangeListener(toolbarChangeListener: OnGroupInfoToolbarChange?) {
        this.toolbarChangeListener = toolbarChangeListener
    }

    override fun removeMemberWithId(userId: Long) {
        // The user id travels in the handler's constructor. The empty message only triggers its
        // handleMessage on the main thread.
        RemoveMemberWithIdHandler(this,userId, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun closeActivity() {
        // Checks activity when the message runs, not when it is posted, because the fragment may
        // have been detached in between.
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (activity != null) {
                    activity?.finish()
                }
            }
        }.sendEmptyMessage(0)
    }

    override fun setMuteSetting(mute: Boolean) {
        SetMuteSettingHandler(this,mute, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    /**
     * Request code 107 is matched in onActivityResult, which tells the presenter more friends were
     * added. The excluded ids are passed as a primitive long array under "excluded_users".
     */
    override fun showAddMoreFriends(conversationId: Long, excludeUsers: ArrayList<Long>) {
        val addFriendsIntent = Intent(context, AddFriendsGroupActivity::class.java)
        val bundle = Bundle()
        bundle.putLong("id", conversationId)
        bundle.putLongArray("excluded_users", excludeUsers.toLongArray())
        addFriendsIntent.putExtras(bundle)
        startActivityForResult(addFriendsIntent, 107)
    }

    override fun showMoreFriends(moreFriends: ArrayList<User>) {
        ShowMoreFriendsHandler(this,moreFriends, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    /**
     * Runs on the calling thread, unlike showSearchInactive, which posts to the main looper. It
     * hides the count and icon, shows the input and scrolls so the members list sits at the top.
     */
    override fun showSearchActive() {
        membersCount?.visibility = View.GONE
        searchIcon?.visibility = View.GONE
        search?.visibility = View.VISIBLE
        // Clears any earlier query. Because setText fires the SearchTextWatcher, the listener sees
        // an empty query each time search opens.
        search?.setText("")
        search?.requestFocus()
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(search, InputMethodManager.SHOW_FORCED)
        // If the list is missing, the destination falls back to 0, which scrolls to the top of the
        // page.
        val destination = membersList?.top ?: 0
        scrollWrapper?.smoothScrollTo(0, destination)
    }

    override fun showSearchInactive() {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                membersCount?.visibility = View.VISIBLE
                searchIcon?.visibility = View.VISIBLE
                search?.visibility = View.GONE
            }
        }.sendEmptyMessage(0)
    }

    /**
     * The dialog only asks. The leave request itself is started by LeaveGroupConfirmListener, and
     * the result comes back through showAfterLeaveGroup.
     */
    override fun showLeaveGroupCheckDialog() {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(getString(R.string.leave_group_title))
        dialogBuilder.setMessage(getString(R.string.leave_group_message))
        dialogBuilder.setPositiveButton(getString(R.string.action_leave), LeaveGroupConfirmListener)
        dialogBuilder.setNegativeButton(getString(R.string.action_cancel), LeaveGroupCancelListener)
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Same shape as the leave dialog. Confirming goes through DeleteGroupConfirmListener, and the
     * result arrives in showAfterDeleteGroup.
     */
    override fun showDeleteGroupCheckDialog() {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(getString(R.string.delete_group_title))
        dialogBuilder.setMessage(getString(R.string.leave_group_message))
        dialogBuilder.setPositiveButton(getString(R.string.action_delete), DeleteGroupConfirmListener)
        dialogBuilder.setNegativeButton(getString(R.string.action_cancel), DeleteGroupCancelListener)
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    override fun showAfterLeaveGroup(response: ApiBaseResponse) {
        ShowAfterLeaveGroupHandler(this,response, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun showAfterDeleteGroup(response: ApiBaseResponse) {
        ShowAfterDeleteGroupHandler(this,response, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun invalidGroupName(validationType: Int) {
        InvalidGroupNameTypeHandler(this,validationType, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun invalidGroupPhoto(validationType: Int) {

    }

    /**
     * Attaches a watcher to the name field and another to the search field; each call adds one
     * more of each.
     */
    private fun setInputsDataChanged() {
        groupName?.addTextChangedListener(GroupNameTextWatcher())
        search?.addTextChangedListener(SearchTextWatcher())
    }

    override fun initAdapter(ownerId: Long?) {
        InitAdapterHandler(this,ownerId, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    fun setToolbarListener(listener: OnGroupInfoToolbarChange) {
        this.toolbarChangeListener = listener
    }

    /**
     * Collects the edits and hands them to the presenter in one call. The name is sent whenever
     * the field exists, even if unchanged, so an emptied field sends "". A photo is added only if
     * a crop produced photoUri and PathUtil resolves it to a file path. Otherwise null is passed.
     */
    fun saveGroupInfo() {
        val groupData = HashMap<String, String>()
        if (groupName != null && groupName?.text != null) {
            groupData["name"] = groupName?.text.toString()
        }
        var photo: File? = null
        if (photoUri != null) {
            val imagePath = PathUtil.getPath(context, photoUri)
            if (imagePath != null) {
                photo = File(imagePath)
            }
        }
        GroupInfoPresenter.getInstance().saveData(groupData, photo)
    }

    override fun showConversationData(conversation: Conversation?, canEdit: Boolean) {
        ShowConversationDataHandler(this,conversation,canEdit, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    /**
     * Internal so other classes in the module can trigger the permission-based view update. The
     * work is posted to the main thread like the contract callbacks.
     */
    internal fun updateViewsDependingOnEditPermission(canEdit: Boolean) {
        UpdateViewsHandler(this,canEdit, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun setCurrentMembersCount(count: Int) {
        SetCurrentMembersCountHandler(this,count, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun setMembers(members: ArrayList<User>?) {
        SetMembersHandler(this,members, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun addMembers(members: ArrayList<User>?) {
        AddMembersHandler(this,members, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun showSaveButton(show: Boolean) {
        SaveButtonHandler(this,show, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    /**
     * Asks for READ_EXTERNAL_STORAGE with request code 3 when it is missing; otherwise it opens
     * the picker at once. It does nothing while the fragment has no activity or context.
     */
    override fun showPhotoSelection() {
        if (activity != null && context != null) {
            if (ContextCompat.checkSelfPermission(activity as FragmentActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity as FragmentActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 3)
            } else {
                openPhotoSelection()
            }
        }
    }

    /**
     * Only one permission is requested, so only the first grant result is checked. A denial does
     * nothing, and the permission is asked for again on the next attempt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 3 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPhotoSelection()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Allows one JPEG or PNG in portrait orientation, with Picasso loading thumbnails. The result
     * returns with request code 103.
     */
    private fun openPhotoSelection() {
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .thumbnailScale(0.85f)
                .imageEngine(PicassoEngine())
                .forResult(103)
    }

    /**
     * Pads by 4 dp converted to pixels and removes any tint before drawing the photo as a circle.
     * NO_CACHE makes Picasso skip its memory cache, so an image at a reused uri is loaded fresh.
     */
    override fun showPhoto(photoUri: Uri) {
        val imagePadding = UtilsViews.dpToPx(context, 4f)
        groupIcon?.setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
        groupIcon?.clearColorFilter()
        groupIcon?.colorFilter = ColorFilter()
        Picasso.with(context).load(photoUri)
                .transform(CircleTransform())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(groupIcon)
    }

    /**
     * runOnUiThread is reached through activity, so the toast is skipped when the fragment has no
     * activity. On success, focus and the keyboard are also cleared from the name field.
     */
    override fun showAfterSaveInfo(success: Boolean) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (success) {
                    Toast.makeText(context, getString(R.string.group_info_saved_successfully), Toast.LENGTH_SHORT).show()
                    groupName?.clearFocus()
                    UtilsViews.hideKeyboard(groupName)
                } else {
                    Toast.makeText(context, getString(R.string.error_group_info_save), Toast.LENGTH_SHORT).show()
                }
            }
        })

    }

    override fun invalidGroupName(message: String) {
        InvalidGroupNameMessageHandler(this,message, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun invalidGroupPhoto(message: String) {
        InvalidGroupPhotoHandler(this,message, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    override fun attachViewToPresenter(id: String) {
        GroupInfoPresenter.getInstance().attachView(this, id)
    }

    override fun detachViewFromPresenter(uniqueId: String) {
        GroupInfoPresenter.getInstance().detachView(uniqueId)
    }

    override fun showError(error: String?) {
        ShowErrorHandler(this,error, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    /**
     * Only ERROR_SOMETHING_WENT_WRONG gets a toast; any other type is ignored.
     */
    override fun showError(errorType: Int) {
        if (errorType == ErrorTypes.ERROR_SOMETHING_WENT_WRONG) {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(context, getString(R.string.error_save_group_info), Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    override fun showAuthScreen() {
        AuthenticationUtils.startAuthScreen(activity)
    }

    override fun showMessage(messageType: Int) {

    }

    override fun showMessage(message: String?) {
        ShowMessageHandler(this,message, Looper.getMainLooper()).sendEmptyMessage(0)
    }

    /**
     * Sends each result by request code. 107 means friends were added. 103 is the picker result,
     * which goes on to cropping. REQUEST_CROP is the cropped image, which becomes photoUri and is
     * shown through the presenter. Unknown codes fall through to super, which is called for every
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            107 -> if (resultCode == Activity.RESULT_OK) {
                GroupInfoPresenter.getInstance().moreFriendsAdded()
            }
            103 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val selectedImages = Matisse.obtainResult(data)
                    // Only the first image is cropped, since the picker allows one. An empty or
                    // null result leaves the photo unchanged.
                    if (!selectedImages.isNullOrEmpty()) {
                        UtilsViews.cropImage(selectedImages[0], "new_group_image", activity)
                    }
                }
            }
            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    photoUri = UCrop.getOutput(data)
                    photoUri?.let {
                        GroupInfoPresenter.getInstance().setPhoto(it)
                    }
                } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
                    val cropError = UCrop.getError(data)
                    cropError?.printStackTrace()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns true when back was used to close an active search, so the caller should not handle
     * back again. Otherwise it returns false and the caller handles back normally.
     */
    fun onBackPressed(): Boolean {
        if (GroupInfoPresenter.getInstance().isSearchActivate) {
            GroupInfoPresenter.getInstance().deactivateSearch()
            return true
        }

        return false
    }

    /**
     * Shows the full avatar over the window's root view, passing along the tapped view. Nothing
     * happens when there is no activity or overlay.
     */
    override fun onAvatarClick(imageUrl: String, name: String, username: String?, userServerId: Long?, showStartConversation: Boolean, avatarView: View) {
        if(activity != null && fullAvatarView != null){
            fullAvatarView?.showAvatar(imageUrl, name, username, userServerId, showStartConversation, avatarView, activity!!.window.decorView.rootView as ViewGroup)
        }
    }
}

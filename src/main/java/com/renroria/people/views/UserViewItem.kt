/*
 * Inflates user_view_item into itself and looks up its child views once, from each of the three
 * constructors through init. setContent is called on every bind and sets the photo, texts and the
 * visibility of each button, label and marker from a UserViewModel and a select flag, so a reused
 * row does not keep a previous user's state. The approve and reject listeners are set apart by the
 * caller.
 */
package com.renroria.people.views

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.core.base.database.models.User
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.views.FullAvatarView
import com.renroria.people.view_models.UserViewModel

/**
 * Row of the friends list: photo, name and username; a friend request gets approve and reject
 * buttons, a request sent by the user a pending label, and a friend the selection markers while
 * a group is being picked.
 */
class UserViewItem : ConstraintLayout {

    var photo: ImageView? = null
    var name: TextView? = null
    var username: TextView? = null
    var approve: Button? = null
    var reject: Button? = null
    var pending: TextView? = null
    var selected: ImageView? = null
    var unselected: ImageView? = null

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.user_view_item, this)

        photo = findViewById(R.id.user_icon)
        name = findViewById(R.id.name)
        username = findViewById(R.id.user_name)
        approve = findViewById(R.id.approve)
        reject = findViewById(R.id.reject)
        pending = findViewById(R.id.pending)
        selected = findViewById(R.id.selected_user)
        unselected = findViewById(R.id.unselected_user)
    }

    fun setContent(userViewModel: UserViewModel, selectMode: Boolean,
                   onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        val user = userViewModel.user

        // A null or empty URL falls back to the gray account icon, and the avatar tap is removed
        // since there is no photo to open.
        if (user.remotePhotoUrl == null || user.remotePhotoUrl.isEmpty()) {
            val photoDefaultIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_account, null)
            // SRC_IN keeps the icon's shape and paints it light gray.
            photoDefaultIcon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)
            photoDefaultIcon?.mutate()
            photo?.setImageDrawable(photoDefaultIcon)
            photo?.setOnClickListener(null)
        } else {
            // Padding and tint are cleared so the loaded photo fills the view uncolored,
            // circle-cropped by CircleTransform.
            photo?.setPadding(0, 0, 0, 0)
            photo?.setColorFilter(ColorFilter())
            Picasso.with(context).load(user.remotePhotoUrl).transform(CircleTransform()).into(photo)
            // The tap passes the photo URL, name, username and server id to the caller's avatar
            // listener, which may be null.
            photo?.setOnClickListener { v ->
                onAvatarClickListener?.onAvatarClick(user.remotePhotoUrl, user.name, user.username, user.serverId, false, v)
            }
        }

        name?.text = user.name
        username?.text = user.username

        val isRequest = user.friendStatus == User.FRIEND_STATUS_REQUEST
        approve?.visibility = if (isRequest) View.VISIBLE else View.GONE
        reject?.visibility = if (isRequest) View.VISIBLE else View.GONE
        // A requested user gets the two buttons, a pending one the label; any other status shows
        // none of the three.
        pending?.visibility = if (user.friendStatus == User.FRIEND_STATUS_PENDING) View.VISIBLE else View.GONE

        // Only friends can be picked for a group.
        val selectable = selectMode && user.friendStatus == User.FRIEND_STATUS_APPROVED
        // Example: in select mode a picked friend shows only the selected marker; with selectMode
        // off both markers hide whatever isSelected holds.
        selected?.visibility = if (selectable && userViewModel.isSelected) View.VISIBLE else View.GONE
        unselected?.visibility = if (selectable && !userViewModel.isSelected) View.VISIBLE else View.GONE
    }

    /**
     * The caller sets these on each bind; a null listener clears the button's click handler.
     */
    fun setApproveClickListener(onClickListener: OnClickListener?) {
        approve?.setOnClickListener(onClickListener)
    }

    fun setRejectClickListener(onClickListener: OnClickListener?) {
        reject?.setOnClickListener(onClickListener)
    }
}

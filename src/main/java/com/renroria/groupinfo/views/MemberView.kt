/*
 * A RelativeLayout row that inflates member_view into itself and then fills an avatar, name,
 * username and role label from a User. Every constructor runs init, so the child view fields are
 * looked up before setContent is called; each later use goes through a safe call. setContent
 * chooses between a tinted placeholder icon and a circular photo loaded by Picasso, then shows the
 * role label only for admins.
 */
package com.renroria.groupinfo.views

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.core.base.database.models.User
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.views.FullAvatarView

class MemberView: RelativeLayout {
    var userPhoto: ImageView? = null
    var name: TextView? = null
    var userName: TextView? = null
    var role: TextView? = null

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.member_view, this)
        userPhoto = findViewById(R.id.user_icon)
        name = findViewById(R.id.name)
        userName = findViewById(R.id.user_name)
        role = findViewById(R.id.user_role)
    }

    fun setContent(member: User, role: Int, onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        // The placeholder is used when the photo URL is null or empty, or when there is no context
        // to load with.
        if(member.remotePhotoUrl == null || member.remotePhotoUrl.isEmpty() || context == null) {
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_account, null)
            if (drawable != null) {
                drawable.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)
            }

            if (drawable != null) {
                drawable.mutate()
            }

            userPhoto?.setImageDrawable(drawable)
        } else {
            // A click passes the member's photo URL, name, username, serverId and false to the
            // listener; with a null listener the click does nothing.
            userPhoto?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (onAvatarClickListener != null) {
                        onAvatarClickListener.onAvatarClick(member.remotePhotoUrl, member.name, member.username, member.serverId, false, v)
                    }
                }
            })
            // Padding and the view's colour filter are reset before the photo loads, so the loaded
            // image is shown without inset or tint.
            userPhoto?.setPadding(0, 0, 0, 0)
            userPhoto?.colorFilter = ColorFilter()
            Picasso.with(context).load(member.remotePhotoUrl).transform(CircleTransform()).into(userPhoto)
        }

        name?.text = member.name
        userName?.text = member.username


        // INVISIBLE keeps the label's space in the layout; a role other than these two leaves the
        // label's visibility and text unchanged.
        when(role) {
            User.ROLE_MEMBER -> this.role?.visibility = View.INVISIBLE
            User.ROLE_ADMIN -> {
                this.role?.visibility = View.VISIBLE
                this.role?.text = context?.getString(R.string.admin)
            }
        }
    }
}

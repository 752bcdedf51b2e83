/*
 * Renders one row for a blocked user: it inflates a layout once, then setContent fills the
 * username, display name and avatar and wires the row's UnblockSwitchView to the caller's unblock
 * listener. The avatar is either the user's remote photo, loaded through Picasso with a circle
 * transform, or a tinted local account icon. Both branches reset the photo's padding, colour
 * filter and click listener, so one view can be rebound to different users.
 */
package com.renroria.block.views

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.content.res.AppCompatResources
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.core.base.database.models.User
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.utils.views.UtilsViews
import com.renroria.base.views.FullAvatarView
import com.renroria.block.interfaces.BlockUsersListeners

class BlockUserItemView: ConstraintLayout {
    private val userItemWrapper: ConstraintLayout
    private val userPhoto: ImageView
    private var name: TextView
    private var userName: TextView
    private var unblockUser: UnblockSwitchView

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Runs after whichever constructor was called. Inflating into this view makes the layout's
     * children its own, so the findViewById lookups must come after the inflate.
     */
    init {
        View.inflate(context,
                R.layout.block_user_item_view,this)
        userItemWrapper = findViewById(R.id.user_item_wrapper)
        userPhoto = findViewById(R.id.user_icon)
        name = findViewById(R.id.name)
        userName = findViewById(R.id.user_name)
        unblockUser = findViewById(R.id.unblock_switch)
    }

    /**
     * Sets all the fields in the user card
     */
    fun setContent(
            user: User,
            unblockListener: BlockUsersListeners.OnUnblockUserListener?,
            onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?
    ) {
        userName.text = user.username

        if(user.remotePhotoUrl.isNotEmpty()){
            // Clears the 5dp inset and white tint that the placeholder branch may have left on
            // this reused ImageView.
            userPhoto.setPadding(0,0,0,0)
            userPhoto.colorFilter = ColorFilter()
            Picasso.with(context)
                    .load(user.remotePhotoUrl)
                    .transform(CircleTransform())
                    .into(userPhoto)

            // Only rows with a remote photo get an avatar click. The placeholder branch clears any
            // earlier click listener.
            userPhoto.setOnClickListener {
                // The URL, name, username and serverId come from the user captured when this
                // listener was set. The last two arguments are always false and the photo view
                // itself.
                onAvatarClickListener?.onAvatarClick(user.remotePhotoUrl, user.name, user.username, user.serverId, false, userPhoto)
            }
        } else {
            // With no photo URL, shows a white-tinted account icon inset by 5dp instead. A load
            // still pending for the row's previous user is cancelled first.
            Picasso.with(context).cancelRequest(userPhoto)
            userPhoto.setOnClickListener(null)
            AppCompatResources.getDrawable(context, R.drawable.ic_account)?.let {
                // Mutated before tinting, so the shared icon elsewhere keeps its colour.
                val drw = it.mutate()
                drw.setColorFilter(ResourcesCompat.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_IN)
                val padding = UtilsViews.dpToPx(context, 5f)
                userPhoto.setPadding(padding, padding, padding, padding)
                userPhoto.setImageDrawable(drw)
            }
        }

        this.name.text = user.name

        // Each call replaces the switch listener, which also resets the switch to its blocked
        // state. The callback later hands back this row's user, or does nothing when
        // unblockListener is null.
        this.unblockUser.setBlockListener(object : UnblockSwitchView.OnUnblockUserActionListener {
            override fun unblockUser() {
                unblockListener?.unblockUser(user)
            }
        })
    }
}

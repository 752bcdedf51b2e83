/*
 * Renders one user row as a ConstraintLayout: each constructor inflates the row layout into the
 * view and caches its child views, and setContent then fills them from a UserViewModel. The photo
 * is either loaded from the user's remote URL by Picasso and cropped by CircleTransform, or
 * replaced by a gray-tinted default icon when the URL is null or empty. Two icons show the model's
 * selection state, and only one of them is visible at a time.
 */
package com.renroria.people.views

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.core.base.database.models.User
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform
import com.renroria.people.view_models.UserViewModel

class AddFriendViewItem: ConstraintLayout {

    var photo: ImageView? = null
    var name: TextView? = null
    var username: TextView? = null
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

    /**
     * Must run before setContent, which writes to these cached views. An id that is not found
     * leaves its field null, and the safe calls in setContent then skip that view.
     */
    private fun init() {
        inflate(context, R.layout.add_friend_view_item, this)

        photo = rootView?.findViewById(R.id.user_icon)
        name = rootView?.findViewById(R.id.name)
        username = rootView?.findViewById(R.id.user_name)
        selected = rootView?.findViewById(R.id.cancel_user)
        unselected = rootView?.findViewById(R.id.unselected_user)
    }

    fun setContent(userViewModel: UserViewModel) {
        val user = userViewModel.user

        if(user.remotePhotoUrl == null || user.remotePhotoUrl.isEmpty()) {
            // A load still pending for the row's previous user would replace the icon.
            Picasso.with(context).cancelRequest(photo)
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same resource.
            val photoDefaultIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_account, null)?.mutate()
            photoDefaultIcon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)
            photo?.setImageDrawable(photoDefaultIcon)
        } else {
            photo?.setPadding(0, 0, 0, 0)
            photo?.setColorFilter(ColorFilter())
            Picasso.with(context).load(user.remotePhotoUrl).transform(CircleTransform()).into(photo)
        }

        name?.text = user.name
        username?.text = user.username

        // GONE hides the unused state icon and also takes it out of the layout.
        if(userViewModel.isSelected) {
            selected?.visibility = View.VISIBLE
            unselected?.visibility = View.GONE
        } else {
            selected?.visibility = View.GONE
            unselected?.visibility = View.VISIBLE
        }
    }
}

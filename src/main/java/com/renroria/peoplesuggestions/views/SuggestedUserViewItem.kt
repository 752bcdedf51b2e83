/*
 * Inflates suggested_user_view_item into itself and looks up its child views once, from each
 * constructor through init. setContent binds a User: it shows either the gray default icon or a
 * circle-cropped remote photo, fills the texts, and wires both buttons to
 * PeopleSuggestionsPresenter with that user. The click lambdas capture the user from the latest
 * setContent call, so each rebind replaces them.
 */
package com.renroria.peoplesuggestions.views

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
import com.core.peoplesuggestions.PeopleSuggestionsPresenter
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.views.FullAvatarView

/**
 * Row of a suggested person: photo, name and username, a button to start a conversation and one
 * to drop the suggestion.
 */
class SuggestedUserViewItem : ConstraintLayout {

    var photo: ImageView? = null
    var name: TextView? = null
    var username: TextView? = null
    var startChat: Button? = null
    var remove: ImageView? = null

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
        View.inflate(context, R.layout.suggested_user_view_item, this)

        photo = findViewById(R.id.user_icon)
        name = findViewById(R.id.name)
        username = findViewById(R.id.user_name)
        startChat = findViewById(R.id.start_chat)
        remove = findViewById(R.id.remove_suggestion)
    }

    fun setContent(user: User, onAvatarClickListener: FullAvatarView.FullAvatarBuilder.OnAvatarClickListener?) {
        // A null or empty photo URL gets the default icon and no avatar tap.
        if (user.remotePhotoUrl == null || user.remotePhotoUrl.isEmpty()) {
            // A load still pending for the row's previous user would replace the icon.
            Picasso.with(context).cancelRequest(photo)
            // mutate comes before setColorFilter, so the gray tint stays on this copy and not on
            // the drawable state shared from resources.
            val photoDefaultIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_account, null)?.mutate()
            photoDefaultIcon?.setColorFilter(ResourcesCompat.getColor(resources, R.color.lightGray, null), PorterDuff.Mode.SRC_IN)
            photo?.setImageDrawable(photoDefaultIcon)
            photo?.setOnClickListener(null)
        } else {
            // Clearing padding and tint lets the circle-cropped photo fill the view.
            photo?.setPadding(0, 0, 0, 0)
            photo?.setColorFilter(ColorFilter())
            Picasso.with(context).load(user.remotePhotoUrl).transform(CircleTransform()).into(photo)
            photo?.setOnClickListener { v ->
                onAvatarClickListener?.onAvatarClick(user.remotePhotoUrl, user.name, user.username, user.serverId, false, v)
            }
        }

        name?.text = user.name
        username?.text = user.username

        // Both buttons hand the whole User object to the presenter, not just its id.
        startChat?.setOnClickListener {
            PeopleSuggestionsPresenter.getInstance().startConversation(user)
        }
        remove?.setOnClickListener {
            PeopleSuggestionsPresenter.getInstance().removeSuggestion(user)
        }
    }
}

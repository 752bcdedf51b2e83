/*
 * A list row that shows one user's status for a message: the photo, display name, username and
 * status date. The only constructor inflates the row layout into this view and keeps references to
 * its four child views. setContent can be called again on the same row to show a different status.
 * Every call resets the picture state that the previous call set: either it loads the remote photo
 * cropped by CircleTransform, or it falls back to a padded account icon.
 */
package com.renroria.messagedetails.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.core.base.database.models.UserMessageStatus
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform
import com.renroria.base.utils.views.UtilsViews

class UserMessageStatusViewItem : RelativeLayout {

    var photo: ImageView? = null
    var name: TextView? = null
    var username: TextView? = null
    var statDate: TextView? = null

    constructor (context: Context?) : super(context) {
        init()
    }

    private fun init() {
        // The layout is inflated with this view as parent, so the findViewById calls below only
        // find the children once this has run.
        View.inflate(context, R.layout.user_message_status_view_item, this)

        photo = findViewById(R.id.user_picture)
        name = findViewById(R.id.name)
        username = findViewById(R.id.username)
        statDate = findViewById(R.id.stat_date)
    }

    fun setContent(userMessageStatus: UserMessageStatus) {
        if (userMessageStatus.user.remotePhotoUrl.isNotEmpty()) {
            // The padding and colour filter are cleared so that a row which last showed the padded
            // icon draws the photo edge to edge.
            photo?.setPadding(0, 0, 0, 0)
            photo?.colorFilter = null
            Picasso.with(context).load(userMessageStatus.user.remotePhotoUrl)
                    .transform(CircleTransform()).into(photo)
        } else {
            // Without a photo the generic account icon is shown, inset by 5dp on every side; a
            // load still pending from an earlier bind is cancelled so it cannot replace it.
            photo?.let { Picasso.with(context).cancelRequest(it) }
            val padding = UtilsViews.dpToPx(context, 5.0f)
            photo?.setPadding(padding, padding, padding, padding)
            val icon: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.ic_account, null)
            photo?.setImageDrawable(icon)
        }

        name?.text = userMessageStatus.user.name
        username?.text = userMessageStatus.user.username
        // The date string is shown as stored, with no formatting here.
        statDate?.text = userMessageStatus.statDate
    }
}

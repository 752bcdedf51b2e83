/*
 * Panel shown for a conversation with a new user. It displays the user's name and photo, and
 * offers either accept and decline or, in block-only mode, cancel together with a block title. One
 * click listener is shared by the wrapper and all four buttons, so the caller must tell them apart
 * by the clicked view. The panel remembers the last mode so that canHide can report it.
 */
package com.renroria.chat.views

import android.content.Context
import android.graphics.ColorFilter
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

class NewUserConversationLayout : ConstraintLayout {

    var wrapper: ConstraintLayout? = null
    var photo: ImageView? = null
    var name: TextView? = null
    var blockTitle: TextView? = null
    var subtitle: TextView? = null
    var accept: Button? = null
    var decline: Button? = null
    var block: Button? = null
    var cancel: Button? = null

    /**
     * Holds onlyBlock from the last setContent call and is true before any call.
     */
    private var canHide = true

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Shared by all constructors, so the view fields are set no matter which one the system uses.
     */
    private fun init() {
        View.inflate(context, R.layout.new_user_conversation_layout, this)

        wrapper = findViewById(R.id.new_user_wrapper)
        photo = findViewById(R.id.user_picture)
        name = findViewById(R.id.name)
        blockTitle = findViewById(R.id.block_user_title)
        subtitle = findViewById(R.id.subtitle)
        accept = findViewById(R.id.accept_button)
        decline = findViewById(R.id.decline_button)
        block = findViewById(R.id.block_button)
        cancel = findViewById(R.id.cancel_button)
    }

    /**
     * Each branch sets the visibility of all five toggled views, so calling again with the other
     * mode fully switches the panel. The block button is never toggled and keeps its layout
     * visibility.
     */
    fun setContent(user: User, onlyBlock: Boolean, onClickListener: View.OnClickListener) {
        canHide = onlyBlock

        name?.text = user.name
        wrapper?.setOnClickListener(onClickListener)
        accept?.setOnClickListener(onClickListener)
        decline?.setOnClickListener(onClickListener)
        block?.setOnClickListener(onClickListener)
        cancel?.setOnClickListener(onClickListener)

        if (onlyBlock) {
            accept?.visibility = View.GONE
            decline?.visibility = View.GONE
            subtitle?.visibility = View.GONE

            cancel?.visibility = View.VISIBLE
            blockTitle?.visibility = View.VISIBLE
        } else {
            accept?.visibility = View.VISIBLE
            decline?.visibility = View.VISIBLE
            subtitle?.visibility = View.VISIBLE

            cancel?.visibility = View.GONE
            blockTitle?.visibility = View.GONE
        }

        // A null or empty URL shows the default account icon. Otherwise Picasso loads the photo
        // and crops it to a circle.
        if (user.remotePhotoUrl.isNullOrEmpty()) {
            photo?.setImageDrawable(ResourcesCompat.getDrawable(resources,
                    R.drawable.ic_account, null))
        } else {
            photo?.setColorFilter(ColorFilter())
            Picasso.with(context)
                    .load(user.remotePhotoUrl)
                    .transform(CircleTransform())
                    .into(photo)
        }
    }

    /**
     * Clears the listeners on accept, decline and block on detach. The wrapper and cancel keep the
     * listener set in setContent.
     */
    override fun onDetachedFromWindow() {
        accept?.setOnClickListener(null)
        decline?.setOnClickListener(null)
        block?.setOnClickListener(null)
        super.onDetachedFromWindow()
    }

    /**
     * Implemented by hosts that show this panel for a user in one of its two modes and hide it
     * again.
     */
    interface OnNewConversationWrapperListener {
        fun show(user: User, onlyBlock: Boolean)
        fun hide()
    }

    /**
     * Reports the mode from the last setContent call: true for block-only, and also true before
     * any call.
     */
    fun canHide(): Boolean {
        return canHide
    }
}

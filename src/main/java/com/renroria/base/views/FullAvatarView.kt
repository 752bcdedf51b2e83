/*
 * Shows an enlarged avatar overlay that grows out of a tapped small avatar and shrinks back into
 * it on dismissal. showAvatar fills the texts, loads the image, fades the container and image in,
 * then transformUp scales and moves the image from the small avatar's spot to its laid-out spot;
 * hideAvatar fades both out and transformDown reverses the motion. The two transforms share
 * scaleFactor and the saved positions, so transformDown relies on the values stored by the last
 * transformUp. FullAvatarBuilder creates a full-size instance and attaches it to an activity's
 * window root.
 */
package com.renroria.base.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.renroria.R
import com.renroria.base.utils.views.CircleTransform

class FullAvatarView : ConstraintLayout {

    private val avatarImage: ImageView

    private val name: TextView
    private val username: TextView

    private val container: ConstraintLayout

    /**
     * Nullable because findViewById gives null if the layout lacks start_chat; it is hidden on
     * every show.
     */
    private val startConversation: ImageView?

    private var userServerId: Long? = null

    /**
     * Set true at the start of showAvatar and false at the start of hideAvatar, before any
     * animation ends.
     */
    var isVisible: Boolean = false
        private set

    /**
     * Small avatar position in rootView coordinates, where the image starts when shown and ends
     * when hidden.
     */
    private var xPos: Float = 0F
    private var yPos: Float = 0F
    /**
     * Laid-out resting position of the image, captured before it is moved and restored after
     * hiding.
     */
    private var xOriginPos: Float = 0F
    private var yOriginPos: Float = 0F
    /**
     * Ratio of small avatar width to full image width; e.g. 48 / 240 = 0.2.
     */
    private var scaleFactor: Float = 0F

    /**
     * Runs for each of the three constructors after super, so every instance inflates the layout
     * and binds its views; a tap on the container hides the overlay.
     */
    init {
        inflate(context, R.layout.full_avatar_view, this)
        avatarImage = findViewById(R.id.avatar_image)

        name = findViewById(R.id.name)
        username = findViewById(R.id.username)
        startConversation = findViewById(R.id.start_chat)

        container = findViewById(R.id.container)

        container.setOnClickListener {
            hideAvatar()
        }
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @SuppressLint("RestrictedApi")
    fun showAvatar(
            imageUrl: String,
            name: String,
            username: String?,
            userServerId: Long?,
            showStartConversation: Boolean,
            avatarView: View,
            rootView: ViewGroup
    ) {
        // An empty URL returns before any state changes, so isVisible keeps its previous value.
        if (imageUrl.isEmpty()) return

        this.name.text = name

        if (username.isNullOrEmpty()) {
            this.username.visibility = View.GONE
        } else {
            this.username.visibility = View.VISIBLE
            this.username.text = username
        }
        this.username.text = username

        this.userServerId = userServerId

        startConversation?.visibility = View.GONE

        isVisible = true

        Picasso.with(context).load(imageUrl).transform(CircleTransform()).into(avatarImage)

        // Visibility is switched on when the animation starts; the fade is seen only if alpha is
        // below 1 then, as after hideAvatar.
        container.animate()
                .withStartAction {
                    container.visibility = View.VISIBLE
                }
                .setDuration(400)
                .alpha(1F)
                .start()


        avatarImage.animate()
                .withStartAction {
                    avatarImage.visibility = View.VISIBLE
                }
                .setDuration(10)
                .alpha(1F)
                .start()


        // Reads avatarImage.width, so the image must already be laid out with a nonzero width for
        // scaleFactor to be finite.
        transformUp(avatarView, rootView)
    }

    fun hideAvatar() {
        isVisible = false

        avatarImage.animate()
                .withEndAction {
                    avatarImage.visibility = View.GONE
                }
                .setDuration(400)
                .alpha(0F)
                .start()

        // GONE is set only in the end action, so the overlay stays drawn while it fades to 0.
        container.animate().withEndAction {
            container.visibility = View.GONE
        }
                .alpha(0F)
                .start()

        transformDown()
    }


    /**
     * Places the unscaled image so its center sits on the small avatar's center; with the default
     * center pivot, scaling by scaleFactor makes it cover the small avatar.
     */
    private fun transformUp(avatarView: View, rootView: ViewGroup) {

        // Start the full image at the size and position of the small avatar, then animate it back
        @SuppressLint("RestrictedApi")
        scaleFactor = avatarView.width.toFloat() / avatarImage.width.toFloat()

        avatarImage.scaleX = scaleFactor
        avatarImage.scaleY = scaleFactor

        val originRect = Rect()
        avatarView.getDrawingRect(originRect)
        // Converts avatarView's local rect into rootView coordinates; avatarView must be a
        // descendant of rootView.
        rootView.offsetDescendantRectToMyCoords(avatarView, originRect)

        // Example: rect center x 100 and image width 240 give xPos = 100 - 120 = -20; the width is
        // halved in integer math, so odd widths round down.
        xPos = originRect.exactCenterX() - avatarImage.width / 2
        yPos = originRect.exactCenterY() - avatarImage.height / 2

        // Read before the move below, so this is the laid-out position the animation returns to.
        xOriginPos = avatarImage.x
        yOriginPos = avatarImage.y

        avatarImage.x = xPos
        avatarImage.y = yPos

        avatarImage.animate()
                .scaleX(1F)
                .scaleY(1F)
                .setDuration(300)
                .start()

        avatarImage.animate()
                .x(xOriginPos)
                .y(yOriginPos)
                .setDuration(300)
                .start()
    }

    private fun transformDown() {
        // scaleXBy is relative to the current scale, so from 1 with scaleFactor 0.2 the diff is
        // -0.8 and the scale ends at 0.2.
        var diff: Float = -1 * (1F - scaleFactor)

        avatarImage.animate()
                .scaleXBy(diff)
                .scaleYBy(diff)
                .start()


        // After reaching the small avatar's spot the image is put back at its origin, so the next
        // transformUp reads the laid-out position from avatarImage.x and y.
        avatarImage.animate()
                .withEndAction{
                    avatarImage.x = xOriginPos
                    avatarImage.y = yOriginPos
                }
                .x(xPos)
                .y(yPos)
                .setDuration(300)
                .start()
    }

    object FullAvatarBuilder {

        /**
         * Carries the same arguments as showAvatar except rootView, which the receiver supplies.
         */
        interface OnAvatarClickListener {
            fun onAvatarClick(
                    imageUrl: String,
                    name: String,
                    username: String?,
                    userServerId: Long?,
                    showStartConversation: Boolean,
                    avatarView: View
            )
        }

        @JvmStatic
        fun buildFullAvatarView(context: Context?) = FullAvatarView(context).apply {
            // MATCH_PARENT in both directions makes the overlay cover its parent.
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        }

        @JvmStatic
        fun addToRoot(
                activity: Activity?,
                fullAvatarView: FullAvatarView
        ) {
            // Does nothing when the activity, window or decor view is null; otherwise the overlay
            // is added last, so it draws above the existing children.
            activity?.window?.decorView?.rootView?.let {
                val rootView = it as ViewGroup
                rootView.addView(fullAvatarView)
            }

        }
    }
}

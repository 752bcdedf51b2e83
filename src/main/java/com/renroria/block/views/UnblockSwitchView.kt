/*
 * Draws a slide-to-unblock switch whose thumb is dragged from the block label toward the check
 * label. Every touch goes to handleMove: on down it decides whether the touch is near the thumb,
 * on move it drags the thumb, and on up or cancel it snaps the thumb to one end with a bounce.
 * Snapping to the check end runs changeToCheck. That locks out further touches, fades the thumb
 * from red to the primary colour, scales it up and, once the scale ends, calls the listener.
 * setBlockListener sets the listener and also undoes all of that state.
 */
package com.renroria.block.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.ImageView

import com.renroria.R
import com.renroria.base.utils.views.UtilsViews

class UnblockSwitchView: ConstraintLayout {
    private val bar: View
    private val labelBlock: ImageView
    private val labelCheck: ImageView
    private val switcher: ImageView
    /**
     * True only from an ACTION_DOWN near the thumb until the next snap. Without it, a move just
     * snaps the thumb.
     */
    private var canMove = false
    private var unblockListener: OnUnblockUserActionListener? = null
    private var blockedInteraction = false

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        View.inflate(context, R.layout.unblock_switch_view,this)
        bar = findViewById(R.id.bar)
        labelBlock = findViewById(R.id.label_block)
        labelCheck = findViewById(R.id.label_check)
        switcher = findViewById(R.id.switcher)

        setOnTouchListener { view, event -> handleMove(event) }
        isClickable = true
        isFocusable = true
    }

    internal fun handleMove(event: MotionEvent): Boolean {
        // Set by changeToCheck and cleared by setBlockListener, so once unblocked the switch
        // ignores all further touches until it is bound to another user.
        if(blockedInteraction) return false
        when (event.action) {

            MotionEvent.ACTION_DOWN -> setCanMove(event)

            MotionEvent.ACTION_MOVE -> {
                if (canMove) {
                    moveSwitcher(event)
                } else {
                    placeSwitcher()
                }
                // Stops parents such as a scrolling list from taking over the gesture while the
                // thumb is being moved.
                requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_UP -> placeSwitcher()

            MotionEvent.ACTION_CANCEL -> placeSwitcher()
        }
        return true
    }

    private fun moveSwitcher(event: MotionEvent) {
        // Centres the thumb under the finger, clamped between the two label positions. Example:
        // with event.x 300, thumb width 40 and labelCheck.x above 280, the result is 280, and the
        // 0.9 factor then places the thumb at 252, behind the finger.
        var newPosition = event.x - switcher.width/2
        if(newPosition < labelBlock.x){
            newPosition = labelBlock.x
        } else if(newPosition > labelCheck.x){
            newPosition = labelCheck.x
        }
        switcher.x = newPosition * 0.9f
    }

    private fun placeSwitcher() {
        var destinationPosition: Float
        // Counts as unblocked once the thumb is within 20dp of the check label. Otherwise the
        // thumb returns to 2dp left of the block label.
        destinationPosition = if(switcher.x >= labelCheck.x - UtilsViews.dpToPx(context, 20f)){
             labelCheck.x
        }else {
            labelBlock.x - UtilsViews.dpToPx(context, 2f)
        }
        switcher.animate().x(destinationPosition).setInterpolator(BounceInterpolator()).start()
        canMove = false
        // Compares against the exact value picked above, so only the check branch unblocks.
        // changeToCheck starts at once, alongside the bounce.
        if(destinationPosition == labelCheck.x) {
            changeToCheck()
        }
    }

    private fun setCanMove(event: MotionEvent) {
        // Accepts a press from 10dp left of the thumb to 10dp past its right edge. Anywhere else
        // the thumb cannot be dragged.
        if (event.x >= switcher.x - UtilsViews.dpToPx(context, 10f) && event.x <= switcher.x + switcher.width + UtilsViews.dpToPx(context, 10f)) {
            canMove = true
        }
    }

    private fun changeToCheck() {
        blockedInteraction = true
        val colorFrom = ResourcesCompat.getColor(resources, R.color.red, null)
        val colorTo = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo)
        colorAnimation.duration = 200 // milliseconds

        // The colour goes on as a filter over the thumb's background, which setBlockListener
        // clears again.
        colorAnimation.addUpdateListener { animator -> switcher.background.setColorFilter((animator.animatedValue as Int), PorterDuff.Mode.SRC_IN) }
        colorAnimation.start()

        // A drawable that is not Animatable is left as it is.
        switcher.drawable?.let { drawable ->
            if(drawable is Animatable){
                drawable.mutate()
                drawable.start()
            }
        }

        // The listener is read when the scale-up ends, not when it starts, so whichever listener
        // is set at that moment receives the call.
        switcher.animate().withEndAction {
            unblockListener?.unblockUser()
        }.scaleX(1.2F).scaleY(1.2F).start()
    }

    interface OnUnblockUserActionListener {
        fun unblockUser()
    }

    fun setBlockListener(listener: OnUnblockUserActionListener?){
        unblockListener = listener
        // A recycled row starts again from the blocked state: thumb back at the start, unscaled
        // and red.
        blockedInteraction = false
        // moveSwitcher sets x, which is stored as translationX, so zeroing the translation puts
        // the thumb back at its layout position.
        switcher.translationX = 0f
        switcher.scaleX = 1f
        switcher.scaleY = 1f
        switcher.background.clearColorFilter()
    }
}

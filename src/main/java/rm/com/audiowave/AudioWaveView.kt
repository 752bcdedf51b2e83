package rm.com.audiowave

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Draws raw audio bytes as a row of vertical chunks, centred on the view's middle line. Chunks left
 * of the progress (percent, 0 to 100) are drawn in the wave colour, the rest faded. Once it has
 * data, a touch on the wave moves the progress and reports it to the listener.
 */
class AudioWaveView : View {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val styled = context.obtainStyledAttributes(attrs, R.styleable.AudioWaveView, defStyleAttr, 0)
        // Constructor bodies run after property initializers, so each attribute falls back to the
        // value declared below. For example, chunkWidth falls back to dip(2).
        chunkHeight = styled.getDimensionPixelSize(R.styleable.AudioWaveView_chunkHeight, chunkHeight)
        chunkWidth = styled.getDimensionPixelSize(R.styleable.AudioWaveView_chunkWidth, chunkWidth)
        chunkSpacing = styled.getDimensionPixelSize(R.styleable.AudioWaveView_chunkSpacing, chunkSpacing)
        chunkRadius = styled.getDimensionPixelSize(R.styleable.AudioWaveView_chunkRadius, chunkRadius)
        minChunkHeight = styled.getDimensionPixelSize(R.styleable.AudioWaveView_minChunkHeight, minChunkHeight)
        waveColor = styled.getColor(R.styleable.AudioWaveView_waveColor, waveColor)
        // No listener can be set yet, so setting progress here only schedules a redraw.
        progress = styled.getFloat(R.styleable.AudioWaveView_progress, progress)
        isExpansionAnimated = styled.getBoolean(R.styleable.AudioWaveView_animateExpansion, isExpansionAnimated)
        styled.recycle()
    }

    var onProgressListener: OnProgressListener? = null

    /**
     * Largest chunk height in pixels; 0 means the height of the view less its padding.
     */
    var chunkHeight: Int = 0
    /**
     * Density-scaled and truncated. For example, at density 3 this is 6 px.
     */
    var chunkWidth: Int = dip(2)
    var chunkSpacing: Int = dip(1)
    var chunkRadius: Int = 0
    var minChunkHeight: Int = dip(2)

    var waveColor: Int = Color.BLACK
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * Percent of the wave already played. May be set from any thread; the listener hears every
     * change, with byUser true only while a touch is moving it.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            // Runs on the calling thread. isTouched is true only between ACTION_DOWN and ACTION_UP
            // or ACTION_CANCEL.
            onProgressListener?.onProgressChanged(value, isTouched)
            postInvalidate()
        }

    /**
     * When true, new data grows from the middle line to full height instead of showing at once.
     */
    var isExpansionAnimated: Boolean = true

    private var rawData: ByteArray = ByteArray(0)
    private var scaledData: ByteArray = ByteArray(0)
    /**
     * The height factor is 0 to 1. It stays at 1 unless an expansion animation is running or has
     * run.
     */
    private var expansion: Float = 1f
    private var isTouched = false

    private val chunkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val chunkRect = RectF()

    /**
     * Sets the bytes to draw; they are down-sampled to one value per chunk off the main thread. An
     * empty array clears the wave.
     */
    fun setRawData(raw: ByteArray) {
        // The raw bytes are kept so that a width change can down-sample them again.
        rawData = raw
        downSample()
    }

    private fun downSample() {
        val data = rawData
        // Example: width 300, padding 10 on each side, chunkWidth 2, spacing 1 gives 280 / 3 = 93
        // chunks.
        val chunksCount = chunksCount()

        // Before layout the width is 0, so no chunks fit. onSizeChanged samples again once a width
        // arrives.
        if (data.isEmpty() || chunksCount <= 0) {
            scaledData = ByteArray(0)
            postInvalidate()
            return
        }

        Sampler.downSampleAsync(data, chunksCount) { scaled ->
            MAIN_THREAD.post {
                // A later setRawData wins over an answer that arrives late.
                if (data === rawData) {
                    scaledData = scaled
                    // Each new data set grows again from 0.
                    if (isExpansionAnimated) expand()
                    invalidate()
                }
            }
        }
    }

    private fun expand() {
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = EXPANSION_DURATION
        animator.addUpdateListener {
            expansion = it.animatedValue as Float
            invalidate()
        }
        animator.start()
    }

    private fun chunksCount(): Int {
        val available = width - paddingLeft - paddingRight
        // Integer division drops the leftover pixels at the right edge.
        return available / (chunkWidth + chunkSpacing)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the width decides the chunk count; a height change only redraws.
        if (w != oldw) downSample()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = scaledData
        if (data.isEmpty()) return

        val availableHeight = height - paddingTop - paddingBottom
        // A chunkHeight of 0, or one taller than the space available, uses the full height. For
        // example, 150 with 100 available gives 100.
        val maxHeight = if (chunkHeight in 1..availableHeight) chunkHeight else availableHeight
        val middle = paddingTop + availableHeight / 2f
        // Example: 93 chunks at progress 50 gives 46.5. Chunks 0 to 46 are drawn played and 47
        // onwards faded.
        val playedChunks = data.size * progress / 100f

        for (i in data.indices) {
            // Scaled against 127, so a byte of size 127 fills maxHeight.
            val magnitude = data[i].abs / Byte.MAX_VALUE.toFloat()
            // minChunkHeight keeps silent chunks visible, including at the start of an expansion.
            val chunkSize = Math.max(minChunkHeight.toFloat(), magnitude * maxHeight * expansion)
            val left = (paddingLeft + i * (chunkWidth + chunkSpacing)).toFloat()
            chunkRect.set(left, middle - chunkSize / 2f, left + chunkWidth, middle + chunkSize / 2f)

            // The colour is reset for every chunk because the shared paint's alpha may have been
            // lowered for the previous chunk.
            chunkPaint.color = waveColor
            // This is 45% of the colour's own alpha. For example, opaque 255 becomes 114.
            if (i >= playedChunks) chunkPaint.alpha = Color.alpha(waveColor) * UNPLAYED_ALPHA_PERCENT / 100

            canvas.drawRoundRect(chunkRect, chunkRadius.toFloat(), chunkRadius.toFloat(), chunkPaint)
        }
    }

    /**
     * Without data there is nothing to seek, so touches pass on to the views behind.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (scaledData.isEmpty()) return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Set before progress changes, so the listener hears byUser = true for this touch.
                isTouched = true
                progress = toProgress(event.x)
                onProgressListener?.onStartTracking(progress)
            }
            MotionEvent.ACTION_MOVE -> {
                progress = toProgress(event.x)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Lifting the finger does not move the progress; it only ends tracking.
                isTouched = false
                onProgressListener?.onStopTracking(progress)
            }
        }
        // Every event is consumed once data exists, so the view keeps receiving the moves and the
        // release of the gesture.
        return true
    }

    private fun toProgress(x: Float): Float {
        // Only the width covered by chunks counts. For example, 93 chunks of 2 + 1 px is 279 px,
        // so x = padding + 139.5 gives 50%.
        val waveWidth = scaledData.size * (chunkWidth + chunkSpacing).toFloat()
        val percent = (x - paddingLeft) / waveWidth * 100f
        // Touches left or right of the wave clamp to 0 or 100.
        return Math.min(100f, Math.max(0f, percent))
    }

    private fun dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXPANSION_DURATION = 400L
        // Percent of waveColor's alpha used for chunks not yet played.
        private const val UNPLAYED_ALPHA_PERCENT = 45
    }
}

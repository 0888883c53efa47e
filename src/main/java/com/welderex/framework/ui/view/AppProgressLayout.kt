/*
 * Draws a horizontal bar whose filled width follows a progress value and, once started, advances
 * that value itself on the main thread. Values passed in and values handed to the listener are
 * whole units, while the fields hold ten times that. A timer therefore steps one tenth every 100
 * ms, which is one full unit per second. start posts a runnable that redraws, increments and
 * reports until progress reaches the maximum, then signals completion, zeroes progress and stops.
 * stop halts without zeroing, and reset halts and zeroes. onMeasure records the size that onDraw
 * and getProgressWidth then use.
 */
package com.welderex.framework.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.LinearLayout

import welderex.hub.R

class AppProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), Animatable {

    private var running: Boolean = false
    private var animationEnabled: Boolean = true
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    // Progress values are kept in tenths of the public unit.
    private var maxProgress: Int = 0
    private var progress: Int = 0
    private var listener: ProgressListener? = null
    private val progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Each tick reschedules itself after 100 ms. The running check lets a tick that was already
     * queued exit quietly after stop or reset. Example: setMaxProgress(30) stores 300, so the bar
     * fills in 300 ticks, about 30 seconds.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            // onFinished fires before progress is zeroed. With a maximum of 0, the very first tick
            // finishes at once.
            if (progress >= maxProgress) {
                listener?.onFinished()
                progress = MIN_PROGRESS
                postInvalidate()
                stop()
                return
            }
            postInvalidate()
            progress++
            listener?.onProgressChanged(progress / 10)
            handler.postDelayed(this, 100L)
        }
    }

    interface ProgressListener {
        fun onProgressChanged(progress: Int)
        fun onFinished()
    }

    init {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : this(
        context,
        attrs,
        defStyleAttr
    )

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // A LinearLayout does not call onDraw while this flag is set, so without this line the bar
        // would never paint.
        setWillNotDraw(false)
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.AppProgressLayout)
        animationEnabled = attributes.getBoolean(R.styleable.AppProgressLayout_animationEnabled, true)
        // The attribute is scaled to tenths. It defaults to 0, which leaves the bar empty until
        // setMaxProgress is called.
        maxProgress = attributes.getInt(R.styleable.AppProgressLayout_progressMax, MIN_PROGRESS) * 10
        val progressColor = attributes.getColor(R.styleable.AppProgressLayout_progressColor, DEFAULT_COLOR)
        val backgroundColor = attributes.getColor(R.styleable.AppProgressLayout_backgroundColor, Color.TRANSPARENT)
        attributes.recycle()
        backgroundPaint.setColor(backgroundColor)
        backgroundPaint.style = Paint.Style.FILL
        progressPaint.setColor(progressColor)
        progressPaint.style = Paint.Style.FILL
    }

    fun reset() {
        running = false
        progress = MIN_PROGRESS
        handler.removeCallbacks(progressRunnable)
        postInvalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress * 10
        postInvalidate()
    }

    fun setMaxProgress(maxProgress: Int) {
        this.maxProgress = maxProgress * 10
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(
            MIN_PROGRESS.toFloat(),
            MIN_PROGRESS.toFloat(),
            viewWidth.toFloat(),
            viewHeight.toFloat(),
            backgroundPaint
        )
        canvas.drawRect(
            MIN_PROGRESS.toFloat(),
            MIN_PROGRESS.toFloat(),
            getProgressWidth().toFloat(),
            viewHeight.toFloat(),
            progressPaint
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Stores the sizes from the measure specs rather than the measured dimensions, and both
        // rectangles in onDraw use them as bounds.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
    }

    override fun start() {
        if (animationEnabled) {
            running = true
            // Clearing every pending message first keeps a second start from running two tick
            // chains at once. Progress is not zeroed here, so calling start after stop resumes
            // from where it was.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed(progressRunnable, 0L)
        }
    }

    override fun stop() {
        running = false
        handler.removeCallbacks(progressRunnable)
        postInvalidate()
    }

    private fun getProgressWidth(): Int {
        if (maxProgress == 0) {
            return 0
        }
        // Uses integer math: width 600 with progress 150 of 300 gives 300 px. The zero check above
        // avoids a division by zero.
        return viewWidth * progress / maxProgress
    }

    override fun isRunning(): Boolean = running

    fun setAnimationEnabled(enabled: Boolean) {
        animationEnabled = enabled
    }

    fun setListener(listener: ProgressListener?) {
        this.listener = listener
    }

    companion object {
        private const val MIN_PROGRESS: Int = 0
        private const val MAX_PROGRESS: Int = 1_000
        private const val DEFAULT_COLOR: Int = 0x11FFFFFF
    }
}

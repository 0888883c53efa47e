/*
 * Animates five stacked sine curves whose height follows the last value given to setAmplitude.
 * onDraw rebuilds each curve in one reused Path. It strokes the first curve with the solid paint
 * and the rest with the thinner trail paint at falling opacity. It then shifts the phase and
 * schedules its own next redraw, so the wave keeps moving for as long as the view is drawn.
 */
package com.welderex.framework.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.welderex.framework.api.WelderexAppEnvApi

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

class AppWaveformView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var wavePaint: Paint? = null
    private var trailPaint: Paint? = null
    private var wavePath: Path? = null
    private var frameInterval = 16L
    private val phaseStep = -0.1875f
    private var amplitude = 0.0f

    init {
        initPaints()
    }

    private fun initPaints() {
        amplitude = 0.0f
        wavePaint = Paint()
        wavePaint!!.setStrokeWidth(1.0f)
        wavePaint!!.setAntiAlias(true)
        wavePaint!!.setStyle(Paint.Style.STROKE)
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
        // would make construction fail.
        val colorPrimary = Color.parseColor(WelderexAppEnvApi.getThemeColor())
        wavePaint!!.setColor(colorPrimary)
        trailPaint = Paint()
        trailPaint!!.setStrokeWidth(0.5f)
        trailPaint!!.setAntiAlias(true)
        trailPaint!!.setStyle(Paint.Style.STROKE)
        trailPaint!!.setColor(colorPrimary)
        wavePath = Path()
    }

    private var phase = -0.1875f
    override fun onDraw(canvas: Canvas) {
        val width = getWidth()
        val height = getHeight()
        val lineCount = 5
        val samplingInterval = 2
        for (i in 0 until lineCount) {
            val centerY = height / 2.0f
            val centerX = width / 2.0f
            val baseAmplitude = centerY / 2.0f - 15.0f
            // For i from 0 to 4, progress is 1, 0.8, 0.6, 0.4 and 0.2. The amplitude factor is
            // then 1, 0.7, 0.4, 0.1 and -0.2, so the last curve is flipped, and alpha is about
            // 255, 221, 187, 153 and 119.
            val progress = 1.0f - i * 1.0f / lineCount
            val adjustedAmplitude = (1.5f * progress - 0.5f) * amplitude / 16.0f
            val alpha = (progress / 3.0f * 2.0f + 1.0f / 3.0f).coerceAtMost(1.0f)

            if (i != 0) {
                trailPaint!!.alpha = (alpha * 255).toInt()
            }

            wavePath?.reset()

            var x = 0
            // Sampling one step past the width makes the path reach the right edge.
            while (x < width + samplingInterval) {
                // This parabola equals 1 at the centre and 0 at both edges, so every curve pinches
                // to the midline at the sides.
                val envelope = 1.0f - (((1 / centerX) * (x - centerX)).toDouble().pow(2.0).toFloat())
                // Across the full width the sine argument spans about 10.7 radians, roughly 1.7
                // cycles. Example: height 200 and amplitude 32 give a base of 35 and a factor of
                // 2, so the first curve peaks 70 px from the centre line.
                val y = centerY + baseAmplitude * envelope * adjustedAmplitude * sin(180.0f * x * 0.1875f / (width * PI) + phase).toFloat()

                if (x == 0) {
                    wavePath?.moveTo(x.toFloat(), y)
                } else {
                    wavePath?.lineTo(x.toFloat(), y)
                }
                x += samplingInterval
            }
            if (wavePath == null) {
                return
            }
            if (i == 0) {
                wavePath?.let { canvas.drawPath(it, wavePaint!!) }
            } else {
                wavePath?.let { canvas.drawPath(it, trailPaint!!) }
            }
        }
        // The phase moves once per frame, not once per curve. The repost keeps frames coming every
        // frameInterval ms.
        phase += phaseStep
        postInvalidateDelayed(frameInterval)
    }

    fun setFrameInterval(interval: Long = 16L) {
        frameInterval = interval
    }

    /**
     * Values above 50 are clamped to 50. Smaller and negative values pass unchanged and are
     * divided by 16 when drawn.
     */
    fun setAmplitude(dB: Double) {
        amplitude = when {
            dB > 50 -> 50f
            else -> dB.toFloat()
        }
    }
}

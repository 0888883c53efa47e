/*
 * Robolectric tests for two custom views inflated from one test layout: AppProgressLayout's timed
 * progress reporting and bar drawing, and AppWaveformView's amplitude drawing. A listener
 * registered in init collects every reported progress value and counts finish calls. The timing
 * tests advance virtual time by idling the main looper. render measures and lays out a view at an
 * exact size and draws it into a bitmap, which needs native graphics mode for real pixels.
 */
package com.welderex.framework.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import welderex.hub.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
    private val root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.test_views, null)
    private val progress = root.findViewById<AppProgressLayout>(R.id.progress)!!
    /**
     * Every value passed to onProgressChanged, in order, so the tests can check both the number of
     * reports and which values occurred.
     */
    private val reported = mutableListOf<Int>()
    private var finished = 0

    init {
        progress.setListener(object : AppProgressLayout.ProgressListener {
            override fun onProgressChanged(progress: Int) {
                reported.add(progress)
            }

            override fun onFinished() {
                finished++
            }
        })
    }

    /**
     * Runs the main looper's tasks that fall due within the next millis of virtual time; nothing
     * posted to the main thread runs unless this is called.
     */
    private fun idle(millis: Long) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    private fun render(view: View, width: Int, height: Int): Bitmap {
        // Exact specs force the given size whatever the layout params say, so the pixel positions
        // in the assertions stay fixed.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun progressFillsOverItsMaxThenFinishesAndResets() {
        progress.start()
        // By 1,900 ms twenty reports are expected, each with value 0, 1 or 2, and no finish yet;
        // the finish is due only by 2,000 ms.
        idle(1_900)
        assertEquals(20, reported.size)
        assertEquals(listOf(0, 1, 2), reported.distinct())
        assertEquals(0, finished)
        idle(100)
        assertEquals(1, finished)
        assertFalse(progress.isRunning)
        // Once finished no more reports arrive, so the count stays at 20.
        idle(1_000)
        assertEquals(20, reported.size)
    }

    @Test
    fun secondStartKeepsTheSpeedAndStopHalts() {
        progress.start()
        // A second start must not change the pace: 6 reports by 500 ms matches the 20 by 1,900 ms
        // of a single start.
        progress.start()
        idle(500)
        assertEquals(6, reported.size)
        progress.stop()
        idle(1_000)
        assertEquals(6, reported.size)
        assertFalse(progress.isRunning)
    }

    @Test
    fun barIsDrawnInProportionToProgress() {
        progress.setProgress(1)
        val bitmap = render(progress, 200, 20)
        // With progress 1 the fill's edge must fall between x=90 and x=110 of the 200-px width,
        // with red to its left and black to its right.
        assertEquals(Color.RED, bitmap.getPixel(90, 10))
        assertEquals(Color.BLACK, bitmap.getPixel(110, 10))
    }

    @Test
    fun waveformDrawsItsAmplitudeClampedAtFifty() {
        fun drawn(amplitude: Double) = render(AppWaveformView(RuntimeEnvironment.getApplication()).apply { setAmplitude(amplitude) }, 200, 100)
        // The view from the layout is compared with views built in code, so the layout's
        // attributes must not change how it draws; amplitude 80 must draw exactly like 50 and
        // unlike 30.
        val layoutWave = root.findViewById<AppWaveformView>(R.id.waveform)!!.apply { setAmplitude(80.0) }
        val loud = render(layoutWave, 200, 100)
        assertTrue(loud.sameAs(drawn(50.0)))
        assertFalse(loud.sameAs(drawn(30.0)))
        val flat = drawn(0.0)
        // Even at amplitude 0 some pixel in the middle column is drawn, yet that flat picture
        // still differs from the loud one.
        assertTrue((0 until 100).any { flat.getPixel(100, it) != 0 })
        assertFalse(loud.sameAs(flat))
    }
}

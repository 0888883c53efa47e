/*
 * Window helpers for the status and navigation bars, for full screen, and for converting dp, sp
 * and px. Bar changes act on the activity's window and do nothing when the activity or its window
 * is null. Bar heights come from framework dimens and are 0 without a context, while unit
 * conversions fall back to the system's display metrics.
 */
package welderex.hub

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.welderex.framework.base.AppDispatcherActivity

/** Status and navigation bars, full screen, and unit conversions (a null context uses the system's metrics). */
object ScreenHelper {

    /**
     * Returns null when the decor view has no status bar background view.
     */
    fun getStatusBarView(activity: Activity?): View? = activity?.window?.decorView?.findViewById(android.R.id.statusBarBackground)

    /** Draws the page under a transparent status bar. */
    fun setStatusBarTranslucent(activity: AppDispatcherActivity?) {
        val window = activity?.window ?: return
        // Turning off decor fitting lets content extend under the system bars; with a transparent
        // status bar the page shows through it.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun setNavigationBarColor(activity: Activity?, color: Int) {
        activity?.window?.navigationBarColor = color
    }

    fun setStatusBarColor(activity: Activity?, color: Int) {
        activity?.window?.statusBarColor = color
    }

    fun switch2FullScreen(activity: Activity?) {
        val window = activity?.window ?: return
        // Hidden bars come back briefly on a swipe from the edge and then hide again.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun quitFullScreen(activity: Activity?) {
        val window = activity?.window ?: return
        // Only shows the bars again; the swipe behaviour set in switch2FullScreen stays on the
        // controller.
        WindowInsetsControllerCompat(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    fun getStatusBarHeight(context: Context?): Int = systemDimension(context, "status_bar_height")

    fun getNavigationBarHeight(activity: Activity?): Int = systemDimension(activity, "navigation_bar_height")

    /**
     * Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
     */
    fun dip2px(context: Context?, dpValue: Float): Int = (dpValue * metrics(context).density + 0.5f).toInt()

    fun px2dip(context: Context?, pxValue: Float): Int = (pxValue / metrics(context).density + 0.5f).toInt()

    fun sp2px(context: Context?, spValue: Float): Int = (spValue * metrics(context).scaledDensity + 0.5f).toInt()

    /**
     * Unlike the other conversions, this one returns the unrounded float.
     */
    fun px2sp(context: Context?, pxValue: Float): Float = pxValue / metrics(context).scaledDensity

    /**
     * A null context uses Resources.getSystem(), whose metrics are the device's default ones.
     */
    private fun metrics(context: Context?) = (context?.resources ?: Resources.getSystem()).displayMetrics

    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    private fun systemDimension(context: Context?, name: String): Int {
        val resources = context?.resources ?: return 0
        // getIdentifier returns 0 when the framework has no dimen of that name, which yields 0.
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}

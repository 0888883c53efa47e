/*
 * Drives AppDispatcherActivity through Robolectric lifecycles to check what the base page does
 * around its content. It covers permission banners and results, page-stay statistics, local
 * broadcast listeners, activity results, the floating media bar and search button added to the
 * decor view, the floating search fragment, the limited-time offer, configuration changes and a
 * rebuild away from home. OfferPage subclasses the page to enable the offer and count folding
 * callbacks. Tests read the decor view's direct children, because the floating views, banner and
 * offer are added there, and poll with await() for results written off the main thread.
 */
package com.welderex.framework.base

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.window.layout.FoldingFeature
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.framework.repo.media.AppMediaClient
import com.welderex.framework.repo.media.AppMediaPlayMode
import com.welderex.framework.ui.fragment.AppFloatingSearchFragment
import com.welderex.framework.ui.fragment.AppFloatingSearchFragment.AppFloatingSearchPageMode
import com.welderex.framework.ui.view.AppFloatingMediaPlayView
import com.welderex.framework.ui.view.AppFloatingSearchView
import com.welderex.framework.ui.view.AppLimitedTimePurchaseView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import welderex.hub.AppDailyStatistics
import welderex.hub.AppPageStatistics
import welderex.hub.AppScreenManager
import welderex.hub.PreferenceStore
import welderex.hub.R

@RunWith(RobolectricTestRunner::class)
class AppDispatcherActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("welderex_hub", Context.MODE_PRIVATE)

    class OfferPage : AppDispatcherActivity() {
        // Counts onFoldingChanged calls so the test can check how many arrived.
        var foldings = 0

        override fun supportsLimitedTimePurchase() = true

        override fun onFoldingChanged(state: FoldingFeature.State?, direction: FoldingFeature.Orientation?, orientation: Configuration) {
            foldings++
        }
    }

    @Test
    fun foldingIsReported() {
        // Setup plus one looper idle yields one folding callback.
        val page = Robolectric.buildActivity(OfferPage::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, page.foldings)
    }

    /**
     * Returns an unstarted controller so each test chooses how far to drive the lifecycle.
     */
    private fun page() = Robolectric.buildActivity(AppDispatcherActivity::class.java)

    private fun decorChildren(activity: Activity) = (activity.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) } }

    /**
     * Checks up to 100 times, 20 ms apart (about 2 s), and returns whether the condition held in
     * time.
     */
    private fun await(condition: () -> Boolean): Boolean {
        repeat(100) { if (condition()) return true; Thread.sleep(20) }
        return false
    }

    @Test
    fun deniedPermissionHidesItsBannerThenToastsAndOffersTheSettings() {
        val activity = page().setup().get()
        var denied = 0
        activity.permissionDeniedCallback = { denied++ }
        // The banner is the newest decor child, and its message includes the app name.
        activity.showPermissionDescriptionOnUi(1003)
        val banner = decorChildren(activity).last()
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(app.getString(R.string.permission_desc_of_record_audio, "Welderex"), banner.findViewById<TextView>(R.id.permission_desc_message).text.toString())
        // A denial hides the banner, runs the denied callback, shows the recording toast and opens
        // a dialog.
        activity.onRequestPermissionsResult(1003, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(View.GONE, banner.visibility)
        assertEquals(1, denied)
        assertEquals(app.getString(R.string.common_need_recording_permission), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun grantedPermissionRunsItsCallbackOnce() {
        val activity = page().setup().get()
        var granted = 0
        activity.permissionGrantedCallback = { granted++ }
        // The second identical result does not run the callback again, and a grant shows no toast.
        repeat(2) { activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        assertEquals(1, granted)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun stayIsRecordedDailyAndPerLabel() {
        val controller = page().setup()
        val activity = controller.get().apply { setPageId(7); setPageLabel("word") }
        // The short sleeps give each label a measurable stay before it is recorded.
        Thread.sleep(5)
        // Switching the label records "word" at once.
        activity.switchPageLabel("lesson")
        assertEquals("word_1", PreferenceStore.get(AppPageStatistics.KEY))
        Thread.sleep(5)
        controller.pause().stop()
        // Recording on pause and stop finishes off the main thread, so it is awaited; each label
        // appears once with count 1.
        assertTrue(await { PreferenceStore.get(AppPageStatistics.KEY) == "word_1,lesson_1" })
        // The daily entry for page id 7 holds a positive number stored as a string.
        assertTrue((PreferenceStore.get(AppDailyStatistics.keyOf(7)) as String).toLong() > 0)
    }

    @Test
    fun broadcastsReachTheirListenersRegisteredOnceUntilDestroy() {
        val controller = page().setup()
        val activity = controller.get()
        val events = mutableListOf<Any>()
        activity.addMiniProRespListener { events.add(it) }
        // A second mini-pro listener is ignored, so "second listener" never appears.
        activity.addMiniProRespListener { events.add("second listener") }
        activity.addUserLoginListener { events.add(it) }
        val broadcasts = LocalBroadcastManager.getInstance(app)
        fun send() {
            // sendBroadcastSync delivers before returning, so events fills without idling.
            broadcasts.sendBroadcastSync(Intent(AppBaseConstant.mini_pro_resp_receiver).putExtra("mini_pro_resp_event", "paid"))
            broadcasts.sendBroadcastSync(Intent(AppBaseConstant.account_status_receiver).putExtra("user_is_login", true))
        }
        send()
        // After destroy the second send reaches no listener, so only the first send's values
        // remain.
        controller.pause().stop().destroy()
        send()
        assertEquals(listOf<Any>("paid", true), events)
    }

    @Test
    fun floatingMediaBarFollowsBackgroundPlayFromItsSavedPlace() {
        prefs.edit().putBoolean("env_agree_protocol", true).commit()
        AppMediaClient.getInstance().setAppMediaPlayMode(AppMediaPlayMode.MEDIA_PLAY_MODE_BACKGROUND)
        // The bar needs the protocol agreement, background play mode and a saved position, all set
        // before the page is built.
        AppScreenManager.getScreenPosition().saveFloatingMedia(30f, 40f)
        try {
            val controller = page().setup()
            val bar = controller.get().floatingMediaPlayView!!
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(bar.parent === controller.get().window.decorView)
            assertEquals(30f to 40f, bar.x to bar.y)
            assertEquals(View.VISIBLE, bar.visibility)
            controller.pause().stop().destroy()
            // Destroying the page takes the bar off the decor view.
            assertNull(bar.parent)
        } finally {
            // The play mode is reset even on failure, so later pages start without a bar.
            AppMediaClient.getInstance().setAppMediaPlayMode(AppMediaPlayMode.MEDIA_PLAY_MODE_NONE)
        }
        // With the mode back to none, a new page adds no bar.
        assertTrue(decorChildren(page().setup().get()).none { it is AppFloatingMediaPlayView })
    }

    @Test
    fun floatingSearchButtonShowsAgainAfterItsTapTakesItOffAndCallsBack() {
        val controller = page().setup()
        val activity = controller.get()
        var opened = 0
        activity.showFloatingSearchView(View(activity), 10, 0) { opened++ }
        val button = activity.floatingSearchView!!
        assertTrue(button.parent === activity.window.decorView && button.visibility == View.VISIBLE)
        // A tap removes the button and runs the callback.
        button.performClick()
        assertEquals(1 to null, opened to button.parent)
        val collapsed = View(activity).apply { x = 50f; y = 70f }.also { (activity.window.decorView as ViewGroup).addView(it) }
        activity.showFloatingSearchView(collapsed, 10, 0) { opened++ }
        // The button lands at the collapsed view's 50, 70 moved by 10 on each axis.
        assertEquals(Triple(activity.window.decorView, 60f, 80f), Triple(button.parent, button.x, button.y))
        button.performClick()
        assertEquals(2, opened)
        activity.showFloatingSearchView(View(activity), 10, 0) { opened++ }
        activity.showFloatingSearchView(View(activity), 10, 0) { opened++ }
        // Repeated calls reuse the one button rather than adding more.
        assertEquals(1, decorChildren(activity).count { it is AppFloatingSearchView })
        controller.pause().stop().destroy()
        assertNull(button.parent)
    }

    @Test
    fun floatingSearchFragmentIsMadeOnceAndHandsOnItsQuery() {
        val activity = page().setup().get()
        val queries = mutableListOf<String>()
        val listener = object : AppFloatingSearchFragment.AppOpenSearchRequestListener {
            override fun onOpenSearchRequest(query: String, pageMode: AppFloatingSearchPageMode) {
                queries.add(query)
            }
        }
        val fragment = activity.openFloatingSearchFragment(AppFloatingSearchPageMode.PAGE_MODE_DEFAULT, listener)!!
        // A second open returns the same fragment instead of making another.
        assertSame(fragment, activity.openFloatingSearchFragment(AppFloatingSearchPageMode.PAGE_MODE_DEFAULT, listener))
        activity.setContentView(FrameLayout(activity).apply { id = 0x7f0a7002 })
        activity.addFragment(0x7f0a7002, fragment)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFloatingSearchFragmentShowing())
        (fragment.view as EditText).apply { setText("学习") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("学习"), queries)
    }

    @Test
    fun supportingPageShowsAStoredUnexpiredOffer() {
        fun offerViews() = decorChildren(Robolectric.buildActivity(OfferPage::class.java).setup().get()).filterIsInstance<AppLimitedTimePurchaseView>()
        assertTrue(offerViews().isEmpty())
        // An end time already past shows no offer.
        prefs.edit().putLong(AppLimitedTimePurchaseView.KEY_OFFER_END_TIME, System.currentTimeMillis() - 1000).commit()
        assertTrue(offerViews().isEmpty())
        prefs.edit().putLong(AppLimitedTimePurchaseView.KEY_OFFER_END_TIME, System.currentTimeMillis() + 3_600_000).commit()
        // One hour ahead shows the offer; the 00:59 prefix fits a countdown read moments after the
        // time was stored.
        assertTrue(offerViews().single().text.startsWith("限时特惠 00:59"))
        // A plain page shows no offer even with an unexpired time stored.
        assertTrue(decorChildren(page().setup().get()).none { it is AppLimitedTimePurchaseView })
    }

    @Test
    fun activityResultsReachBothListeners() {
        val activity = page().setup().get()
        val results = mutableListOf<String>()
        activity.activityResultListener = { code, result, _ -> results.add("first $code $result") }
        activity.secondActivityResultListener = { code, result, _ -> results.add("second $code $result") }
        val request = Intent("action.pick")
        activity.startActivityForResult(request, 5)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // Both listeners get request code 5 and RESULT_OK (-1), first then second.
        assertEquals(listOf("first 5 -1", "second 5 -1"), results)
    }

    @Test
    fun launcherTurnedToLandscapeStaysAndKeepsItsFloatingButtonInside() {
        val controller = Robolectric.buildActivity(AppDispatcherActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val activity = controller.get()
        // The collapsed view sits far outside the screen, so the button placed from it starts out
        // of bounds.
        val collapsed = View(activity).apply { x = 5000f; y = 5000f }.also { (activity.window.decorView as ViewGroup).addView(it) }
        activity.showFloatingSearchView(collapsed, 0, 0) {}
        controller.configurationChange(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE; screenWidthDp = 640; screenHeightDp = 360 })
        // The configuration change keeps the same instance unfinished and starts nothing.
        assertTrue(controller.get() === activity && !activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The relayout pulls the button back inside the screen.
        assertTrue(activity.floatingSearchView!!.x < 5000f)
    }

    @Test
    fun pageRebuiltAwayFromHomeRestartsTheLauncher() {
        // Passing a Bundle to create() acts as a rebuild from saved state.
        val rebuilt = Robolectric.buildActivity(AppDispatcherActivity::class.java, Intent("action.dict.word")).create(Bundle()).get()
        assertTrue(rebuilt.isFinishing)
        val restart = shadowOf(rebuilt).nextStartedActivity
        assertEquals(AppDispatcherActivity::class.java.name, restart.component!!.className)
        // The restart targets the launcher with CLEAR_TOP set.
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER) && restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val home = Robolectric.buildActivity(AppDispatcherActivity::class.java, Intent("action.dict.home")).create(Bundle()).get()
        assertTrue(!home.isFinishing)
    }
}

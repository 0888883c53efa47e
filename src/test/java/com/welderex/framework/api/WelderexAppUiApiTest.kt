/*
 * Checks the UI helper object under Robolectric with native graphics at a fixed 360×640 dp, xhdpi
 * screen, so pixel sizes and densities are known numbers. The helpers at the top build test input:
 * solid bitmaps, files written through saveShareBitmap, a recursive text collector for view trees,
 * and a poller that waits for asynchronous image loads. The tests go through device type, screen
 * conversions and scaling, toasts, snackbars and dialogs, QR creation and recovery, bitmap
 * rotation and sampled decoding, image loading, notifications, fades and fragment switching on an
 * AppDispatcherActivity. The page is built lazily, once per test instance, after any per-method
 * configuration is in place.
 */
package com.welderex.framework.api

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.welderex.framework.api.WelderexAppUiApi.Companion.getCurrentFragment
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.framework.constant.AppDeviceType
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import welderex.hub.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WelderexAppUiApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ui = WelderexAppUiApi
    private val page by lazy { Robolectric.buildActivity(AppDispatcherActivity::class.java).setup().get() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks the tree depth-first, listing each TextView's text in layout order, so assertions can
     * check both presence and order.
     */
    private fun View.texts(): List<String> =
        (if (this is TextView) listOf(text.toString()) else emptyList()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).texts() } } ?: emptyList())

    /**
     * A solid-colour ARGB bitmap; any pixel reads back as the given colour.
     */
    private fun png(width: Int, height: Int, color: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Writes the bitmap through the helper under test, so the later reads also exercise its save
     * path.
     */
    private fun file(name: String, bitmap: Bitmap) = File(app.cacheDir, name).also { ui.saveShareBitmap(bitmap, it.path) }

    /**
     * Image loads finish off the main thread, so this idles the looper and sleeps 25 ms per try,
     * up to 200 tries (about 5 s), and returns the top-left pixel of the first bitmap drawable, or
     * null on timeout.
     */
    private fun ImageView.awaitColor(): Int? {
        repeat(200) {
            idle()
            (drawable as? BitmapDrawable)?.let { return it.bitmap.getPixel(0, 0) }
            Thread.sleep(25)
        }
        return null
    }

    @Test
    fun deviceTypeIsTheStoredOneOrPhone() {
        // With nothing stored the device counts as a phone.
        assertTrue(ui.isPhoneDevice())
        // commit() writes synchronously, so the next read sees the pen value.
        app.getSharedPreferences("welderex_hub", Context.MODE_PRIVATE).edit().putString("0065", AppDeviceType.DEVICE_TYPE_PEN.value).commit()
        assertEquals("pen", ui.getDeviceType())
        assertTrue(ui.isPenDevice() && !ui.isPhoneDevice() && !ui.isWearDevice())
    }

    @Test
    fun screenFactsAndConversionsAtAKnownDensity() {
        // The false call gives pixels (720) and the true call gives dp (360).
        assertEquals(720, ui.getScreenWidth(app, false))
        assertEquals(360, ui.getScreenWidth(app, true))
        // At density 2: 10 dp → 20 px, 30 px → 15 dp; at font scale 1 the sp conversions give the
        // same numbers.
        assertEquals(20, ui.dip2px(10f))
        assertEquals(15, ui.px2dip(30f))
        assertEquals(20, ui.sp2px(10f))
        assertEquals(15f, ui.px2sp(30f), 0f)
        assertFalse(ui.isTabletDevice())
        // Width qualifiers alone decide these device classes: 600 dp wide counts as a tablet but
        // not a foldable, and 650×700 dp counts as a foldable.
        RuntimeEnvironment.setQualifiers("w600dp-h960dp")
        assertTrue(ui.isTabletDevice() && !ui.isFoldableDevice())
        RuntimeEnvironment.setQualifiers("w650dp-h700dp")
        assertTrue(ui.isFoldableDevice())
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    fun scalingSetsDensityDpiToTheNewDensityAndDrawablesDecodeAtIt() {
        RuntimeEnvironment.setFontScale(1.1f)
        // 640 dp landscape at density 2 is 1280 px; 1280 / 512 gives density 2.5, scaledDensity
        // 2.5 × 1.1 = 2.75 and densityDpi 2.5 × 160 = 400.
        ui.scaleScreenDisplay(page, 512f)
        // Both the application's and the activity's metrics must change, or views and resources
        // would disagree.
        for (metrics in listOf(app.resources.displayMetrics, page.resources.displayMetrics)) {
            assertEquals(listOf(2.5f, 2.75f, 400f), listOf(metrics.density, metrics.scaledDensity, metrics.densityDpi.toFloat()))
        }
        // The drawable is decoded at the densityDpi set above, so its width reflects the new
        // density.
        assertEquals(40, BitmapFactory.decodeResource(app.resources, R.drawable.bg_floating_search).width)
    }

    @Test
    fun toastAndSnackbarShowTheirTextAndEmptyTextShowsNothing() {
        ui.showToast("已保存")
        ui.showToast("")
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // The empty toast was dropped, so only one was shown.
        assertEquals(1, ShadowToast.shownToastCount())
        ui.showSnackbar(page.window, "已复制")
        // A null text likewise adds no snackbar, so the text appears exactly once.
        ui.showSnackbar(page.window, null)
        idle()
        assertEquals(1, page.window.decorView.texts().count { it == "已复制" })
    }

    @Test
    fun loadingDialogShowsItsContentOnlyWithContentAndActivity() {
        val dialog = ui.showLoadingDialog(page, "加载中")!!
        assertTrue(dialog.isShowing)
        assertEquals("加载中", dialog.findViewById<TextView>(R.id.loading_content)!!.text.toString())
        // An empty content or a null activity returns null instead of a dialog.
        assertNull(ui.showLoadingDialog(page, ""))
        assertNull(ui.showLoadingDialog(null, "加载中"))
    }

    @Test
    fun nativeDialogHidesCancelWithoutItsText() {
        // Without cancel text the negative button is GONE rather than shown empty.
        val single = ui.showNativeCommonDialog(page, "提示", "<b>内容</b>", "好", { _, _ -> })!!
        assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        val both = ui.showNativeCommonDialog(page, "提示", "内容", "好", { _, _ -> }, "取消")!!
        assertEquals(View.VISIBLE, both.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun commonDialogShowsTitleContentAndBothButtons() {
        var oks = 0
        // The content is HTML; the expected "内容" shows the tags rendered rather than printed, and
        // the texts list cancel before OK in layout order.
        val dialog = ui.showWelderexCommonDialog(page, "标题", "<b>内容</b>", "确定", { oks++ }, "取消")!!
        assertEquals(listOf("标题", "内容", "取消", "确定"), dialog.window!!.decorView.texts().filter { it.isNotEmpty() })
        // Clicking OK runs the callback once and dismisses the dialog.
        dialog.findViewById<View>(R.id.common_dialog_ok)!!.performClick()
        assertEquals(1, oks)
        assertFalse(dialog.isShowing)
        assertNull(ui.showWelderexCommonDialog(null, "标题", "内容", "确定", null))
    }

    @Test
    fun qrCodeMadeIsFoundAgainInASavedStitchedImage() {
        // The last argument sets the margin around the 200×200 code.
        val qr = ui.createQrCodeBitmap("welderex://word/中", 200, 200, 1)!!
        val stitched = ui.stitchingBitmap(png(300, 150, Color.WHITE), qr, null)!!
        // Stitched vertically: 150 px of white above the 200 px code gives 350.
        assertEquals(350, stitched.height)
        // The crop must come out smaller than the 300×350 image, showing the code was located
        // rather than the whole image returned.
        val cropped = ui.smartGenerateQrCode(file("share.png", stitched).path)!!
        assertTrue(cropped.height < 300 && cropped.width < 300)
        val pixels = IntArray(cropped.width * cropped.height).also { cropped.getPixels(it, 0, cropped.width, 0, 0, cropped.width, cropped.height) }
        // Decoding the crop with ZXing proves the QR survived saving, stitching and cropping
        // intact.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(cropped.width, cropped.height, pixels)))).text
        assertEquals("welderex://word/中", text)
        // An image with no code gives null.
        assertNull(ui.smartGenerateQrCode(file("blank.png", png(100, 100, Color.WHITE)).path))
    }

    @Test
    fun rotationFollowsTheDegreeAndTheExifOrientation() {
        val rotated = ui.rotateBitmapByDegree(png(40, 20, Color.RED), 90)!!
        // A 90° turn swaps the 40×20 sides.
        assertEquals(20 to 40, rotated.width to rotated.height)
        val photo = File(app.cacheDir, "photo.jpg")
        photo.outputStream().use { png(40, 20, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Only the EXIF tag changes; the pixels stay 40×20, so any rotation seen below comes from
        // the tag.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        assertEquals(90, ui.getBitmapDegree(photo.path))
        // getRotatedUri writes an upright copy, which decodes at 20×40.
        val upright = BitmapFactory.decodeFile(ui.getRotatedUri(page, photo.path)!!.path)
        assertEquals(20 to 40, upright.width to upright.height)
    }

    @Test
    fun decodingIsSampledDownToTheRequestedSize() {
        val bytes = ByteArrayOutputStream().also { png(400, 400, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // 400 / 4 = 100 fits the request of 100; for 150, 400 / 2 = 200 is kept because 100 would
        // fall below it.
        assertEquals(100, ui.decodeBitmapFromBuffer(bytes, 100, 100)!!.width)
        assertEquals(200, ui.decodeBitmapFromBuffer(bytes, 150, 150)!!.width)
    }

    @Test
    fun fileAndNetworkImagesLoadAndAMissingFileShowsThePlaceholder() {
        // A fixed 50×50 size gives the loader a target to decode to.
        fun imageView() = ImageView(app).apply { layoutParams = ViewGroup.LayoutParams(50, 50) }
        val fromFile = imageView().also { ui.loadFileImage(it, file("red.png", png(30, 20, Color.RED)).path, 0) }
        assertEquals(Color.RED, fromFile.awaitColor())
        val server = MockWebServer()
        val body = ByteArrayOutputStream().also { png(30, 20, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The mock server answers the next request with the green PNG.
        server.enqueue(MockResponse().setBody(Buffer().write(body)))
        val fromNet = imageView().also { ui.loadNetImage(it, server.url("/g.png").toString(), 0) }
        assertEquals(Color.GREEN, fromNet.awaitColor())
        server.shutdown()
        val missing = imageView().also { ui.loadFileImage(it, File(app.cacheDir, "none.png").path, R.drawable.bg_floating_search) }
        // The missing file falls back to the placeholder drawable, so the expected colour is that
        // drawable's top-left pixel.
        assertEquals(Color.rgb(0x0E, 0x9F, 0x6E), missing.awaitColor())
    }

    @Test
    fun notificationIsPostedAndCancelled() {
        ui.sendNotification(app, 3, "新消息", "内容", NotificationManager.IMPORTANCE_HIGH, null, true, true)
        val manager = app.getSystemService(NotificationManager::class.java)
        // The title is read back from the posted notification's extras under id 3.
        assertEquals("新消息", shadowOf(manager).getNotification(3).extras.getString("android.title"))
        // The channel id is built from the notification id, and the lights set by the flags passed
        // above are on.
        assertTrue(manager.getNotificationChannel("welderex_3").shouldShowLights())
        ui.cancelNotification(app, 3)
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun fadeRunsFromZeroToOneOrBack() {
        fun alphaAt(fromAlpha: Int, time: Long) = View(app).run {
            // The animation is read at fixed times with startTime at 0, so time 0 gives its first
            // alpha and time 300 (its duration) its last.
            ui.startAlphaAnimation(this, 300, fromAlpha)
            animation.startTime = 0
            Transformation().also { animation.getTransformation(time, it) }.alpha
        }
        assertEquals(0f to 1f, alphaAt(0, 0) to alphaAt(0, 300))
        // fromAlpha 0 fades in and 1 fades out.
        assertEquals(1f to 0f, alphaAt(1, 0) to alphaAt(1, 300))
    }

    @Test
    fun switchHidesTheOthersInItsContainerAndShowsTheOneWithTheSameTag() {
        page.setContentView(FrameLayout(page).apply { id = CONTAINER })
        val first = Fragment(R.layout.base_layout_permission_desc)
        val second = Fragment(R.layout.base_layout_permission_desc)
        // Switching to a second fragment hides the first rather than removing it.
        page.switchFragment(CONTAINER, first, "first")
        page.switchFragment(CONTAINER, second, "second")
        idle()
        assertTrue(first.isHidden && second.isVisible)
        // A new instance with an existing tag shows the fragment already under that tag; the new
        // one is never added, so the count stays 2.
        page.switchFragment(CONTAINER, Fragment(R.layout.base_layout_permission_desc), "first")
        idle()
        assertTrue(first.isVisible && second.isHidden)
        assertEquals(2, page.supportFragmentManager.fragments.size)
        // getCurrentFragment is an extension declared in the companion, so it is called inside
        // with(ui).
        assertSame(first, with(ui) { page.getCurrentFragment(CONTAINER) })
    }

    @Test
    fun addSkipsAnAddedFragmentThenReplaceAndRemove() {
        page.setContentView(FrameLayout(page).apply { id = CONTAINER })
        val added = Fragment(R.layout.base_layout_permission_desc)
        page.addFragment(CONTAINER, added)
        // Adding an instance already added, even under a new tag, changes nothing.
        page.addFragment(CONTAINER, added, "again")
        idle()
        assertEquals(listOf(added), page.supportFragmentManager.fragments)
        val replacement = Fragment(R.layout.base_layout_permission_desc)
        page.replaceFragment(CONTAINER, replacement)
        // Checked before any idle, so replace takes effect at once, unlike add and remove, which
        // need the looper run.
        assertEquals(listOf(replacement), page.supportFragmentManager.fragments)
        page.removeFragment(replacement)
        idle()
        assertTrue(page.supportFragmentManager.fragments.isEmpty())
    }

    private companion object {
        /**
         * View id given to the container in both fragment tests.
         */
        const val CONTAINER = 0x7f0a7001
    }
}

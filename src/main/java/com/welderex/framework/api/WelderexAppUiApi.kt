/*
 * Gathers the app's UI helpers as static functions on a companion object: device-type checks,
 * screen and density values, dialogs, toasts and snackbars, plus thin pass-throughs to the bitmap,
 * image-load, notification and screen helper classes. Most functions take nullable inputs and do
 * nothing, return null, or log instead of throwing. scaleScreenDisplay writes density values into
 * both the application's and the activity's DisplayMetrics. The fragment functions share private
 * extensions: executePendingTransactionsSafely flushes queued transactions before any isAdded or
 * tag check, and findFragmentByTagInContainer with isInFragmentContainer decide whether a fragment
 * belongs to a given container.
 */
package com.welderex.framework.api

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.snackbar.Snackbar
import com.welderex.framework.base.AppBaseApplication
import com.welderex.framework.base.AppDispatcherActivity
import com.welderex.framework.constant.AppDeviceType
import com.welderex.framework.ui.dialog.BaseLoadingDialog
import com.welderex.log.api.WelderexLogApi
import welderex.hub.BitmapHelper
import welderex.hub.CommonDialogHelper
import welderex.hub.ImageLoadHelper
import welderex.hub.KeyValueDelegate
import welderex.hub.NotificationHelper
import welderex.hub.R
import welderex.hub.ScreenHelper
import kotlin.math.pow
import kotlin.math.sqrt

class WelderexAppUiApi {
    companion object {
        /**
         * Lazy so the reflection lookup runs only on first use; it resolves to the class's simple
         * name and prefixes the fragment log lines.
         */
        private val TAG by lazy { WelderexAppUiApi::class.java.simpleName }

        /**
         * Each device check reads the stored type string again on every call, because
         * getDeviceType builds a fresh delegated property each time; nothing is cached here.
         */
        fun isPhoneDevice() = getDeviceType() == AppDeviceType.DEVICE_TYPE_PHONE.value

        fun isPenDevice() = getDeviceType() == AppDeviceType.DEVICE_TYPE_PEN.value

        fun isWearDevice() = getDeviceType() == AppDeviceType.DEVICE_TYPE_WEAR.value

        fun isInkScreenDevice() = getDeviceType() == AppDeviceType.DEVICE_TYPE_INK_SCREEN.value

        /**
         * 获取设备类型值
         */
        fun getDeviceType(): String {
            // Local delegated property: reading deviceType goes through KeyValueDelegate with the
            // fixed key and the phone type value passed as its default argument.
            val deviceType by KeyValueDelegate("0065", AppDeviceType.DEVICE_TYPE_PHONE.value)
            return deviceType
        }

        /**
         * The status-bar, navigation-bar and full-screen functions below forward their arguments
         * unchanged to ScreenHelper, including null activities.
         */
        fun getStatusBarView(activity: Activity?) = ScreenHelper.getStatusBarView(activity)

        /**
         * 设置状态栏透明
         */
        fun setStatusBarTranslucent(activity: AppDispatcherActivity?) = ScreenHelper.setStatusBarTranslucent(activity)

        fun setNavigationBarColor(activity: Activity?, color: Int) = ScreenHelper.setNavigationBarColor(activity, color)

        fun setStatusBarColor(activity: Activity?, @ColorInt color: Int) = ScreenHelper.setStatusBarColor(activity, color)

        /**
         * 切换全屏
         */
        fun switch2FullScreen(activity: Activity?) = ScreenHelper.switch2FullScreen(activity)

        /**
         * 退出全屏
         */
        fun quitFullScreen(activity: Activity?)= ScreenHelper.quitFullScreen(activity)

        /**
         * 获取状态栏高度
         */
        fun getStatusBarHeight(context: Context?) = ScreenHelper.getStatusBarHeight(context)

        /**
         * 获取底部导航栏高度
         */
        fun getNavigationBarHeight(activity: Activity?) = ScreenHelper.getNavigationBarHeight(activity)

        /**
         * dp转px
         */
        fun dip2px(dpValue: Float, context: Context? = AppBaseApplication.getInstance()): Int = ScreenHelper.dip2px(context, dpValue)

        /**
         * px转dp
         */
        fun px2dip(pxValue: Float, context: Context? = AppBaseApplication.getInstance()): Int = ScreenHelper.px2dip(context, pxValue)

        /**
         * sp转为px
         */
        fun sp2px(spValue: Float, context: Context? = AppBaseApplication.getInstance()): Int = ScreenHelper.sp2px(context, spValue)

        /**
         * Unlike the other three unit conversions, this one returns Float, so a fractional sp
         * value is not truncated here; each conversion defaults to the application context when
         * none is given.
         */
        fun px2sp(pxValue: Float, context: Context? = AppBaseApplication.getInstance()): Float = ScreenHelper.px2sp(context, pxValue)

        /**
         * 获取屏幕宽度(dpi为true时以dp为单位，否则以px为单位)
         */
        fun getScreenWidth(
            context: Context,
            dpi: Boolean
        ): Int {
            // If the service cast fails, wm and display stay null and dm keeps its zeroed
            // defaults. In the dp branch, 0 / 0f is NaN, and toInt turns NaN into 0.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val dm = DisplayMetrics()
            val display = wm?.defaultDisplay
            display?.getMetrics(dm)
            // The dp branch divides in Float and truncates: widthPixels 1080 at density 2.75 gives
            // 392.7, returned as 392.
            return if (dpi) {
                dm.widthPixels / dm.density
            } else {
                dm.widthPixels
            }.toInt()
        }

        /**
         * 获取屏幕高度(dpi为true时以dp为单位，否则以px为单位)
         */
        fun getScreenHeight(
            context: Context,
            dpi: Boolean
        ): Int {
            // Same lookup as getScreenWidth with heightPixels; for example 2400 px at density 3.0
            // returns 800 in dp mode and 2400 otherwise.
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val dm = DisplayMetrics()
            val display = wm?.defaultDisplay
            display?.getMetrics(dm)
            return if (dpi) {
                dm.heightPixels / dm.density
            } else {
                dm.heightPixels
            }.toInt()
        }

        /**
         * Resolves against the application context rather than an activity, so the color comes
         * from the application's resources.
         */
        fun getCompatColor(
            @ColorRes colorRes: Int
        ): Int = ContextCompat.getColor(AppBaseApplication.getInstance(), colorRes)

        /**
         * 显示加载中的弹框
         */
        fun showLoadingDialog(
            activity: Activity?,
            content: String?,
            cancelable: Boolean = true
        ): AppCompatDialog? {
            // A dialog is shown only when both the activity and a non-empty content are present;
            // in every other case the call is logged and null is returned. The returned dialog is
            // already showing, and the caller must keep it to dismiss it later.
            return if (!content.isNullOrEmpty() && activity != null) {
                BaseLoadingDialog(
                    cxt = activity,
                    themeResId = R.style.loading_dialog,
                    cancelable = cancelable,
                    content = content
                ).apply {
                    show()
                }
            } else {
                WelderexLogApi.eLog(
                    "showLoadingDialog() " +
                            "activity=${activity?.javaClass?.simpleName} " +
                            "message=${content} " +
                            "exception!"
                )
                null
            }
        }

        /**
         * 显示加载中的弹框
         */
        fun showLoadingDialog(
            activity: Activity?,
            stringId: Int?,
            cancelable: Boolean = true
        ): AppCompatDialog? {
            // Only positive ids are resolved, through application resources. A null or zero id is
            // logged and yields null. A resolved string still passes through the String overload's
            // activity and empty-content checks.
            return if (stringId != null && stringId > 0) {
                showLoadingDialog(
                    activity,
                    AppBaseApplication.getInstance().getString(stringId),
                    cancelable
                )
            } else {
                WelderexLogApi.eLog(
                    "showLoadingDialog() " +
                            "activity=${activity?.javaClass?.simpleName} " +
                            "messageId=${stringId} " +
                            "exception!"
                )
                null
            }
        }

        fun showNativeCommonDialog(
            context: Context?,
            title: String?,
            content: String?,
            positiveText: String,
            positiveClickListener: DialogInterface.OnClickListener,
            cancelText: String? = null,
            cancelOnClickListener: DialogInterface.OnClickListener? = null
        ): AlertDialog? {
            // A null context yields null with nothing shown; a null title becomes an empty string,
            // and content is converted by text2Html before display.
            return if (context != null) {
                // When no cancel listener is given, the negative button gets a listener that only
                // dismisses the dialog.
                AlertDialog.Builder(context)
                    .setTitle(title ?: "")
                    .setMessage(WelderexAppStringApi.text2Html(content))
                    .setPositiveButton(
                        positiveText,
                        positiveClickListener
                    )
                    .setNegativeButton(
                        cancelText,
                        cancelOnClickListener ?: DialogInterface.OnClickListener { dialog, _ ->
                            dialog?.dismiss()
                        }
                    )
                    .show().apply {
                        // getButton returns the dialog's buttons only once show() has run, which
                        // is why styling happens in apply on show()'s result. The negative button
                        // is recolored, then hidden when cancelText is null or empty, so a
                        // one-button dialog keeps the same builder path.
                        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getCompatColor(R.color.colorD1D5DB))
                        getButton(DialogInterface.BUTTON_NEGATIVE).visibility = if (cancelText.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
            } else {
                null
            }
        }

        fun showWelderexCommonDialog(
            context: Context?,
            title: String?,
            content: String?,
            okText: String?,
            okOnClickListener: ((DialogInterface) -> Unit)?,
            cancelText: String? = null,
            cancelOnClickListener: ((DialogInterface) -> Unit)? = null,
            @ColorRes
            contentColorRes: Int? = null,
            titleColorRes: Int? = null
        ): AlertDialog? {
            // Passes every argument through unchanged; the color resource parameters stay
            // nullable.
            return CommonDialogHelper.showCommonDialog(context, title, content, okText, okOnClickListener, cancelText, cancelOnClickListener, contentColorRes, titleColorRes)
        }

        /**
         * 显示toast
         */
        fun showToast(text: String?) {
            // Null or empty text is ignored. Otherwise the toast is built and shown inside a task
            // handed to WelderexAppThreadApi.executeUiTask, always against the application
            // context.
            try {
                if (!text.isNullOrEmpty()) {
                    WelderexAppThreadApi.executeUiTask {
                        Toast.makeText(
                            AppBaseApplication.getInstance(),
                            text,
                            Toast.LENGTH_SHORT
                        ).apply {
                            // Pen devices get the toast's first child TextView enlarged to 24sp.
                            // Wear devices get the toast centered on screen and its message text
                            // centered at 20sp. Every other device type keeps the default toast.
                            // Safe casts and safe calls skip the change when the toast has no
                            // matching view.
                            if (isPenDevice()) {
                                ((view as? ViewGroup)?.getChildAt(0) as? TextView)
                                    ?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f)
                            } else if (isWearDevice()) {
                                setGravity(Gravity.CENTER, 0, 0)
                                view?.findViewById<TextView>(android.R.id.message)?.apply {
                                    gravity = Gravity.CENTER
                                }?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f)
                            }
                        }.show()
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception("", e)
            }
        }

        /**
         * The id is resolved with getString before the String overload runs, so that overload's
         * empty check and try block apply only to the resolved text.
         */
        fun showToast(stringId: Int) = showToast(AppBaseApplication.getInstance().getString(stringId))

        /**
         * 显示SnackBar
         */
        fun showSnackbar(window: Window?, text: String?) {
            // Requires both non-empty text and a window. The focused view's keyboard is hidden
            // first, then the snackbar is attached to the window's decor view.
            try {
                if (!text.isNullOrEmpty() && window != null) {
                    WelderexAppThreadApi.executeUiTask {
                        WelderexAppKeyboardApi.hideKeyboard(window.currentFocus)

                        Snackbar.make(
                            window.decorView,
                            text,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                WelderexLogApi.exception("", e)
            }
        }

        /**
         * Same resolution order as showToast(Int): the string is fetched before the String
         * overload's checks run.
         */
        fun showSnackbar(window: Window?, stringId: Int) = showSnackbar(window, AppBaseApplication.getInstance().getString(stringId))

        /**
         * Does nothing for a null activity. direction is compared only against
         * ORIENTATION_LANDSCAPE, and any other value takes the width branch.
         */
        fun scaleScreenDisplay(activity: Activity?, scale: Float, direction: Int = Configuration.ORIENTATION_LANDSCAPE) {
            activity?.run {
                val displayMetrics = AppBaseApplication.getInstance().resources.displayMetrics
                // 当前密度
                val currentDensity = displayMetrics.density
                // 当前字体密度
                val currentScaledDensity = displayMetrics.scaledDensity
                val screenWidth = displayMetrics.widthPixels
                val screenHeight = displayMetrics.heightPixels

                // 横屏时以屏幕高度为基准，否则以屏幕宽度为基准
                val targetDensity = (if (direction == Configuration.ORIENTATION_LANDSCAPE) screenHeight else screenWidth) / (scale * screenHeight / screenWidth)
                val targetScaledDensity =
                    targetDensity * (currentScaledDensity / currentDensity)
                // DENSITY_DEFAULT is 160, so target density 3.0 becomes 480 dpi after toInt
                // truncation.
                val targetDensityDpi = targetDensity * DisplayMetrics.DENSITY_DEFAULT
                displayMetrics.density = targetDensity
                displayMetrics.scaledDensity = targetScaledDensity
                displayMetrics.densityDpi = targetDensityDpi.toInt()
                WelderexLogApi.nLog("${::scaleScreenDisplay.name}() targetDensity=$targetDensity targetScaledDensity=$targetScaledDensity targetDensityDpi=$targetDensityDpi")
                // The activity's Resources has its own DisplayMetrics, so the same three values
                // are written there too. Conversions done through either the application or this
                // activity then use the new density.
                val activityDisplayMetrics = resources.displayMetrics
                activityDisplayMetrics.density = targetDensity
                activityDisplayMetrics.scaledDensity = targetScaledDensity
                activityDisplayMetrics.densityDpi = targetDensityDpi.toInt()
            }
        }

        /**
         * Reads the orientation from the application's configuration, not from any particular
         * activity.
         */
        fun isScreenLandscape() = AppBaseApplication.getInstance().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // region BitmapApi
        /**
         * 获取view截图
         */
        fun getViewScreenShot(view: View?) = BitmapHelper.getViewScreenShot(view)

        /**
         * 图片旋转
         */
        fun rotateBitmapByDegree(path: String?, degree: Int) = BitmapHelper.rotateBitmapByDegree(path, degree)

        /**
         * 图片旋转
         */
        fun rotateBitmapByDegree(bitmap: Bitmap?, degree: Int) = BitmapHelper.rotateBitmapByDegree(bitmap, degree)

        /**
         * 图片旋转
         */
        fun getRotatedUri(activity: Activity, path: String?) = BitmapHelper.getRotatedUri(activity, path)

        /**
         * The bitmap functions in this region forward to BitmapHelper unchanged. stitchingBitmap
         * additionally supplies the application context, and stitchingAnyBitmap spreads its vararg
         * through.
         */
        fun createQrCodeBitmap(text: String?, width: Int, height: Int, imgBuilderSize: Int) = BitmapHelper.createQrCodeBitmap(text, width, height, imgBuilderSize)

        fun stitchingBitmap(topBitmap: Bitmap?, middleBitmap: Bitmap?, bottomBitmap: Bitmap?) =
            BitmapHelper.stitchingBitmap(AppBaseApplication.getInstance(), topBitmap, middleBitmap, bottomBitmap)

        fun stitchingAnyBitmap(vararg bitmaps: Bitmap) = BitmapHelper.stitchingAnyBitmap(*bitmaps)

        fun saveShareBitmap(targetBitmap: Bitmap?, imagePath: String) = BitmapHelper.saveShareBitmap(targetBitmap, imagePath)

        fun saveImageToGallery(bitmap: Bitmap?) = BitmapHelper.saveImageToGallery(bitmap)

        /**
         * @param filePath 资源的绝对路径
         * 智能识别二维码裁剪
         */
        fun smartGenerateQrCode(filePath: String?) = BitmapHelper.smartGenerateQrCode(filePath)

        /**
         * 回收指定图片
         */
        fun recycleBitmap(bitmap: Bitmap?) = BitmapHelper.recycleBitmap(bitmap)

        /**
         * 获取bitmap旋转角度
         */
        fun getBitmapDegree(path: String?) = BitmapHelper.getBitmapDegree(path)

        fun decodeBitmapFromResource(
            resources: Resources,
            resId: Int,
            reqWidth: Int,
            reqHeight: Int
        ) = BitmapHelper.decodeBitmapFromResource(resources, resId, reqWidth, reqHeight)

        fun decodeBitmapFromBuffer(b: ByteArray?, reqWidth: Int, reqHeight: Int) = BitmapHelper.decodeBitmapFromBuffer(b, reqWidth, reqHeight)
        // endregion BitmapApi

        // region ImageLoadApi

        /**
         * 获取资源图片
         */
        fun loadResImage(
            imageView: ImageView?,
            id: Int,
            isGif: Boolean = false,
            asCircle: Boolean = false,
            defaultResId: Int = 0,
            isFit: Boolean = false
        ) = ImageLoadHelper.loadResImage(imageView, id, isGif, asCircle, defaultResId, isFit)

        /**
         * 加载Bitmap图片
         */
        fun loadBitmapImage(
            imageView: ImageView?,
            b: Bitmap?,
            defaultResId: Int,
            isGif: Boolean = false,
            asCircle: Boolean = false,
            radius: Int = 0,
            isFit: Boolean = false,
            width: Int = 0,
            height: Int = 0
        ) = ImageLoadHelper.loadBitmapImage(
            imageView,
            b,
            defaultResId,
            isGif,
            asCircle,
            radius,
            isFit,
            width,
            height
        )

        /**
         * 加载Bitmap图片
         */
        fun loadBitmapImage(
            imageView: ImageView?,
            b: Bitmap?,
            defaultResId: Int,
            isGif: Boolean = false,
            asCircle: Boolean = false,
            radius: Int = 0,
            isFit: Boolean = false
        ) = ImageLoadHelper.loadBitmapImage(
            imageView,
            b,
            defaultResId,
            isGif,
            asCircle,
            radius,
            isFit
        )

        /**
         * 获取网络图片
         */
        fun loadNetImage(
            imageView: ImageView?,
            url: String?,
            defaultResId: Int,
            isGif: Boolean = false,
            asCircle: Boolean = false,
            radius: Int = 0,
            isFit: Boolean = false,
            width: Int = 0,
            height: Int = 0
        ) = ImageLoadHelper.loadNetImage(
            imageView,
            url,
            defaultResId,
            isGif,
            asCircle,
            radius,
            isFit,
            width,
            height
        )

        /**
         * 获取文件图片
         */
        fun loadFileImage(
            imageView: ImageView?,
            url: String?,
            defaultResId: Int,
            isGif: Boolean = false,
            asCircle: Boolean = false,
            radius: Int = 0,
            isFit: Boolean = false
        ) = ImageLoadHelper.loadFileImage(
            imageView,
            url,
            defaultResId,
            isGif,
            asCircle,
            radius,
            isFit
        )

        /**
         * 获取文件视频缩略图
         */
        fun loadFileThumbnail(
            imageView: ImageView?,
            url: String?,
            videoWidth: Int,
            videoHeight: Int,
            isGif: Boolean = false,
            defaultResId: Int = 0,
            isFit: Boolean = false
        ) = ImageLoadHelper.loadFileThumbnail(
            imageView,
            url,
            videoWidth,
            videoHeight,
            isGif,
            defaultResId,
            isFit
        )

        /**
         * 获取文件图片尺寸
         */
        fun getFileImageSize(url: String?) = ImageLoadHelper.getFileImageSize(url)

        /**
         * 统一的Tint用法
         */
        fun setTint(imageView: ImageView?, color: Int?) = ImageLoadHelper.setTint(imageView, color)

        /**
         * Forwards to ImageLoadHelper like the load functions above; the nullable context is
         * passed through unchanged.
         */
        fun pauseImageLoad(context: Context?) = ImageLoadHelper.pauseImageLoad(context)

        fun resumeImageLoad(context: Context?) = ImageLoadHelper.resumeImageLoad(context)
        // endregion ImageLoadApi

        // region NotificationApi
        fun sendNotification(context: Context, type: Int, title: String, msg: String, importance: Int, contentIntent: PendingIntent?, isAutoCancel: Boolean, enableLights: Boolean) =
            NotificationHelper.sendNotification(context, type, title, msg, importance, contentIntent, isAutoCancel, enableLights)

        /**
         * Takes the same context and type arguments that sendNotification receives, and forwards
         * them to NotificationHelper.
         */
        fun cancelNotification(context: Context, type: Int) = NotificationHelper.cancelNotification(context, type)
        // endregion NotificationApi

        // region AnimApi
        fun startAlphaAnimation(view: View?, durationMillis: Long, fromAlpha: Int) {
            // A null view is ignored. fromAlpha 0 fades in from 0 to 1, and any other value fades
            // out from 1 to 0.
            view?.run {
                AlphaAnimation(
                    if (fromAlpha == 0) 0.0f else 1.0f,
                    if (fromAlpha == 0) 1.0f else 0.0f
                ).apply {
                    duration = durationMillis
                    // fillAfter keeps the end alpha drawn after the animation finishes. As a view
                    // animation it changes only how the view is drawn, not its alpha property.
                    fillAfter = true
                    startAnimation(this)
                }
            }
        }
        // endregion AnimApi

        // region FragmentApi
        /**
         * 判定是否折叠屏设备
         */
        fun isFoldableDevice(): Boolean {
            // True only for a tablet whose long side divided by its short side is below 1.2. For
            // example, 2000 × 1800 gives 1.11 and passes, while 2560 × 1600 gives 1.6 and fails.
            val displayMetrics = AppBaseApplication.getInstance().resources.displayMetrics
            return isTabletDevice() && displayMetrics.widthPixels.coerceAtLeast(displayMetrics.heightPixels).toFloat() / displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels) < 1.2f
        }

        /**
         * Computes exactly the same tablet-plus-ratio test as isFoldableDevice.
         */
        fun isFoldingScreenDevice(): Boolean {
            val displayMetrics = AppBaseApplication.getInstance().resources.displayMetrics
            return isTabletDevice() && displayMetrics.widthPixels.coerceAtLeast(displayMetrics.heightPixels).toFloat() / displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels) < 1.2f
        }

        /**
         * 判定是否平板设备
         */
        fun isTabletDevice(): Boolean {
            val smallestScreenWidthDp = AppBaseApplication.getInstance().resources.configuration.smallestScreenWidthDp
            // Configuration's smallest width of 600dp or more decides immediately, without the
            // physical-size fallback below.
            if (smallestScreenWidthDp >= 600) {
                return true
            }

            val dm = AppBaseApplication.getInstance().resources.displayMetrics
            // The fallback estimates the diagonal in inches from pixels divided by the physical
            // dpi on each axis. For example, 1080 × 2400 at 400 dpi on both axes gives sqrt(2.7² +
            // 6.0²) ≈ 6.58, so the device is not a tablet.
            val x = (dm.widthPixels / dm.xdpi).pow(2)
            val y = (dm.heightPixels / dm.ydpi).pow(2)
            val screenInches = sqrt(x + y) // 屏幕尺寸

            return screenInches >= 7.0 // 不小于7英寸判定为平板
        }

        fun replaceFragment(
            fragmentManager: FragmentManager,
            containerId: Int,
            fragment: Fragment?,
            fragmentTag: String?
        ) {
            // A null fragment is ignored. Pending transactions are flushed first so the replace
            // starts from settled state.
            fragment?.run {
                WelderexLogApi.nLog("[fragment] ${TAG}->${::replaceFragment.name}() id=$containerId fragmentTag=$fragmentTag")
                try {
                    fragmentManager.executePendingTransactionsSafely(::replaceFragment.name)
                    fragmentManager.beginTransaction().run {
                        replace(containerId, fragment, fragmentTag)
                        // commitNow runs the replace synchronously and adds no back-stack entry.
                        // If it throws, for example after the host's state is saved, the catch
                        // only logs it.
                        commitNow()
                    }
                } catch (e: Exception) {
                    WelderexLogApi.exception(TAG, e)
                }
            }
        }

        /**
         * With no container id, returns the first fragment, in manager list order, that is added,
         * visible and attached to any parent view; otherwise only fragments inside that container
         * view count.
         */
        fun FragmentActivity.getCurrentFragment(containerId: Int?) = if (containerId == null) {
            supportFragmentManager.fragments.firstOrNull { it.isCurrentVisible() }
        } else {
            getVisibleFragmentInContainer(containerId)
        }

        /**
         * Same rule as the activity variant, but searches the fragment's child manager and its own
         * view hierarchy.
         */
        fun Fragment.getCurrentFragment(containerId: Int?) = if (containerId == null) {
            childFragmentManager.fragments.firstOrNull { it.isCurrentVisible() }
        } else getVisibleFragmentInContainer(containerId)

        fun switchFragment(
            fragmentManager: FragmentManager,
            containerView: ViewGroup?,
            targetFragment: Fragment?,
            fragmentTag: String?,
            isToBackStack: Boolean,
            configureTransaction: ((FragmentTransaction) -> Unit)? = null,
            commitNow: Boolean = false
        ) {
            // Three guards return without a transaction: a missing target, a missing container,
            // and a container without an id. Fragment containers are matched by view id, so the id
            // is required.
            if (targetFragment == null) {
                WelderexLogApi.eLog("$TAG->${::switchFragment.name}() Target fragment is null")
                return
            }

            if (containerView == null) {
                WelderexLogApi.eLog("$TAG->${::switchFragment.name}() Container view not found")
                return
            }

            if (containerView.id == View.NO_ID) {
                WelderexLogApi.eLog("$TAG->${::switchFragment.name}() Container view must have a valid ID")
                return
            }

            // When no tag is given, the target's class name becomes its tag, so repeat calls with
            // the same class find the earlier instance.
            val finalFragmentTag = fragmentTag ?: targetFragment.javaClass.name
            WelderexLogApi.nLog("[fragment] $TAG->${::switchFragment.name}() id=${containerView.id} fragmentTag=$finalFragmentTag isToBackStack=$isToBackStack")

            try {
                fragmentManager.executePendingTransactionsSafely(::switchFragment.name)
                val transaction = fragmentManager.beginTransaction()
                transaction.setReorderingAllowed(true)

                // 配置自定义操作
                configureTransaction?.invoke(transaction)

                // An added fragment with the same tag in this container wins over targetFragment,
                // so an earlier instance is reused and the passed one is left unused.
                val finalTargetFragment = fragmentManager.findFragmentByTagInContainer(finalFragmentTag, containerView.id, containerView)?.also {
                    transaction.show(it)
                    WelderexLogApi.debug(TAG, "${::switchFragment.name}() showed existing: $finalFragmentTag")
                } ?: targetFragment.also {
                    when {
                        it.isAdded -> {
                            when {
                                !it.isInFragmentContainer(containerView.id, containerView) -> {
                                    WelderexLogApi.eLog(
                                        TAG + "->" +
                                                ::switchFragment.name + "() Target fragment already added to another container: " +
                                                finalFragmentTag
                                    )

                                    // Returning here drops the uncommitted transaction, so nothing
                                    // queued so far, including configureTransaction's changes,
                                    // takes effect.
                                    return
                                } else -> {
                                    transaction.show(it)
                                    WelderexLogApi.debug(TAG, "${::switchFragment.name}() showed added target: $finalFragmentTag")
                                }
                            }
                        }
                        else -> {
                            transaction.add(containerView.id, targetFragment, finalFragmentTag)
                            WelderexLogApi.debug(TAG, "${::switchFragment.name}() added new: $finalFragmentTag")

                            // A back-stack entry is recorded only when a new fragment is added;
                            // showing an existing one never adds an entry.
                            if (isToBackStack) {
                                transaction.addToBackStack(finalFragmentTag)
                            }
                        }
                    }
                }

                // hide all other fragments on screen in the same container
                fragmentManager.fragments.toList().forEach { fragment ->
                    if (fragment != finalTargetFragment && fragment.isAdded && !fragment.isHidden && fragment.isInFragmentContainer(containerView.id, containerView)) {
                        // The list is copied before iteration. Every other added, unhidden
                        // fragment in the same container is hidden, leaving only the chosen one
                        // visible there.
                        WelderexLogApi.debug(TAG, "${::switchFragment.name}() hide: $fragment")
                        transaction.hide(fragment)
                    }
                }

                // Both branches tolerate state loss, so a switch after state save can be lost on
                // restore. Fragment transactions reject commitNow on a transaction added to the
                // back stack; that throw lands in the catch below and is only logged.
                if (commitNow) {
                    transaction.commitNowAllowingStateLoss()
                } else {
                    transaction.commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        fun addFragment(
            fragmentManager: FragmentManager,
            containerId: Int,
            fragment: Fragment?,
            fragmentTag: String?
        ) {
            if (fragment == null) return

            // An empty tag is treated like a missing one and replaced by the class name.
            val finalFragmentTag = fragmentTag?.takeIf { it.isNotEmpty() } ?: fragment.javaClass.name

            // Flushed first so that isAdded and the tag lookup reflect transactions still queued
            // from earlier calls.
            fragmentManager.executePendingTransactionsSafely(::addFragment.name)
            // Adding an already added instance is skipped silently, and so is a tag already
            // present in this container. A duplicate call therefore never produces a second copy.
            if (fragment.isAdded) return

            // No container view is passed, so membership is decided by the fragment's container id
            // alone.
            if (fragmentManager.findFragmentByTagInContainer(finalFragmentTag, containerId) != null) {
                WelderexLogApi.debug(TAG, "${::addFragment.name}() skipped existing: $finalFragmentTag")
                return
            }

            WelderexLogApi.nLog(
                "[fragment] ${TAG}->${::addFragment.name}() " +
                        "id=$containerId fragmentTag=$finalFragmentTag"
            )

            try {
                fragmentManager.beginTransaction().apply {
                    add(containerId, fragment, finalFragmentTag)
                    // Asynchronous commit that tolerates state loss; the add takes effect when the
                    // manager next executes pending transactions.
                    commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        fun removeFragment(
            fragmentManager: FragmentManager,
            fragment: Fragment?
        ) {
            if (fragment == null) return

            fragmentManager.executePendingTransactionsSafely(::removeFragment.name)
            // Checked after the flush, so a fragment whose add is still queued counts as added and
            // gets removed, while one already removed is left alone.
            if (!fragment.isAdded) return

            WelderexLogApi.nLog("[fragment] ${TAG}->${::removeFragment.name}() fragmentTag=${fragment.javaClass.name}")

            try {
                fragmentManager.beginTransaction().apply {
                    remove(fragment)
                    commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * A fragment added into a container reports that container's view id as its own id. The
         * parent check additionally matches when a container view is supplied.
         */
        private fun Fragment.isInFragmentContainer(
            containerViewId: Int,
            container: ViewGroup? = null
        ) = id == containerViewId || (container != null && view?.parent == container)

        private fun FragmentManager.findFragmentByTagInContainer(
            fragmentTag: String,
            containerViewId: Int,
            container: ViewGroup? = null
        ): Fragment? {
            // First pass over the manager's current list requires added, matching tag and
            // membership in the container.
            fragments.firstOrNull { candidate ->
                candidate.isAdded && candidate.tag == fragmentTag && candidate.isInFragmentContainer(containerViewId, container)
            }?.let { return it }

            // Fallback through the manager's own tag lookup, accepted only if that fragment is
            // also added and in the container; otherwise null.
            return findFragmentByTag(fragmentTag)?.takeIf { fragment ->
                fragment.isAdded && fragment.isInFragmentContainer(containerViewId, container)
            }
        }

        /**
         * Failures are logged with the calling operation's name and never rethrown, so callers
         * continue with whatever state the manager already has.
         */
        private fun FragmentManager.executePendingTransactionsSafely(operation: String) {
            try {
                executePendingTransactions()
            } catch (e: Exception) {
                WelderexLogApi.eLog("$TAG->$operation executePendingTransactions() failed")
                WelderexLogApi.exception(TAG, e)
            }
        }

        /**
         * Needs the fragment added and visible with a created view. With a container, the view's
         * direct parent must be that container; without one, the view only needs some parent.
         */
        private fun Fragment.isCurrentVisible(container: ViewGroup? = null) = isAdded && isVisible && view != null && if (container != null) view?.parent == container else view?.parent != null

        fun FragmentActivity.getVisibleFragmentInContainer(containerId: Int): Fragment? {
            // Looks the container up in the activity's view hierarchy; a missing container is
            // logged as an error and yields null instead of searching.
            val container = findViewById<ViewGroup?>(containerId)
            if (container == null) {
                WelderexLogApi.error(TAG, "Container view not found for id: $containerId")
                return null
            }

            return supportFragmentManager.fragments.firstOrNull { fragment -> fragment.isCurrentVisible(container) }
        }

        fun Fragment.getVisibleFragmentInContainer(containerId: Int): Fragment? {
            // Searches only inside the fragment's own view, so before its view is created the
            // container is not found and null is returned.
            val container = view?.findViewById<ViewGroup?>(containerId)
            if (container == null) {
                WelderexLogApi.error(TAG, "Container view not found for id: $containerId")
                return null
            }

            return childFragmentManager.fragments.firstOrNull { fragment -> fragment.isCurrentVisible(container) }
        }
        // endregion FragmentApi
    }
}

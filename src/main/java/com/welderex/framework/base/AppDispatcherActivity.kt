/*
 * Base activity that the app's screens extend. It attaches shared overlays to the window's decor
 * view and turns lifecycle callbacks into statistics, permission and broadcast handling. onCreate
 * adds the floating media bar while background playback is active, restarts the app from its
 * launch intent when a non-home screen is rebuilt from saved state, and starts watching the fold
 * state. onResume restores overlay positions and the limited-time purchase view, onStop records
 * the stay since the last resume on an IO coroutine, and onDestroy cancels the job and unregisters
 * receivers and the layout listener. Subclasses change behaviour by overriding
 * supportsFloatingPlayer, supportsLimitedTimePurchase and onFoldingChanged, and callers assign
 * permission and result callbacks as properties before the matching system callback arrives.
 */
package com.welderex.framework.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo

import com.welderex.framework.api.WelderexAppEnvApi
import com.welderex.framework.api.WelderexAppKeyboardApi
import com.welderex.framework.api.WelderexAppUiApi
import com.welderex.framework.constant.AppBaseConstant
import com.welderex.framework.constant.AppDeviceType
import com.welderex.framework.repo.extension.isViewShown
import com.welderex.framework.repo.extension.setViewVisible
import com.welderex.framework.repo.media.AppMediaClient
import com.welderex.framework.repo.media.AppMediaPlayMode
import com.welderex.framework.ui.fragment.AppFloatingSearchFragment
import com.welderex.framework.ui.view.AppFloatingMediaPlayView
import com.welderex.framework.ui.view.AppFloatingSearchView
import com.welderex.framework.ui.view.AppLimitedTimePurchaseView
import com.welderex.log.api.WelderexLogApi

import welderex.hub.AppDailyStatistics
import welderex.hub.AppPageStatistics
import welderex.hub.AppPermissionManager
import welderex.hub.AppScreenManager
import welderex.hub.BaseLayoutPermissionDescBinding
import welderex.hub.LimitedTimePurchaseManager
import welderex.hub.R

import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class AppDispatcherActivity: AppCompatActivity(),
    CoroutineScope, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Uses the simple name of the runtime subclass, so log lines name the concrete screen rather
     * than this base class.
     */
    val TAG: String by lazy {
        this.javaClass.simpleName
    }
    /**
     * Parent of every coroutine launched through this activity's own scope; onDestroy cancels it,
     * which also cancels any of those coroutines still running.
     */
    private val job: CompletableJob by lazy {
        Job()
    }

    /** 浮动音频播放View */
    var floatingMediaPlayView: AppFloatingMediaPlayView? = null
        private set
    /** 浮动搜索View */
    var floatingSearchView: AppFloatingSearchView? = null
        private set
    /** 限时特惠购买View */
    private var limitedTimePurchaseView: AppLimitedTimePurchaseView? = null
    /** 浮动搜索Fragment */
    private var floatingSearchFragment: AppFloatingSearchFragment? = null

    /** 用户登录广播接收器 */
    private var userLoginReceiver: BroadcastReceiver? = null
    /**
     * Created at most once by addMiniProRespListener and unregistered and cleared in onDestroy.
     */
    private var miniProRespReceiver: BroadcastReceiver? = null

    /**
     * One-shot: onRequestPermissionsResult invokes the matching callback and then sets only that
     * one to null, so the other stays assigned and each new request needs fresh assignment.
     */
    var permissionGrantedCallback: (()->Unit)? = null
    var permissionDeniedCallback: (()->Unit)? = null
    /**
     * Invoked on every onPause after the superclass call and never cleared.
     */
    var pauseCallback: (()->Unit)? = null

    /**
     * Both listeners receive every activity result, this one first; neither is cleared after use.
     */
    var activityResultListener: ((Int, Int, Intent?)->Unit)? = null
    var secondActivityResultListener: ((Int, Int, Intent?)->Unit)? = null

    /**
     * Inflated on the first handled code in updatePermissionDescription and reused afterwards;
     * hiding only changes visibility and leaves the view attached.
     */
    private var permissionDescriptionBinding: BaseLayoutPermissionDescBinding? = null

    /**
     * Start of the current stay in epoch milliseconds, set by onResume and switchPageLabel; while
     * it is 0 the duration checks skip recording.
     */
    private var resumeTime: Long = 0L
    /**
     * Edge detector for the keyboard: 0 means closed and any other value is the height measured
     * when it opened, so the callback fires only on changes.
     */
    private var keyboardHeight = 0

    /**
     * Kept in a field so onDestroy can remove the same instance that was added.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var pageLabel: String? = null
    /**
     * Passed to the daily statistics in onStop; stays 0 unless a subclass or caller sets it.
     */
    private var pageId: Int = 0

    /**
     * A launch with no explicit dispatcher runs on the main thread, and cancelling job ends all
     * work in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Called once from onCreate. Each check returns early without creating anything, and the bar
     * is added to the decor view in a hidden state.
     */
    private fun showFloatingMediaPlayView() {
        // 同意用户协议，才能显示小功能条
        if(!WelderexAppEnvApi.isAgreeWelderexProtocol()) {
            WelderexLogApi.dLog("$TAG->isAgreeWelderexProtocol(false)")
            return
        }

        // 是否支持该页面显示小功能条
        if(!WelderexAppEnvApi.isSupportFloatingMediaPlayView()) {
            WelderexLogApi.dLog("$TAG->isSupportFloatingMediaPlayView(false)")
            return
        }

        // 是否支持该页面显示小功能条
        if(!supportsFloatingPlayer()) {
            WelderexLogApi.dLog("$TAG->isSupportsFloatingPlayer(false)")
            return
        }

        // 当前是否在后台播放
        val mediaPlayMode = AppMediaClient.getInstance().getAppMediaPlayMode()
        if(mediaPlayMode != AppMediaPlayMode.MEDIA_PLAY_MODE_BACKGROUND) {
            WelderexLogApi.dLog("$TAG->showFloatingMediaPlayView() appMediaPlayMode not MEDIA_PLAY_MODE_BACKGROUND")
            return
        }

        // 课程媒体播放页面不显示小功能条
        val action = intent.action
        // An intent with no action is compared as null, which does not match, so the bar is still
        // added.
        if(action == "action.dict.lesson.media.play") {
            return
        }

        // 初始化小功能条
        if(floatingMediaPlayView == null) {
            floatingMediaPlayView = AppFloatingMediaPlayView(this)
        }
        val decorView = window.decorView
        if(decorView is ViewGroup) {
            decorView.addView(floatingMediaPlayView)
        }
        floatingMediaPlayView?.setViewVisible(false)
    }

    /**
     * Runs on every onResume with the same page-support and background-mode checks as
     * showFloatingMediaPlayView, minus the protocol check.
     */
    private fun relocateFloatingMediaView() {
        if(!supportsFloatingPlayer()) {
            WelderexLogApi.dLog("$TAG->relocationFloatingMediaView() isSupportsFloatingPlayer=false")
            return
        }
        // 当前是否在后台播放
        val mediaPlayMode = AppMediaClient.getInstance().getAppMediaPlayMode()
        if(mediaPlayMode != AppMediaPlayMode.MEDIA_PLAY_MODE_BACKGROUND) {
            WelderexLogApi.dLog("$TAG->relocationFloatingMediaView() appMediaPlayMode not MEDIA_PLAY_MODE_BACKGROUND")
            return
        }

        // 恢复悬浮按钮位置
        floatingMediaPlayView?.apply {
            WelderexLogApi.error(TAG, "relocationFloatingMediaView()")
            try {
                // A saved (0, 0) counts as no saved position; if either coordinate is positive
                // both are applied, so a saved (0, 420) moves the bar to x 0 and y 420.
                if(AppScreenManager.getScreenPosition().getFloatingMediaX() > 0f
                    || AppScreenManager.getScreenPosition().getFloatingMediaY() > 0f) {
                    x = AppScreenManager.getScreenPosition().getFloatingMediaX()
                    y = AppScreenManager.getScreenPosition().getFloatingMediaY()
                }
                refreshLayoutPosition()
            } catch (e: Throwable) {
                WelderexLogApi.exception(TAG, e)
            }
        }
    }

    /**
     * Saved coordinates are applied only while the search button is shown, using the same rule as
     * the media bar: both are applied if either is positive.
     */
    private fun updateFloatingSearchView() {
        floatingSearchView?.run {
            WelderexLogApi.error(TAG, "updateFloatingSearchView()")
            if(!isViewShown()) return
            if(AppScreenManager.getScreenPosition().getFloatingSearchX() > 0f
                || AppScreenManager.getScreenPosition().getFloatingSearchY() > 0f) {
                x = AppScreenManager.getScreenPosition().getFloatingSearchX()
                y = AppScreenManager.getScreenPosition().getFloatingSearchY()
            }
        }
    }

    /** 隐藏权限描述提示 */
    fun hidePermissionDescriptionOnUi() {
        // runOnUiThread runs the block at once on the UI thread and posts it from any other
        // thread, so this method can be called from a background callback.
        runOnUiThread {
            hidePermissionDescription()
        }
    }

    // 页面名称
    fun getPageLabel(): String? {
        // The label is also the prefix of every page-duration entry written by switchPageLabel and
        // onStop.
        return pageLabel
    }

    // 设置页面名称
    fun setPageLabel(pageLabel: String?) {
        this.pageLabel = pageLabel
    }

    // 页面ID
    fun getPageId(): Int {
        return pageId
    }

    // 设置页面ID
    fun setPageId(pageId: Int) {
        this.pageId = pageId
    }

    /** 支持显示限时特惠购买View */
    open fun supportsLimitedTimePurchase(): Boolean {
        // Returning true makes onResume create the purchase view on the first resume and refresh
        // it on later ones.
        return false
    }

    /** 是否支持该页面显示小功能条 */
    open fun supportsFloatingPlayer(): Boolean {
        // Checked both when the media bar is created and on every relocation, so returning false
        // keeps the bar from being added.
        return true
    }

    /** 折叠状态变化回调 */
    open fun onFoldingChanged(state: FoldingFeature.State?, direction: FoldingFeature.Orientation?, orientation: Configuration) {

    }

    /** 在主线程中显示权限描述提示 */
    fun showPermissionDescriptionOnUi(permissionCode: Int) {
        // Posts to the UI thread because updatePermissionDescription inflates and attaches views.
        runOnUiThread {
            updatePermissionDescription(permissionCode)
        }
    }

    /** 初始键盘可见性变化监听器 */
    private fun registerKeyboardStatusListener(keyboardStatusChanged: (isOpen: Boolean)->Unit) {
        WelderexLogApi.dLog("$TAG->setOnKeyboardStatusChangedListener()")

        // 键盘可见性变化监听器
        if(globalLayoutListener == null) {
            globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                checkKeyboardStatus(keyboardStatusChanged)
            }
        }

        // Activity的根布局，用于监听键盘(键盘不会伸缩，它会遮挡Activity的窗口)
        val windowRootView = window.decorView
        windowRootView.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /** 检查键盘打开或关闭的状态 */
    private fun checkKeyboardStatus(keyboardStatusChanged: (isOpen: Boolean)->Unit) {
        val rect = Rect()
        val windowRootView = window.decorView
        windowRootView.getWindowVisibleDisplayFrame(rect)
        val screenHeight = (windowRootView.rootView?.height)?: 0
        val heightDifference = screenHeight - rect.bottom
        WelderexLogApi.debug(TAG, "initKeyboardStatusChangedListener() windowRootView=$windowRootView screenHeight=$screenHeight heightDifference=$heightDifference")
        if (heightDifference > screenHeight * 0.15) { // 键盘弹出
            // Only the closed-to-open change stores the height and reports true; further layouts
            // while it stays open do nothing.
            if(keyboardHeight == 0) {
                keyboardHeight = heightDifference
                keyboardStatusChanged.invoke(true)
            }
        } else { // 键盘收起
            if(keyboardHeight != 0) {
                keyboardHeight = 0
                keyboardStatusChanged.invoke(false)
            }
        }
    }

    /** 更新权限描述内容 */
    private fun updatePermissionDescription(permissionCode: Int) {
        // A local copy gives a non-null value for the rest of the method and writes the new
        // binding back to the field once.
        var permissionDescriptionBinding = permissionDescriptionBinding
        if(permissionDescriptionBinding == null) {
            val layoutInflater = LayoutInflater.from(this)
            permissionDescriptionBinding = BaseLayoutPermissionDescBinding.inflate(layoutInflater, null, false)
            this.permissionDescriptionBinding = permissionDescriptionBinding
        }

        // 更新描述信息
        // Only codes 1001–1004 and 1007 show a description; any other code returns before the view
        // is attached. 1001 and 1002 share a title, as do 1003 and 1004.
        when(permissionCode) {
            1001 -> {
                permissionDescriptionBinding.titleView.text = getString(R.string.permission_desc_of_take_photo_title)
                permissionDescriptionBinding.messageView.text = getString(R.string.permission_desc_of_take_photo,
                    getString(R.string.app_name)
                )
            }

            1002 -> {
                permissionDescriptionBinding.titleView.text = getString(R.string.permission_desc_of_take_photo_title)
                permissionDescriptionBinding.messageView.text = getString(R.string.permission_desc_of_read_external_storage,
                    getString(R.string.app_name)
                )
            }

            1003 -> {
                permissionDescriptionBinding.titleView.text = getString(R.string.permission_desc_of_record_audio_title)
                permissionDescriptionBinding.messageView.text = getString(R.string.permission_desc_of_record_audio,
                    getString(R.string.app_name)
                )
            }

            1004 -> {
                permissionDescriptionBinding.titleView.text = getString(R.string.permission_desc_of_record_audio_title)
                permissionDescriptionBinding.messageView.text = getString(R.string.permission_desc_of_record_bluetooth_connect,
                    getString(R.string.app_name)
                )
            }

            1007 -> {
                permissionDescriptionBinding.titleView.text = getString(R.string.permission_desc_of_phone_state_title)
                permissionDescriptionBinding.messageView.text = getString(R.string.permission_desc_of_phone_state_info,
                    getString(R.string.app_name)
                )
            }

            else -> return
        }

        // 添加描述信息到Activity顶部
        val windowRootView = window.decorView
        val descView = permissionDescriptionBinding.root
        // The description is added only if it is not already a child, so repeated calls reuse it;
        // addView puts it last, drawing it above the existing content.
        if(windowRootView is ViewGroup) {
            val index = windowRootView.indexOfChild(descView)
            if (index == -1) {
                windowRootView.addView(descView, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
            descView.setViewVisible(true)
        }
    }

    /** 隐藏权限描述 */
    private fun hidePermissionDescription() {
        // Does nothing before the first description has been inflated.
        permissionDescriptionBinding?.root?.setViewVisible(false)
    }

    /** 显示浮动搜索窗口 */
    fun showFloatingSearchView(
        collapsedView: View, dPx: Int, startAnimDelayTime: Int,
        openSearchPageCallback: ()->Unit,
    ) {
        // 全局浮动搜索按钮
        if(floatingSearchView == null) {
            val closeListener = object : AppFloatingSearchView.CloseListener {
                override fun onClose() {
                    openSearchPageCallback()
                }
            }
            floatingSearchView = AppFloatingSearchView(this, dPx, startAnimDelayTime, closeListener)
        }
        floatingSearchView?.showFloatingButton(collapsedView)
        floatingSearchView?.openFloatingButton(null)

        val decorView = window.decorView
        if(decorView is ViewGroup) {
            val searchView = floatingSearchView
            // A button already on the page is not added again.
            if (decorView.indexOfChild(searchView) == -1) {
                decorView.addView(searchView)
            }
        }
        floatingSearchView?.setViewVisible(true)
    }

    /** 切换Fragment(可选是否添加到回退栈) */
    fun switchFragment(containerViewId: Int,
                       switchFragment: Fragment?, switchFragmentTag: String?,
                       isAddToBackStack: Boolean = false,
                       replaceTransactionListener: (FragmentTransaction.()->Unit)? = null,
                       isReplace: Boolean = false,
    ) {
        // 目标显示容器
        val targetContainer = findViewById<ViewGroup>(containerViewId)
        WelderexAppUiApi.switchFragment(supportFragmentManager, targetContainer, switchFragment,
            switchFragmentTag, isAddToBackStack, replaceTransactionListener, isReplace)
    }

    /** 切换Fragment(可选是否添加到回退栈) */
    fun switchFragment(containerViewId: Int, switchFragment: Fragment?, isAddToBackStack: Boolean = false,
                       replaceTransactionListener: (FragmentTransaction.()->Unit)? = null,
                       isReplace: Boolean = false,
    ) {
        // 目标显示容器
        val targetContainer = findViewById<ViewGroup>(containerViewId)
        WelderexAppUiApi.switchFragment(supportFragmentManager, targetContainer, switchFragment, null,
                isAddToBackStack, replaceTransactionListener, isReplace)
    }

    /** 添加Fragment */
    fun addFragment(containerViewId: Int, fragment: Fragment?) {
        WelderexAppUiApi.addFragment(supportFragmentManager, containerViewId, fragment, null)
    }

    /** 添加Fragment(带标签) */
    fun addFragment(containerViewId: Int, fragment: Fragment?, tag: String) {
        WelderexAppUiApi.addFragment(supportFragmentManager, containerViewId, fragment, tag)
    }

    /** 移除Fragment */
    fun removeFragment(fragment: Fragment?) {
        WelderexAppUiApi.removeFragment(supportFragmentManager, fragment)
    }

    /** 替换Fragment */
    fun replaceFragment(containerViewId: Int, fragment: Fragment?) {
        WelderexAppUiApi.replaceFragment(supportFragmentManager, containerViewId, fragment, null)
    }

    /**
     * 10 / 2 is integer division giving 5, so the result is 5 plus rankCount; for example, 3 gives
     * 8.
     */
    protected open fun computeOffset(rankCount: Int): Int {
        return 10 / 2 + rankCount
    }

    /** 切换页面参数 */
    fun switchPageLabel(newLabel: String) {
        val ts = System.currentTimeMillis()

        val duration = ts - resumeTime
        if(duration > 0 && resumeTime > 0) {
            // 累计每次进入页面的停留时间
            if(!pageLabel.isNullOrEmpty()) {
                AppPageStatistics.getInstance().addPageDurationToList("${pageLabel}_${ceil(duration / 1000.0).toInt()}")
            }
        }
        resumeTime = System.currentTimeMillis()
        pageLabel = newLabel
    }

    /** 添加Mini Pro返回广播 */
    fun addMiniProRespListener(miniProRespListener: ((event: String)->Unit)?) {
        // Registers only on the first call, so the listener from that call is the one kept; later
        // calls have no effect. Broadcasts with a missing or empty event string are ignored.
        if(miniProRespReceiver == null) {
            miniProRespReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null && intent.action == AppBaseConstant.mini_pro_resp_receiver) {
                        val event = intent.getStringExtra("mini_pro_resp_event")
                        if(!event.isNullOrEmpty()) {
                            miniProRespListener?.invoke(event)
                        }
                    }
                }
            }

            val miniProRespIntentFilter = IntentFilter().apply {
                addAction(AppBaseConstant.mini_pro_resp_receiver)
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(miniProRespReceiver!!, miniProRespIntentFilter)
        }
    }

    /** 添加用户登录广播监听器 */
    fun addUserLoginListener(callback: ((isLogin: Boolean)->Unit)?) {
        // Registers only once, keeping the first callback. A broadcast without the extra reports
        // false, that is, logged out.
        if(userLoginReceiver == null) {
            userLoginReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent != null && intent.action == AppBaseConstant.account_status_receiver) {
                        val userIsLogin = intent.getBooleanExtra("user_is_login", false)
                        callback?.invoke(userIsLogin)
                    }
                }
            }

            val userLoginIntentFilter = IntentFilter().apply {
                addAction(AppBaseConstant.account_status_receiver)
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(userLoginReceiver!!, userLoginIntentFilter)
        }
    }

    /** 获取浮动搜索Fragment，不存在时创建 */
    fun openFloatingSearchFragment(
        pageMode: AppFloatingSearchFragment.AppFloatingSearchPageMode,
        onFloatingSearchListener: AppFloatingSearchFragment.AppOpenSearchRequestListener
    ): AppFloatingSearchFragment? {
        // Created on the first call with those arguments and returned as the same instance
        // afterwards, so later pageMode and listener values are ignored; it is not attached to any
        // fragment manager here.
        if(floatingSearchFragment == null) {
            floatingSearchFragment = AppFloatingSearchFragment(onFloatingSearchListener, pageMode)
        }
        return floatingSearchFragment
    }

    fun isFloatingSearchFragmentShowing(): Boolean {
        // A fragment that was never created gives null, and the comparison with true turns that
        // into false.
        return floatingSearchFragment?.let {
            it.isVisible && it.isFloatingSearchInputShowing()
        } == true
    }

    /**
     * Only the first entry of grantResults decides the outcome. An empty result array counts as a
     * denial, shows the toast chosen by requestCode, and may open the settings dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 隐藏权限描述提示
        hidePermissionDescriptionOnUi()
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGrantedCallback?.invoke()
            permissionGrantedCallback = null
            return
        }

        permissionDeniedCallback?.invoke()
        permissionDeniedCallback = null

        when(requestCode) {
            1001 -> {
                WelderexAppUiApi.showToast(R.string.common_need_camera_permission)
            }

            1003 -> {
                WelderexAppUiApi.showToast(R.string.common_need_recording_permission)
            }

            else -> {
                WelderexAppUiApi.showToast(R.string.common_need_default_permission)
            }
        }
        // Guards the permissions[0] read below.
        if(permissions.isEmpty()) return

        when (WelderexAppUiApi.getDeviceType()) {
            AppDeviceType.DEVICE_TYPE_PHONE.value,
            AppDeviceType.DEVICE_TYPE_TABLET.value -> {
                // A false rationale after a denial usually means the system will not show the
                // prompt again, so the user is sent to the settings dialog instead, on phones and
                // tablets only.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    AppPermissionManager.showPermissionSettingDialog(this)
                }
            }

            else ->{

            }
        }

        WelderexLogApi.uLog("onRefuse permission: ${permissions.contentToString()}")
    }

    /**
     * Forwards every result to both listeners after logging it, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        WelderexLogApi.nLog("${javaClass.name}->onActivityResult() requestCode=$requestCode resultCode=$resultCode")

        // 通知
        activityResultListener?.invoke(requestCode, resultCode, data)
        secondActivityResultListener?.invoke(requestCode, resultCode, data)
    }

    /**
     * Only overlays currently shown are re-laid out, so the media bar, purchase view and search
     * button follow the new screen size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 浮动播放器
        if(floatingMediaPlayView?.isViewShown() == true) {
            floatingMediaPlayView?.resetLayout()
        }

        // 限时特惠
        if(limitedTimePurchaseView?.isViewShown() == true) {
            limitedTimePurchaseView?.resetLayout()
        }

        // 浮动搜索 搜索按钮位置
        if(floatingSearchView?.isViewShown() == true) {
            floatingSearchView?.resetFloatingButtonLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        // 显示浮窗播放按钮
        showFloatingMediaPlayView()

        WelderexLogApi.debug(TAG, "intent action=${intent?.action}")
        // 页面被系统重建时，非首页则重新启动应用
        if(savedInstanceState != null) {
            WelderexLogApi.nLog("[LIFECYCLE]=${javaClass.simpleName} --> activity rebuild() action=${intent.action}")
            if(intent.action != "action.dict.home" && intent.action != "action.dict.home.pad") {
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
                finish()
            }
        }
        // 折叠手机处理
        observeWindowLayout()
    }

    /**
     * The superclass runs first, then the job is cancelled, then receivers are unregistered and
     * overlays torn down. The layout listener is removed through the decor view's current
     * observer.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        // 解绑用户登录广播
        userLoginReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            userLoginReceiver = null
        }
        // 解绑Mini Pro返回广播
        miniProRespReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            miniProRespReceiver = null
        }
        // 移除浮动搜索按钮
        floatingSearchView?.removeAndDestroyFloatingSearchView()
        // 移除浮动播放按钮
        floatingMediaPlayView?.onDestroy()
        // 解绑键盘是否可见的监听器
        globalLayoutListener?.also {
            window.decorView.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
    }

    /**
     * pauseCallback runs before the keyboard is hidden and before the media bar releases its
     * floating position.
     */
    override fun onPause() {
        super.onPause()
        pauseCallback?.invoke()
        // 隐藏键盘
        WelderexAppKeyboardApi.hideKeyboard(currentFocus)
        // 释放浮动页面位置
        floatingMediaPlayView?.freeFloatingButton()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the stay clock, so each resume begins a new duration for onStop and
        // switchPageLabel.
        resumeTime = System.currentTimeMillis()

        // 恢复浮动搜索按钮位置
        updateFloatingSearchView()

        // 恢复浮动播放器位置
        relocateFloatingMediaView()

        // 显示限时特惠
        if(supportsLimitedTimePurchase()) {
            // The purchase view is obtained from the manager on the first resume and only
            // refreshed on later resumes.
            if(limitedTimePurchaseView == null) {
                limitedTimePurchaseView = LimitedTimePurchaseManager.updateLimitedTimePurchaseView(this)
            } else {
                limitedTimePurchaseView?.run {
                    updatePurchaseInfo()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs on IO under this activity's job; the stay and label are taken when onStop is called,
        // and the record starts even when onDestroy cancels the job first.
        val stopTime = System.currentTimeMillis()
        // For example, a resume at 10000 ms and a stop at 25400 ms add 15400 ms to the daily total
        // for pageId and record label_16 in the page list.
        val startTime = resumeTime
        val label = pageLabel
        launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
            val duration = stopTime - startTime
            if(duration > 0 && startTime > 0) {
                WelderexLogApi.debug(TAG, "addDailyPageDuration() duration=$duration time=${System.currentTimeMillis()}")
                AppDailyStatistics.addDailyPageDuration(getPageId(), duration)
                // 累计每次进入页面的停留时间
                if(!label.isNullOrEmpty()) {
                    AppPageStatistics.getInstance().addPageDurationToList("${label}_${ceil(duration / 1000.0).toInt()}")
                }
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch, key or trackball event restarts the media bar's timer.
        floatingMediaPlayView?.resetTimer()
    }

    /** 折叠手机监听 */
    private fun observeWindowLayout() {
        lifecycleScope.launch(Dispatchers.Main) {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                WindowInfoTracker.getOrCreate(this@AppDispatcherActivity)
                    .windowLayoutInfo(this@AppDispatcherActivity)
                    .collect { layoutInfo ->
                        collectWindowLayoutInfo(layoutInfo)
                    }
            }
        }
    }

    /** 折叠手机处理 */
    private suspend fun collectWindowLayoutInfo(info: WindowLayoutInfo) {
        // Only the first folding feature is used. Every emission is logged and then forwarded to
        // onFoldingChanged with the current resources configuration, even when nothing folded is
        // present.
        val foldingFeature = info.displayFeatures
            .filterIsInstance<FoldingFeature>()
            .firstOrNull()
        val state = foldingFeature?.state
        val direction = foldingFeature?.orientation
        val currentConfig = resources.configuration
        if (foldingFeature != null) {
            WelderexLogApi.dLog("[screen] 折叠状态=${when (foldingFeature.state) {
                    FoldingFeature.State.FLAT -> "完全展开"
                    FoldingFeature.State.HALF_OPENED -> "半折叠/悬停"
                    else -> "未知"
                }
            } 折叠方向=${when (foldingFeature.orientation) {
                    FoldingFeature.Orientation.VERTICAL -> "竖直"
                    else -> "水平"
                }
            }")
        } else {
            WelderexLogApi.dLog("[screen] 非折叠模式")
        }
        onFoldingChanged(state, direction, currentConfig)
    }
}

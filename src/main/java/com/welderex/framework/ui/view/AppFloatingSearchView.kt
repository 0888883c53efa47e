/*
 * Places a floating search button over a page's collapsed search box. showFloatingButton puts it
 * there invisibly, openFloatingButton fades it in, and a click saves its position, removes it and
 * then calls closeListener.
 */
package com.welderex.framework.ui.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import welderex.hub.AppScreenManager
import welderex.hub.R

/**
 * 浮动搜索按钮：出现在页面收起的搜索框处(偏移 dPx)，点击时从页面移除并回调 closeListener 打开搜索页。
 */
class AppFloatingSearchView(
    activity: Activity,
    private val dPx: Int,
    private val startAnimDelayTime: Int,
    closeListener: CloseListener,
) : AppFloatingButtonView(activity, R.drawable.bg_floating_search) {

    interface CloseListener {
        fun onClose()
    }

    init {
        setText(R.string.floating_search)
        setOnClickListener {
            // The button is removed before onClose runs, so the listener sees it already gone.
            removeAndDestroyFloatingSearchView()
            closeListener.onClose()
        }
    }

    override fun savePosition() = AppScreenManager.getScreenPosition().saveFloatingSearch(x, y)

    /** 显示在收起的搜索框处 */
    fun showFloatingButton(collapsedView: View) {
        // These are window coordinates used as parent coordinates, which match when the parent is
        // the decor view. dPx shifts both axes: a box at (40, 200) with dPx 8 gives (48, 208).
        val location = IntArray(2).also { collapsedView.getLocationInWindow(it) }
        x = (location[0] + dPx).toFloat()
        y = (location[1] + dPx).toFloat()
        // Alpha 0 keeps the button invisible but laid out until openFloatingButton fades it in.
        alpha = 0f
    }

    /** 延迟 startAnimDelayTime 毫秒后淡入展开，结束时回调 */
    fun openFloatingButton(endAction: (() -> Unit)?) {
        // withEndAction runs only when the fade ends normally, so a cancelled fade skips
        // endAction.
        animate().alpha(1f).setStartDelay(startAnimDelayTime.toLong()).withEndAction { endAction?.invoke() }.start()
    }

    /** 屏幕变化后保持在页面内 */
    fun resetFloatingButtonLayout() = keepInParent()

    fun removeAndDestroyFloatingSearchView() {
        // Cancelling first keeps endAction from firing for a button that is being removed.
        animate().cancel()
        savePosition()
        (parent as? ViewGroup)?.removeView(this)
    }
}

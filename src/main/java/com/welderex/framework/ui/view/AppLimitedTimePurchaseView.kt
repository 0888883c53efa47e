/*
 * Shows a countdown to an offer end time read from stored settings. updatePurchaseInfo recomputes
 * the remaining seconds, hides the view once none remain and formats the rest as hours, minutes
 * and seconds.
 */
package com.welderex.framework.ui.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.welderex.framework.repo.extension.setViewVisible
import welderex.hub.KeyValueDelegate
import welderex.hub.R

/** 限时特惠：显示优惠剩余时间，过期后隐藏；只展示，不涉及购买结果 */
class AppLimitedTimePurchaseView(context: Context) : AppCompatTextView(context) {
    /**
     * The default is 0 when no end time is saved, which makes the remaining time negative and
     * hides the view.
     */
    private val offerEndTime by KeyValueDelegate(KEY_OFFER_END_TIME, 0L)

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bg_limited_time_purchase)
        val padding = (10 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // resetLayout is run in init so the view starts with bottom-centre layout params.
        resetLayout()
    }

    /** 屏幕变化后回到页面底部居中 */
    fun resetLayout() {
        // New params replace any that were set before, margins included.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        )
    }

    /** 刷新剩余时间 */
    fun updatePurchaseInfo() {
        // Integer division drops the part of a second that is left over.
        val seconds = (offerEndTime - System.currentTimeMillis()) / 1000
        setViewVisible(seconds > 0)
        // 3725 seconds shows as 01:02:05. Hours are not capped, so 100 hours shows as 100:00:00.
        text = context.getString(R.string.limited_time_purchase, "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
    }

    companion object {
        /** 已保存的优惠结束时间(毫秒) */
        const val KEY_OFFER_END_TIME = "limited_time_purchase_end"
    }
}

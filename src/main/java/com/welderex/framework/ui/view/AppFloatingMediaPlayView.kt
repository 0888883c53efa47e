/*
 * Adds a one-second tick to the draggable floating button that runs while the view is attached.
 * Each tick shows the view only in background play mode and dims it once idle ticks pile up.
 * Positions are saved to AppScreenManager.
 */
package com.welderex.framework.ui.view

import android.content.Context
import android.view.ViewGroup
import com.welderex.framework.repo.extension.setViewVisible
import com.welderex.framework.repo.media.AppMediaClient
import com.welderex.framework.repo.media.AppMediaPlayMode
import welderex.hub.AppScreenManager
import welderex.hub.R

/**
 * 浮动音频播放条：媒体在后台播放时显示；无操作一段时间后变淡，用户操作时恢复。
 */
class AppFloatingMediaPlayView(context: Context) : AppFloatingButtonView(context, R.drawable.bg_floating_media) {
    private var idleTicks = 0
    /**
     * The tick reposts itself, so removeCallbacks must come before any new run to keep a single
     * chain going.
     */
    private val tick = object : Runnable {
        override fun run() {
            setViewVisible(AppMediaClient.getInstance().getAppMediaPlayMode() == AppMediaPlayMode.MEDIA_PLAY_MODE_BACKGROUND)
            // This uses a post-increment. After resetTimer, runs with idleTicks 0 to 4 keep alpha
            // at 1, and the sixth run, about five seconds later, sets 0.5.
            alpha = if (idleTicks++ >= IDLE_TICKS) IDLE_ALPHA else 1f
            postDelayed(this, TICK_MILLIS)
        }
    }

    init {
        setText(R.string.floating_media_playing)
    }

    /**
     * Called after a drag ends and from resetLayout, so the next page can put the view back.
     */
    override fun savePosition() = AppScreenManager.getScreenPosition().saveFloatingMedia(x, y)

    /** 位置恢复后保持在页面内 */
    fun refreshLayoutPosition() = keepInParent()

    /** 屏幕变化后回到默认位置(左上) */
    fun resetLayout() {
        // Moving to 0, 0 and saving means the next page starts at the top-left as well.
        x = 0f
        y = 0f
        savePosition()
    }

    /** 页面暂停时保存位置 */
    fun freeFloatingButton() = savePosition()

    /** 重新计时：恢复不透明并立即刷新显示状态 */
    fun resetTimer() {
        idleTicks = 0
        // The pending tick is removed first so the immediate run does not start a second chain.
        removeCallbacks(tick)
        tick.run()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach restarts the chain fully opaque.
        resetTimer()
    }

    override fun onDetachedFromWindow() {
        // Stops the chain so a detached view no longer ticks.
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    fun onDestroy() {
        // Removing the view from its parent also detaches it if it is attached.
        removeCallbacks(tick)
        (parent as? ViewGroup)?.removeView(this)
    }

    companion object {
        private const val TICK_MILLIS = 1_000L
        private const val IDLE_TICKS = 5
        private const val IDLE_ALPHA = 0.5f
    }
}

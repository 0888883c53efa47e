/*
 * Keeps the current media play mode in one lazily created shared instance. Players set the mode,
 * and others read it, such as the floating media view on each tick.
 */
package com.welderex.framework.repo.media

/** 媒体播放模式 */
enum class AppMediaPlayMode {
    MEDIA_PLAY_MODE_NONE,
    MEDIA_PLAY_MODE_BACKGROUND
}

/** 媒体播放状态：播放媒体的一方设置当前播放模式 */
class AppMediaClient private constructor() {
    /**
     * The field is volatile, so a mode set on one thread is seen by readers on another.
     */
    @Volatile
    private var appMediaPlayMode = AppMediaPlayMode.MEDIA_PLAY_MODE_NONE

    fun getAppMediaPlayMode(): AppMediaPlayMode = appMediaPlayMode

    fun setAppMediaPlayMode(mode: AppMediaPlayMode) {
        appMediaPlayMode = mode
    }

    companion object {
        private val client by lazy { AppMediaClient() }

        fun getInstance(): AppMediaClient = client
    }
}

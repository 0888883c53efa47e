/*
 * Exposes stored settings as read-only getters. Each property is bound by KeyValueDelegate to a
 * key and to the default that applies until a value is saved. The getters return the property as
 * it is, with no checks.
 */
package com.welderex.framework.api

import com.welderex.framework.constant.AppBaseConstant
import welderex.hub.KeyValueDelegate

/** 应用环境配置：读取应用已保存的设置，未保存时取新安装可运行的默认值 */
object WelderexAppEnvApi {

    private val shangdi by KeyValueDelegate("env_shangdi", false)
    /**
     * The default is the APP_ID_5378048 constant, and getAtypeId hands it back unchanged.
     */
    private val storedAtypeId by KeyValueDelegate("env_atype_id", AppBaseConstant.APP_ID_5378048)
    private val supportPad by KeyValueDelegate("env_support_pad", false)
    // 用户协议在应用保存同意之前视为未同意
    private val agreeProtocol by KeyValueDelegate("env_agree_protocol", false)
    /**
     * This is the only switch here that defaults to true, so the floating media view is allowed
     * before anything is saved.
     */
    private val supportFloatingMediaPlayView by KeyValueDelegate("env_support_floating_media", true)
    private val storedThemeColor by KeyValueDelegate("env_theme_color", "#2F7BF6")

    /** 词库类型，未设置时为 null */
    val appLexiconType: Int? by KeyValueDelegate("env_lexicon_type", null)

    fun isShangdi(): Boolean = shangdi

    fun getAtypeId(): String = storedAtypeId

    fun isSupportPad(): Boolean = supportPad

    fun isAgreeWelderexProtocol(): Boolean = agreeProtocol

    fun isSupportFloatingMediaPlayView(): Boolean = supportFloatingMediaPlayView

    /** 主题色，Color.parseColor 可读的颜色字符串 */
    fun getThemeColor(): String = storedThemeColor
}

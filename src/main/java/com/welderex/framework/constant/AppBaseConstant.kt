/*
 * Holds the app-wide constants the framework reads: broadcast action names built from the running
 * package name, date and time patterns, log level strings, language tags, request codes, database
 * file names and many small numeric and string codes. Everything sits in the companion object, so
 * callers use AppBaseConstant.NAME. The const values are fixed at compile time, while the three
 * receiver actions are rebuilt on every read. The nested annotation classes are source-only
 * markers with no members and hold no state.
 */
package com.welderex.framework.constant

import com.welderex.framework.base.AppBaseApplication

/** 当前应用常量类 */
class AppBaseConstant {

    /**
     * Marker annotation kept only in source: AnnotationRetention.SOURCE drops it from compiled
     * classes, so nothing can find it by reflection at runtime, and it declares no members or list
     * of allowed values.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppMaskKeyType
    @Retention(AnnotationRetention.SOURCE)
    annotation class MaskKeyType
    @Retention(AnnotationRetention.SOURCE)
    annotation class PageDuringType
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppSpeechWorkMode
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppZhiYanLangType

    /**
     * Members are reached as AppBaseConstant.NAME with no instance. Each const val is inlined into
     * calling code at compile time, so a changed value reaches other modules only when they are
     * recompiled. MASK_KEYS and the three receiver properties are not const and are read at
     * runtime.
     */
    companion object {
        // 以当前包名为前缀的广播 Action，每次读取时重新生成
        val mini_pro_resp_receiver: String
            get() = String.format("%s.mini.pro.resp.receiver", AppBaseApplication.instance.packageName)
        /**
         * For a package named com.example.app this reads com.example.app.account.status.receiver.
         * Each read goes through AppBaseApplication.instance, so reading it depends on that
         * instance being obtainable.
         */
        val account_status_receiver: String
            get() = String.format("%s.account.status.receiver", AppBaseApplication.instance.packageName)
        val wx_event_receiver: String
            get() = String.format("%s.wx.event.receiver", AppBaseApplication.instance.packageName)

        /**
         * SHARE_PAGE_TYPE_OPEN_DICTATION Not Supported!
         * @see SHARE_PAGE_TYPE_MODULE
         */
        @Deprecated(message = "SHARE_PAGE_TYPE_OPEN_DICTATION Not Supported!",
            replaceWith = ReplaceWith("SHARE_PAGE_TYPE_MODULE"))
        /**
         * The body is empty, so a call does nothing beyond raising the deprecation warning, whose
         * quick fix puts SHARE_PAGE_TYPE_MODULE in its place.
         */
        fun shareOpenDictation() {
        }

        // 用户是否登录
        const val USER_IS_LOGIN = "user_is_login"
        const val CODE_10 = "10"
        const val WX_LOGIN_EVENT = "wx_login_event"
        const val CODE_11 = "11"
        const val WX_SHARE_EVENT = "wx_share_event"
        const val CODE_12 = "12"
        const val MINI_PRO_RESP_EVENT = "mini_pro_resp_event"
        const val CODE_13 = "13"
        // 日期格式
        const val DATE_FORMAT_COMPACT = "yyyyMMdd"
        const val CODE_14 = "14"
        /**
         * A zero-padded, ten-character date with hyphens. Month is uppercase MM, because lowercase
         * mm would mean minutes.
         */
        const val DATE_FORMAT = "yyyy-MM-dd"
        const val CODE_15 = "15"
        /**
         * Fourteen digits with no separators. The fields run from year down to second at fixed
         * width, so these strings sort lexically in time order.
         */
        const val DATE_TIME_COMPACT_FORMAT = "yyyyMMddHHmmss"
        const val CODE_16 = "16"
        /**
         * HH is the 24-hour hour, from 00 to 23, unlike hh on a 12-hour clock.
         */
        const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
        // 日志 DEBUG 等级
        const val LOG_LEVEL_DEBUG = "DEBUG"
        // MONTH-DAY 格式
        const val MONTH_DAY_FORMAT = "MM-dd"
        const val LOG_TAG_USER = "USER"
        // HOUR-MINUTE 格式CN
        const val TIME_FORMAT_CN = "HH时mm分"
        // 日志 INFO 等级
        const val LOG_LEVEL_INFO = "INFO"
        // DATE-TIME 格式CN
        const val DATE_TIME_FORMAT_CN = "yyyy年MM月dd日 HH时mm分"
        // 日志 NOTICE 等级
        const val LOG_LEVEL_NOTICE = "NOTICE"
        // HOUR-MINUTE 格式
        const val TIME_FORMAT = "HH:mm"
        // 日志 ERROR 等级
        const val LOG_LEVEL_ERROR = "ERROR"
        // DATE 格式CN
        const val DATE_FORMAT_CN = "yyyy年MM月dd日"
        // 日志 FATAL 等级
        const val LOG_LEVEL_FATAL = "FATAL"
        // YEAR-MONTH 格式CN
        const val YEAR_MONTH_FORMAT_CN = "yyyy年MM月"
        const val CODE_100000 = "100000"
        // 月/日 格式
        const val MONTH_DAY_SLASH_FORMAT = "MM/dd"
        const val CODE_100001 = "100001"
        // 日期格式
        const val DATE_FORMAT_SLASH = "yyyy/MM/dd"
        // 值 I -1
        const val VALUE_MINUS_ONE = -1
        // YEAR 格式
        const val YEAR_FORMAT = "yyyy"
        // 值 I 0
        const val VALUE_ZERO = 0
        const val MODE_0 = 0
        // 值 I 1
        const val VALUE_ONE = 1
        const val MODE_1 = 1
        /**
         * Language tags in BCP 47 form. zh-Hans carries a script subtag, while the rest are bare
         * language codes.
         */
        const val LANG_ZH_HANS = "zh-Hans"
        const val MODE_2 = 2
        const val LANG_EN = "en"
        const val MODE_3 = 3
        const val LANG_JA = "ja"
        const val TYPE_0 = 0
        const val LANG_KO = "ko"
        const val TYPE_1 = 1
        const val LANG_RU = "ru"
        const val TYPE_2 = 2
        const val LANG_DE = "de"
        const val TYPE_3 = 3
        const val LANG_HI = "hi"
        const val LEVEL_0 = 0
        const val LANG_BO = "bo"
        const val LEVEL_1 = 1
        const val APP_ID_5378048 = "5378048"
        const val LEVEL_2 = 2
        const val APP_ID_5411072 = "5411072"
        const val LEVEL_3 = 3
        const val APP_ID_2100480 = "2100480"
        const val LEVEL_4 = 4
        const val APP_ID_2100481 = "2100481"
        const val LEVEL_5 = 5
        // APP MASK 键值
        val MASK_KEYS = arrayOf("1346560", "1346816", "1347072", "1347328", "1347584", "1368320", "1368576", "1368832")
        const val STATE_0 = 0
        // 1分钟
        const val ONE_MINUTE_MILLIS = 60_000L
        const val KIND_1 = 1
        const val STATE_1 = 1
        const val KIND_2 = 1
        const val STATE_2 = 2
        const val KIND_3 = 1
        const val STATE_3 = 3
        const val KIND_0 = 0
        const val STATE_4 = 4
        const val KIND_4 = 1
        const val STATE_5 = 5
        const val ROLE_2 = 2
        const val SEX_0 = 0
        const val ROLE_3 = 3
        const val SEX_1 = 1
        const val ROLE_4 = 4
        const val SEX_0_B = 0
        // 活动请求码
        const val REQUEST_CODE_1000 = 1000
        const val SEX_1_B = 1
        // 活动请求码
        const val REQUEST_CODE_1001 = 1001
        const val SEX_2 = 2
        // 活动请求码
        const val REQUEST_CODE_1002 = 1002
        /**
         * Digit codes kept as strings. Compare them with string equality, since STRING_1 is a
         * String and not the Int held in VALUE_ONE.
         */
        const val STRING_0 = "0"
        // 活动请求码
        const val REQUEST_CODE_1003 = 1003
        const val STRING_1 = "1"
        // 活动请求码
        const val REQUEST_CODE_1004 = 1004
        const val STRING_2 = "2"
        // 活动请求码
        const val REQUEST_CODE_1005 = 1005
        const val STRING_3 = "3"
        // 活动请求码
        const val REQUEST_CODE_1006 = 1006
        const val STRING_4 = "4"
        // 活动请求码
        const val REQUEST_CODE_1007 = 1007
        const val STRING_5 = "5"
        // 官网链接
        const val WEBSITE_URL = "http://www.app-site.example"
        const val STRING_6 = "6"
        // 邮箱
        const val LOGIN_TYPE_EMAIL = "email"
        const val STRING_7 = "7"
        // 角色
        const val ROLE_STUDENT = "student"
        const val STRING_8 = "8"
        // 角色
        const val ROLE_TEACHER = "teacher"
        const val STRING_9 = "9"
        // 模块名
        const val MODULE_NAME = "com_welderex_module_framework"
        const val FLAG_N = "n"
        // 常量 数据库名
        const val DB_NAME = "welderex_hub.db"
        // 常量 开放数据库名
        const val OPEN_DB_NAME = "welderex_hub_open.db"
        // 常量 框架数据库名
        const val FRAME_DB_NAME = "welderex_hub_frame.db"
    }
}

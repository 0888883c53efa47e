/*
 * Defines string codes for WebSocket event actions, categories, operations and sub-channels, plus
 * a newline constant. All values are compile-time strings in the companion object, so code that
 * checks them must compare strings. For example, the number 10 matches EVENT_OP_10 only after it
 * is turned into "10". Three source-only annotation classes share the group names but hold no
 * values.
 */
package com.welderex.framework.constant

/** 当前WebSocket常量类 */
class AppWebSocketConstant {

    // 事件动作
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppEventAction
    // 事件类型
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppEventCategory
    // 事件操作
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppEventOperation

    /**
     * Const strings here are inlined into callers at compile time, so a changed value needs every
     * user recompiled.
     */
    companion object {
        // 事件动作
        const val EVENT_ACTION_2 = "2"
        // 事件动作
        const val EVENT_ACTION_3 = "3"
        // 事件动作
        const val EVENT_ACTION_4 = "4"
        // 事件动作
        const val EVENT_ACTION_5 = "5"
        // 事件动作
        const val EVENT_ACTION_6 = "6"
        // 事件动作
        const val EVENT_ACTION_7 = "7"
        // 事件动作
        const val EVENT_ACTION_8 = "8"
        /**
         * A line feed only, with no carriage return, so text joined with it uses Unix line
         * endings.
         */
        const val NEWLINE = "\n"
        // 事件类型
        const val EVENT_CATEGORY_0 = "0"
        // 事件类型
        const val EVENT_CATEGORY_1 = "1"
        // 事件类型
        const val EVENT_CATEGORY_2 = "2"
        // 事件类型
        const val EVENT_CATEGORY_3 = "3"
        // 事件类型
        const val EVENT_CATEGORY_4 = "4"
        // 事件类型
        const val EVENT_CATEGORY_5 = "5"
        // 事件操作
        const val EVENT_OP_1 = "1"
        // 事件操作
        const val EVENT_OP_2 = "2"
        // 事件操作
        const val EVENT_OP_3 = "3"
        // 事件操作
        const val EVENT_OP_4 = "4"
        // 事件操作
        const val EVENT_OP_5 = "5"
        // 事件操作
        const val EVENT_OP_6 = "6"
        // 事件操作
        const val EVENT_OP_7 = "7"
        // 事件操作
        const val EVENT_OP_8 = "8"
        // 事件操作
        const val EVENT_OP_9 = "9"
        // 事件操作
        const val EVENT_OP_10 = "10"
        // 事件操作
        const val EVENT_OP_11 = "11"
        // 事件操作
        const val EVENT_OP_13 = "13"
        // 事件子通道
        const val EVENT_SUB_1 = "1"
        // 事件子通道
        const val EVENT_SUB_2 = "2"
        // 事件子通道
        const val EVENT_SUB_3 = "3"
        // 事件子通道
        const val EVENT_SUB_4 = "4"
        // 事件子通道
        const val EVENT_SUB_5 = "5"
        // 事件子通道
        const val EVENT_SUB_6 = "6"
        // 事件子通道
        const val EVENT_SUB_1_ALT = "1"
    }
}

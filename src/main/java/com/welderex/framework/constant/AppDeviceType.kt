/*
 * Lists five device types, each with the string value that is saved for it.
 */
package com.welderex.framework.constant

/** 设备类型，value 为保存的设备类型值 */
enum class AppDeviceType(val value: String) {
    DEVICE_TYPE_PHONE("phone"),
    DEVICE_TYPE_TABLET("tablet"),
    DEVICE_TYPE_PEN("pen"),
    DEVICE_TYPE_WEAR("wear"),
    DEVICE_TYPE_INK_SCREEN("ink_screen")
}

/*
 * Stand-in for the app's native request library, which can't be had here: the apk id is this
 * app's own package name.
 */
package com.welderex.request.repo

import com.welderex.framework.base.AppBaseApplication

object AppRequestNativeApi {
    fun getApkId(): String = AppBaseApplication.getContext().packageName
}

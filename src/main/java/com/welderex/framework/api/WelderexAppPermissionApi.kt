/*
 * Checks one permission. If it is already granted, the granted callback runs at once; otherwise
 * both callbacks are parked on the page, the page's description for requestCode is shown, and the
 * system prompt is opened.
 */
package com.welderex.framework.api

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welderex.framework.base.AppDispatcherActivity

/** 运行时权限 */
object WelderexAppPermissionApi {

    /**
     * 已有权限时立即执行 granted；否则把两个回调交给页面，显示该请求码的权限说明并申请权限，
     * 由页面的 onRequestPermissionsResult 回调。
     */
    fun doSomethingWithCheckPermissionInActivity(
        activity: AppDispatcherActivity, permission: String, requestCode: Int,
        granted: () -> Unit, denied: () -> Unit,
    ) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            granted()
            return
        }
        // The callbacks are stored on the activity, so a second request made before the first
        // result replaces the first pair.
        activity.permissionGrantedCallback = granted
        activity.permissionDeniedCallback = denied
        // The description is shown before requestPermissions so it is on screen when the system
        // prompt appears.
        activity.showPermissionDescriptionOnUi(requestCode)
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }
}

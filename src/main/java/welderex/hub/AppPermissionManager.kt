package welderex.hub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.welderex.framework.api.WelderexAppUiApi

/** Permissions the user refused for good are granted in the system settings. */
object AppPermissionManager {

    /** A dialog whose ok opens this app's page in the system settings. */
    fun showPermissionSettingDialog(activity: Activity) {
        WelderexAppUiApi.showNativeCommonDialog(
            activity,
            activity.getString(R.string.permission_setting_title),
            activity.getString(R.string.permission_setting_message, activity.getString(R.string.app_name)),
            activity.getString(R.string.permission_setting_go),
            { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)),
                )
            },
            activity.getString(R.string.common_cancel),
        )
    }
}

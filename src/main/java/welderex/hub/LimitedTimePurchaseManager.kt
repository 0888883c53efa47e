package welderex.hub

import android.app.Activity
import android.view.ViewGroup
import com.welderex.framework.ui.view.AppLimitedTimePurchaseView

/** Shows a limited-time offer that the app stored (its end time) on the pages that support it. */
object LimitedTimePurchaseManager {
    private val offerEndTime by KeyValueDelegate(AppLimitedTimePurchaseView.KEY_OFFER_END_TIME, 0L)

    /** The offer view added to the page while a stored offer is unexpired, else null. */
    fun updateLimitedTimePurchaseView(activity: Activity): AppLimitedTimePurchaseView? {
        if (offerEndTime <= System.currentTimeMillis()) {
            return null
        }
        val view = AppLimitedTimePurchaseView(activity)
        (activity.window.decorView as? ViewGroup)?.addView(view)
        view.updatePurchaseInfo()
        return view
    }
}

package welderex.hub

import com.welderex.framework.constant.AppBaseConstant
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Time spent on each page today, summed in the app's stored settings under the day and the page id. */
object AppDailyStatistics {

    /** Today's key for the page. */
    fun keyOf(pageId: Int): String =
        "daily_page_duration_${SimpleDateFormat(AppBaseConstant.DATE_FORMAT_COMPACT, Locale.US).format(Date())}_$pageId"

    @Synchronized
    fun addDailyPageDuration(pageId: Int, duration: Long) {
        val key = keyOf(pageId)
        val total = (PreferenceStore.get(key) as? String)?.toLongOrNull() ?: 0L
        PreferenceStore.putString(key, (total + duration).toString())
    }
}

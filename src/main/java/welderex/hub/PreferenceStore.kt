package welderex.hub

import android.content.Context
import android.content.SharedPreferences
import com.welderex.framework.base.AppBaseApplication

/** The app's stored settings: one SharedPreferences file of the application. */
object PreferenceStore {
    private const val FILE_NAME = "welderex_hub"

    private val prefs: SharedPreferences
        get() = AppBaseApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /** The value stored under key, of whatever type it was stored with, or null. */
    fun get(key: String): Any? = prefs.all[key]
}

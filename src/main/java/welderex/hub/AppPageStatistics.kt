package welderex.hub

/** Page stays, each kept as "label_seconds" in the app's stored settings, in the order they ended. */
class AppPageStatistics private constructor() {

    @Synchronized
    fun addPageDurationToList(entry: String) {
        val stored = PreferenceStore.get(KEY) as? String
        PreferenceStore.putString(KEY, if (stored.isNullOrEmpty()) entry else "$stored,$entry")
    }

    companion object {
        /** Comma-separated entries. */
        const val KEY = "page_duration_list"
        private val statistics by lazy { AppPageStatistics() }

        fun getInstance(): AppPageStatistics = statistics
    }
}

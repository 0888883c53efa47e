/*
 * Keeps the last saved positions of the floating media and search views in memory for the life of
 * the process. Each view's savePosition writes here, and the getters read the values back.
 */
package welderex.hub

/** Where the floating views were left, so that the next page puts them back there. */
object AppScreenManager {
    private val screenPosition = ScreenPosition()

    fun getScreenPosition(): ScreenPosition = screenPosition

    class ScreenPosition {
        /**
         * All four values start at 0, the top-left corner, until a save.
         */
        private var floatingMediaX = 0f
        private var floatingMediaY = 0f
        private var floatingSearchX = 0f
        private var floatingSearchY = 0f

        fun getFloatingMediaX() = floatingMediaX

        fun getFloatingMediaY() = floatingMediaY

        fun getFloatingSearchX() = floatingSearchX

        fun getFloatingSearchY() = floatingSearchY

        /**
         * Written by AppFloatingMediaPlayView.savePosition, including after its resetLayout sets
         * 0, 0.
         */
        fun saveFloatingMedia(x: Float, y: Float) {
            floatingMediaX = x
            floatingMediaY = y
        }

        /**
         * Written when the search button is dropped after a drag or removed.
         */
        fun saveFloatingSearch(x: Float, y: Float) {
            floatingSearchX = x
            floatingSearchY = y
        }
    }
}

package welderex.hub

import com.welderex.log.api.WelderexLogApi

/** App events, recorded in the app's log. */
object Analytics {
    fun onEvent(eventId: String, value: String) {
        WelderexLogApi.nLog("[analytics] event=$eventId value=$value")
    }
}

package welderex.hub

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welderex.framework.base.AppBaseApplication

/** The app's shared components. */
class AppComponents private constructor() {
    private val account by lazy { AccountComponent() }

    fun accountComponent(): AccountComponent = account

    class AccountComponent {
        /** The WeChat API for this app, registered with WeChat; WeChat's own signature is checked. */
        private val api: IWXAPI by lazy {
            WXAPIFactory.createWXAPI(AppBaseApplication.getContext(), WxConfig.appId, true).apply { registerApp(WxConfig.appId) }
        }

        fun wxApi(): IWXAPI = api
    }

    companion object {
        val instance by lazy { AppComponents() }
    }
}

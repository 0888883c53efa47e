package com.welderex.framework.constant

/** 当前渠道常量类 */
class AppChannelConstant {

    // 渠道 MetaData Key
    @Retention(AnnotationRetention.SOURCE)
    annotation class MetaDataKey

    /**
     * Channel values are compared as whole strings. "jxw" is a prefix of "jxwalx", which is a
     * prefix of "jxwalx2", so startsWith or contains would mix these channels.
     */
    companion object {
        // QQ APP 包名
        const val QQ_PACKAGE = "com.tencent.mobileqq"
        // 微博
        const val WEIBO_PACKAGE = "com.sina.weibo"
        // 华为应用市场APP详情ACTION
        const val HUAWEI_MARKET_APP_DETAIL_ACTION = "com.huawei.appmarket.intent.action.AppDetail"
        // 华为应用市场APP包名
        const val HUAWEI_MARKET_PACKAGE = "com.huawei.appmarket"
        // APP 包名 MetaData KEY
        const val APP_PACKAGE_NAME_KEY = "APP_PACKAGENAME"
        // VIVO SDK 包名
        const val VIVO_SDK_PLUGIN_PACKAGE = "com.vivo.sdkplugin"
        // VIVO UNION APP ID KEY
        const val VIVO_UNION_APP_ID_KEY = "com.vivo.unionsdk.open.appid"
        // VIVO APP ID
        const val VIVO_APP_ID = "vivo_appid"
        // 友盟渠道 MetaData KEY
        const val UMENG_CHANNEL_KEY = "UMENG_CHANNEL"
        // QQ ID MetaData KEY
        const val QQ_ID_KEY = "QQ_ID"
        /**
         * QQ_APP_ID differs from QQ_ID_KEY in both case and wording, so the two strings never
         * equal each other. The same holds for the WEIBO, SHANYAN and VIVO PUSH pairs below.
         */
        const val QQ_APP_ID = "qq_id"
        // 微博 ID MetaData KEY
        const val WEIBO_ID_KEY = "WEIBO_ID"
        const val WEIBO_APP_ID = "wb_id"
        // 闪验 ID MetaData KEY
        const val SHANYAN_ID_KEY = "SHANYAN_ID"
        const val SHANYAN_APP_ID = "sy_id"
        // VIVO PUSH API KEY
        const val VIVO_PUSH_API_KEY_KEY = "com.vivo.push.api_key"
        const val VIVO_PUSH_KEY = "vivo_push_key"
        // VIVO PUSH APP ID
        const val VIVO_PUSH_APP_ID_KEY = "com.vivo.push.app_id"
        const val VIVO_PUSH_ID = "vivo_push_id"
        const val CHANNEL_ZHY = "zhy"
        // 分支渠道 荣耀
        const val CHANNEL_HONOUR = "honour"
        // 分支渠道 华为
        const val CHANNEL_HWCX = "hwcx"
        // 分支渠道 VIVO
        const val CHANNEL_VIVO = "vivo"
        // 分支渠道 XIAOMI
        const val CHANNEL_MIUI = "miui"
        // 分支渠道 OPPO
        const val CHANNEL_OPPO = "oppo"
        // 分支渠道 GOOGLE
        const val CHANNEL_GOOGLE = "google"
        const val CHANNEL_CDSP = "cdsp"
        const val CHANNEL_KYD = "kyd"
        const val CHANNEL_MOAANSMART = "moaansmart"
        const val CHANNEL_JXW = "jxw"
        const val CHANNEL_JXWALX = "jxwalx"
        const val CHANNEL_JXWALX2 = "jxwalx2"
        const val CHANNEL_IPEND_USHULANG = "ipendushulang"
        /**
         * This value starts with "ipen", not "ipend" like its neighbours, so a check on the
         * "ipend" prefix leaves it out.
         */
        const val CHANNEL_IPEN_ZWKJ = "ipenzwkj"
        const val CHANNEL_IPEND_JINSHANG = "ipendjinshang"
        const val CHANNEL_IPEND_HAIER = "ipendhaier"
        const val CHANNEL_IPEND_BEIBO = "ipendbeibo"
        const val CHANNEL_ZMC = "zmc"
        const val CHANNEL_XTC = "xtc"
        const val CHANNEL_MITUWEAR = "mituwear"
        const val CHANNEL_YDT = "ydt"
        /**
         * Kept as a string like the other channels, so compare it as text.
         */
        const val CHANNEL_CODE_6278 = "6278"
        // 支付宝 包名
        const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
        // 微信 包名
        const val WECHAT_PACKAGE = "com.tencent.mm"
    }
}

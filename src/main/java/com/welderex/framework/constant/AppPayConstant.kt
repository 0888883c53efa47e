package com.welderex.framework.constant

/** 当前支付常量类 */
class AppPayConstant {

    // 支付类型
    @Retention(AnnotationRetention.SOURCE)
    annotation class AppCtype

    companion object {
        // 支付方式 支付宝
        const val ALIPAY_PAY_TYPE = "alipay"
        // 支付方式 微信支付
        const val NOW_WXPAY_TYPE = "nowwxpay"
        // 支付方式 微信支付
        const val WXPAY_TYPE = "wxpay"
        // 支付方式 Google Play支付
        const val GOOGLE_PLAY_PAY_TYPE = "googleplay"
        // 支付方式 Huawei支付
        const val HUAWEI_PAY_TYPE = "huaweipay"
        // 支付方式 vivo 微信支付
        const val VIVO_WXPAY_TYPE = "vivowxpay"
        // 支付方式 vivo 支付宝支付
        const val VIVO_ALIPAY_TYPE = "vivoalipay"
        // 支付方式 扫码支付
        const val QR_PAY_TYPE = "qrpay"
        // 支付方式 支付宝代扣
        const val ALIPAY_AGREEMENT_TYPE = "alipay_agreement"
        // 支付方式 微信代扣
        const val WXPAY_AGREEMENT_TYPE = "wxpay_agreement"
        // 支付方式 华为代扣
        const val HUAWEI_AGREEMENT_TYPE = "huawei_agreement"
        // 支付方式 荣耀支付
        const val HONOR_PAY_TYPE = "honorpay"
        // 支付方式 荣耀代扣
        const val HONOR_AGREEMENT_TYPE = "honor_agreement"
        /**
         * CTYPE values are 1, 2, 6 and 8, not a continuous range, so do not use them as indexes or
         * loop bounds.
         */
        const val PAY_CTYPE_1 = 1
        const val PAY_CTYPE_2 = 2
        const val PAY_CTYPE_6 = 6
        const val PAY_MODE_1 = 1
        const val PAY_MODE_2 = 2
        /**
         * Same value as PAY_MODE_2, so the two names are interchangeable in comparisons.
         */
        const val PAY_MODE_2_ALT = 2
        const val PAY_CTYPE_8 = 8
        /**
         * PAY_STATE runs from 1 to 4, with no 0.
         */
        const val PAY_STATE_1 = 1
        const val PAY_STATE_2 = 2
        const val PAY_STATE_3 = 3
        const val PAY_STATE_4 = 4
    }
}

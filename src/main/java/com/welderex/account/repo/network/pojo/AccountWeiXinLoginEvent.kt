package com.welderex.account.repo.network.pojo

import java.io.Serializable

/** 微信登录成功事件 */
class AccountWeiXinLoginEvent(
    val unionid: String?,
    val access_token: String?,
) : Serializable

package com.welderex.framework.api

import android.text.Spanned
import androidx.core.text.HtmlCompat

/** 字符串处理 */
object WelderexAppStringApi {
    /** 文本按 HTML 解析，用于弹框内容 */
    fun text2Html(text: String?): Spanned = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/*
 * Builds the loading dialog in its constructor: layout, content text, and one cancelable flag that
 * covers both the back key and touches outside.
 */
package com.welderex.framework.ui.dialog

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import welderex.hub.R

/** 加载中弹框：进度圈和提示内容 */
class BaseLoadingDialog(
    cxt: Context,
    themeResId: Int,
    cancelable: Boolean,
    content: String,
) : AppCompatDialog(cxt, themeResId) {

    init {
        setContentView(R.layout.base_dialog_loading)
        // If the layout lacks loading_content, the text is simply not set.
        findViewById<TextView>(R.id.loading_content)?.text = content
        setCancelable(cancelable)
        // Both flags take the same value, so a non-cancelable dialog also ignores touches outside
        // it.
        setCanceledOnTouchOutside(cancelable)
    }
}

/*
 * Hides the soft keyboard for the window the given view belongs to. A null view, or a context
 * without an InputMethodManager, does nothing.
 */
package com.welderex.framework.api

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** 软键盘 */
object WelderexAppKeyboardApi {
    fun hideKeyboard(view: View?) {
        view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/*
 * Uses a single EditText as the fragment's whole view. When the keyboard's search action is
 * pressed, the text is trimmed and, if anything remains, passed with the page mode to the
 * listener. The fragment holds the input only while its view exists.
 */
package com.welderex.framework.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import welderex.hub.R

/** 浮动搜索页：输入框提交搜索时把查询交给监听器 */
class AppFloatingSearchFragment(
    private val listener: AppOpenSearchRequestListener,
    private val pageMode: AppFloatingSearchPageMode,
) : Fragment() {

    enum class AppFloatingSearchPageMode {
        PAGE_MODE_DEFAULT
    }

    interface AppOpenSearchRequestListener {
        fun onOpenSearchRequest(query: String, pageMode: AppFloatingSearchPageMode)
    }

    private var searchInput: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return EditText(inflater.context).apply {
            setHint(R.string.floating_search_hint)
            // Single-line mode makes Enter send the search action set in imeOptions instead of a
            // newline.
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { view, actionId, _ ->
                val query = view.text.toString().trim()
                // A query made only of spaces trims to empty and is not sent.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && query.isNotEmpty()) {
                    listener.onOpenSearchRequest(query, pageMode)
                }
                // The search action is always consumed, even when the query was empty and nothing
                // was sent; other actions fall through to default handling.
                actionId == EditorInfo.IME_ACTION_SEARCH
            }
            searchInput = this
        }
    }

    override fun onDestroyView() {
        // The reference is dropped here so the fragment holds no view after onDestroyView;
        // isFloatingSearchInputShowing then returns false.
        searchInput = null
        super.onDestroyView()
    }

    /**
     * isShown also requires the input to be attached and every ancestor to be visible.
     */
    fun isFloatingSearchInputShowing(): Boolean = searchInput?.isShown == true
}

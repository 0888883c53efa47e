/*
 * Reads and sets a View's own visibility, and hides a view with GONE.
 */
package com.welderex.framework.repo.extension

import android.view.View

/**
 * This checks only this view's own flag, not its parents'.
 */
fun View.isViewShown(): Boolean = visibility == View.VISIBLE

fun View.setViewVisible(visible: Boolean) {
    // Hidden means GONE, so the view also gives up its layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

package com.welderex.framework.ui.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.abs

/**
 * A floating button on a page's decor view, a word on a solid shape: dragged by touch and kept
 * inside its parent; where it was left is saved by the subclass.
 */
abstract class AppFloatingButtonView(context: Context, backgroundResId: Int) : AppCompatTextView(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    init {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundResource(backgroundResId)
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
    }

    /** Saves where the button is now. */
    abstract fun savePosition()

    /** Moves the button back inside its parent, once the parent has a size. */
    fun keepInParent() {
        val parentView = parent as? View ?: return
        if (parentView.width == 0 || parentView.height == 0) {
            return
        }
        x = x.coerceIn(0f, (parentView.width - width).coerceAtLeast(0).toFloat())
        y = y.coerceIn(0f, (parentView.height - height).coerceAtLeast(0).toFloat())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX - x
                downY = event.rawY - y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging || abs(event.rawX - downX - x) > touchSlop || abs(event.rawY - downY - y) > touchSlop) {
                    dragging = true
                    x = event.rawX - downX
                    y = event.rawY - downY
                    return true
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) {
                keepInParent()
                savePosition()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}

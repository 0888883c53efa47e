/*
 * Builds and shows the app's common dialog from the base_dialog_common layout, filling the title,
 * the content converted to HTML and the two buttons, and returns the shown dialog, or null when
 * there is no context.
 */
package welderex.hub

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.welderex.framework.api.WelderexAppStringApi

/** The app's own common dialog: title, HTML content, an ok button and a cancel button shown only with its text. */
object CommonDialogHelper {

    fun showCommonDialog(
        context: Context?, title: String?, content: String?,
        okText: String?, okListener: ((DialogInterface) -> Unit)?,
        cancelText: String?, cancelListener: ((DialogInterface) -> Unit)?,
        contentColorRes: Int?, titleColorRes: Int?,
    ): AlertDialog? {
        context ?: return null
        val view = LayoutInflater.from(context).inflate(R.layout.base_dialog_common, null)
        // The dialog is created before the buttons are wired, so each click lambda can pass it to
        // its listener and dismiss it.
        val dialog = AlertDialog.Builder(context).setView(view).create()
        ViewCompat.requireViewById<TextView>(view, R.id.common_dialog_title).apply {
            text = title
            // The colour arguments are resource ids resolved against the context; null keeps the
            // layout's own colour.
            titleColorRes?.let { setTextColor(ContextCompat.getColor(context, it)) }
        }
        ViewCompat.requireViewById<TextView>(view, R.id.common_dialog_content).apply {
            text = WelderexAppStringApi.text2Html(content)
            contentColorRes?.let { setTextColor(ContextCompat.getColor(context, it)) }
        }
        ViewCompat.requireViewById<TextView>(view, R.id.common_dialog_ok).apply {
            text = okText
            // The listener runs before dismiss, so it still sees the dialog showing; with a null
            // listener the click only dismisses.
            setOnClickListener {
                okListener?.invoke(dialog)
                dialog.dismiss()
            }
        }
        ViewCompat.requireViewById<TextView>(view, R.id.common_dialog_cancel).apply {
            text = cancelText
            // Only the cancel button's visibility is set here: null or empty text hides it, and
            // the ok button keeps its layout visibility.
            visibility = if (cancelText.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                cancelListener?.invoke(dialog)
                dialog.dismiss()
            }
        }
        dialog.show()
        return dialog
    }
}

/*
 * Inflates the permission description layout and binds its title and message views. A missing id
 * fails at once, inside inflate.
 */
package welderex.hub

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat

/** View binding of base_layout_permission_desc. */
class BaseLayoutPermissionDescBinding private constructor(
    val root: View,
    val titleView: TextView,
    val messageView: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BaseLayoutPermissionDescBinding {
            // The layout is inflated against parent without attaching, so the root gets layout
            // params from parent; it is added only when asked.
            val root = inflater.inflate(R.layout.base_layout_permission_desc, parent, false)
            if (attachToParent) {
                // A null parent with attachToParent true adds nothing.
                parent?.addView(root)
            }
            return BaseLayoutPermissionDescBinding(
                root,
                ViewCompat.requireViewById(root, R.id.permission_desc_title),
                ViewCompat.requireViewById(root, R.id.permission_desc_message),
            )
        }
    }
}

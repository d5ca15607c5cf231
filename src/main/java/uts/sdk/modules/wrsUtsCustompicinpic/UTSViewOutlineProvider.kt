/*
 * Delegates outline computation to an optional callback that fills the supplied Outline; without
 * one, getOutline leaves the outline as it was passed in.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

open class UTSViewOutlineProvider: ViewOutlineProvider() {
    var getOutlineCallback: ((view: View, value: Outline) -> Unit)? = null
    override fun getOutline(view: View, value: Outline) {
        if (this.getOutlineCallback != null) {
            (this.getOutlineCallback!!)(view, value)
        }
    }
}

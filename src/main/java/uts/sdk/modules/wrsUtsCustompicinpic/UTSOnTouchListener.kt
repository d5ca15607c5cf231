/*
 * Passes every touch event to an optional callback, then consumes only down, up and move actions.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.view.MotionEvent
import android.view.View

open class UTSOnTouchListener: View.OnTouchListener {
    var callback: ((view: View, event: MotionEvent) -> Unit)? = null
	override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (this.callback != null) {
            (this.callback!!)(view, event)
        }
        val action = event.getAction()
        // Any other action value is left unconsumed, including cancel and multi-pointer actions
        // whose value has index bits set.
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE
    }
}

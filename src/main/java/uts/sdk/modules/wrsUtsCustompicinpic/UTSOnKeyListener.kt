/*
 * Forwards each key event a view receives to an optional callback as a UTSJSONObject, and always
 * leaves the event unconsumed.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.view.KeyEvent
import android.view.View
import io.dcloud.uts.UTSJSONObject

open class UTSOnKeyListener: View.OnKeyListener {
    var callback: ((obj: UTSJSONObject) -> Unit)? = null
	override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        var eventInfo = UTSJSONObject()
        // Key state from the KeyEvent goes into a nested object, while the top-level object
        // carries "opt" set to "onKey" and the raw keyCode beside it.
        eventInfo.set("action", event.getAction());
        eventInfo.set("eventTime", event.getEventTime());
        eventInfo.set("flags", event.getFlags());
        eventInfo.set("downTime", event.getDownTime());
        eventInfo.set("isAltPressed", event.isAltPressed());
        eventInfo.set("isCanceled", event.isCanceled());
        eventInfo.set("isCapsLockOn", event.isCapsLockOn());
        eventInfo.set("isLongPress", event.isLongPress());
        eventInfo.set("isCtrlPressed", event.isCtrlPressed());
        eventInfo.set("isShiftPressed", event.isShiftPressed())

        var obj: UTSJSONObject = UTSJSONObject()
        obj.set("opt", "onKey")
        obj.set("event", eventInfo)
        obj.set("keyCode", keyCode)
        if (this.callback != null) {
            (this.callback!!)(obj)
        }
		// Returning false lets the view and its parents still handle the key after the callback
		// has run.
		return false
	}
}

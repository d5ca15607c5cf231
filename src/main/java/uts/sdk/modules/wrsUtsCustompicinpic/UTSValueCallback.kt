/*
 * Wraps a nullable string result from a WebView call in a UTSJSONObject under "value" and hands it
 * to an optional callback.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.webkit.ValueCallback
import io.dcloud.uts.UTSJSONObject

open class UTSValueCallback: ValueCallback<String?> {
	var callback: ((obj: UTSJSONObject) -> Unit)? = null
    override fun onReceiveValue(s: String?) {
        val obj: UTSJSONObject = UTSJSONObject()
        // A null result still fires the callback, with an object that has no "value" key.
        if (s != null) {
            obj.set("value", s)
        }
        if (this.callback != null) {
            (this.callback!!)(obj)
        }
    }
}

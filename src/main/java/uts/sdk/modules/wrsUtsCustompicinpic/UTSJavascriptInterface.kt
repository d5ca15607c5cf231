/*
 * Lets page JavaScript call bridge, which wraps the JSON string it receives as params of an
 * onJSData event and passes that event to callback when callback is set.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.webkit.JavascriptInterface

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class UTSJavascriptInterface {
	var callback: ((UTSJSONObject) -> Unit)? = null;

	@JavascriptInterface
	public fun bridge(json: String):Unit{
		console.log("bridge callback");
		val obj = UTSJSONObject();
		obj.set("opt", "onJSData");
		obj.set("params", json);
		this.callback?.invoke(obj);
	}
}

/*
 * Wraps one WebView that fills a RelativeLayout. At construction the view is wired to a client, a
 * chrome client, a key listener and a JavaScript interface that the page reaches as
 * messageHandlers. onCallback hands one callback to all four of those objects. refreshUI and
 * callJS do nothing while webView is null and otherwise pass it on to webViewSetUrl and
 * webViewSendDataToJS.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.content.Context
import android.webkit.WebView
import android.widget.RelativeLayout
import io.dcloud.uts.UTSJSONObject

class MyWebView: RelativeLayout {
	// 本地类变量
	var webView: WebView? = null
	// 事件监听相关的实例对象 begin
	var webViewClient: UTSWebViewClient = UTSWebViewClient()
	var webChromeClient : UTSWebChromeClient = UTSWebChromeClient()
	var onKeyListener : UTSOnKeyListener = UTSOnKeyListener()
	var javascriptInterface : UTSJavascriptInterface = UTSJavascriptInterface()
	// 事件监听相关的实例对象 end
	
	constructor(context: Context) : super(context){
		// 创建webview控件
		val web = WebView(context)
		webViewInit(web, context)
		// 事件监听相关的实例对象 begin
		this.webChromeClient.comp = context
		web.setWebChromeClient(webChromeClient)
		web.setWebViewClient(webViewClient)
		web.addJavascriptInterface(javascriptInterface, "messageHandlers")
		web.setOnKeyListener(onKeyListener)
		// 事件监听相关的实例对象 end
		val params = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		)
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
		this.addView(web, params)
		webView = web
	}
	
	/**
	 * All four listener objects share the same callback; a later call replaces it on each of them.
	 */
	public fun onCallback(callback: (arguments: UTSJSONObject) -> Unit) {
		webViewClient.callback = callback
		webChromeClient.callback = callback
		onKeyListener.callback = callback
		javascriptInterface.callback = callback
	}
	
	// 根据下发的数值，刷新相应区域内容
	public fun refreshUI(params: UTSJSONObject) {
		if (null == webView) {
		} else {
			webViewSetUrl(webView!!, params)
		}
	}
	
	
	public fun callJS(js: String, callback: (arguments: UTSJSONObject) -> Unit) {
		if (null == webView) {
		} else {
			webViewSendDataToJS(webView!!, js, callback)
		}
	}
}

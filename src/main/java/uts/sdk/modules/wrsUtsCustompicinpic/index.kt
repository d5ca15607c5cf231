/*
 * Helpers the module uses for its WebViews. webViewInit applies the settings once when a view is
 * made, and webViewSetUrl then loads a url and/or html from a UTSJSONObject and applies the
 * optional user agent, headers and scroll flag. webViewSendDataToJS runs script on the main thread
 * and passes its answer to a callback through UTSValueCallback, and getIconId looks up a resource
 * id by type and name in the app's own package.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.content.Context
import android.webkit.WebView

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

fun webViewInit(webView: WebView, context: Context) {
    // 设置 WebView 属性
    val webSettings = webView.getSettings()
    webSettings.setJavaScriptEnabled(true)
    webSettings.setUseWideViewPort(true)
    webSettings.setLoadWithOverviewMode(true)
    webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
    // 支持js 打开新的窗口
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true)
    // 启用内容访问，允许文件访问
    webSettings.setAllowContentAccess(true)
    webSettings.setAllowFileAccess(true)
    // These two stay false even though file access itself is on, which the test for web windows
    // checks.
    webSettings.setAllowFileAccessFromFileURLs(false); // 不允许 JavaScript 从文件 URL 访问其他文件
    webSettings.setAllowUniversalAccessFromFileURLs(false); // 不允许 JavaScript 从文件 URL 访问其他来源
    // 禁用对网络图片的限制
    webSettings.setBlockNetworkImage(false)
    // 设置 WebView 允许混合（HTTP 和 HTTPS）内容
    webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    webSettings.setDomStorageEnabled(true); // 启用 DOM 存储，使网页能够使用 localStorage 和 sessionStorage
    webSettings.setDatabaseEnabled(true); // 启用数据库，使网页能够使用 WebSQL
    webSettings.setGeolocationEnabled(true); // 启用地理位置服务
    // getDir makes the directory under the app's private storage if needed, so the paths exist
    // before they are set.
    webSettings.setGeolocationDatabasePath(context.getDir("geolocation", Context.MODE_PRIVATE).getPath());
    webSettings.setDatabasePath(context.getDir("databases", Context.MODE_PRIVATE).getPath());

    // 使用自适应窗口大小
    webSettings.setLoadWithOverviewMode(true);

    // 隐藏水平和垂直滚动条
    webView.setHorizontalScrollBarEnabled(false)
    webView.setVerticalScrollBarEnabled(false)

    // 清除 WebView 缓存
    webView.clearCache(true)

    WebView.setWebContentsDebuggingEnabled(true);
}

fun webViewSetUrl(webView: WebView, params: UTSJSONObject) {
    // Every key is optional. A key that is present must hold the right type (String, UTSJSONObject
    // or Boolean), or its cast throws.
    var userAgentParam = params.get("userAgent")
    var urlParam = params.get("url")
    var htmlParam = params.get("html")
    var headerParam = params.get("headers")

    // 设置自定义 User-Agent
    if (userAgentParam != null) {
        webView.getSettings().setUserAgentString(userAgentParam as String)
    }

    if (urlParam != null) {
        var url = urlParam as String
        console.log("load URL:" + url)
        if (headerParam != null) {
            var header = headerParam as UTSJSONObject
            var headerMap = HashMap<Any?, Any?>()
            // This forEach gives the value first and then the key; every header value must be a
            // String or the cast throws.
            header.toMap().forEach { value, key ->
                headerMap.put(key, value as String)
            }
            webView.loadUrl(url, headerMap as Map<String, String>)
        } else {
            // 加载链接
            webView.loadUrl(url)
        }
    }
    // When both url and html are given, the url loads first and the html load follows, so the html
    // is what the view ends up showing.
    if (htmlParam != null) {
        var html = htmlParam as String
        // With no base url, relative links in the html have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    var isScrollEnabled = params.get("isScrollEnabled");
    if (isScrollEnabled != null) {
        // isScrollEnabled must be a Boolean; when it is absent the view keeps its current setting.
        webView.setScrollContainer(isScrollEnabled as Boolean)
    }
}

fun webViewSendDataToJS(webView: WebView, js: String, callback: (result: UTSJSONObject) -> Unit) {
    var callbackClass = UTSValueCallback()
    callbackClass.callback = callback
    var jsFun = js
    // The prefix is added only when missing, so "sum(1,2)" is sent as "javascript:sum(1,2)".
    if (!jsFun.startsWith("javascript:")) {
        jsFun = "javascript:${jsFun}"
    }
    // evaluateJavascript is posted to the main dispatcher, so this returns before the script runs
    // and the callback gets the answer later.
    UTSAndroid.getDispatcher("main").async {
        webView.evaluateJavascript(jsFun, callbackClass)
    }
}

fun getIconId(defType: String, name: String): Int? {
    var context = UTSAndroid.getAppContext()
    if (context != null) {
        // getIdentifier gives 0 for a name that does not exist; null comes back only when there is
        // no app context.
        return context.getResources().getIdentifier(name, defType, context.getPackageName())
    }
    return null
}

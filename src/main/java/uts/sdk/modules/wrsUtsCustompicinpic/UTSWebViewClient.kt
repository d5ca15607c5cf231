/*
 * Turns a WebView's page-start and page-finish notices into UTSJSONObjects {opt, url} and passes
 * them to callback, after the base WebViewClient has handled them. When no callback is set the
 * notices are dropped.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import io.dcloud.uts.UTSJSONObject

/**
 * Reports page loads to the callback as onPageStarted and onPageFinished, with the page's url.
 */
open class UTSWebViewClient: WebViewClient() {
    /**
     * The owner sets this; the url given may be null and is set as it comes.
     */
    var callback: ((res: UTSJSONObject) -> Unit)? = null

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        var obj: UTSJSONObject = UTSJSONObject()
        obj.set("opt", "onPageStarted")
        obj.set("url", url)
        this.callback?.invoke(obj)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        var obj: UTSJSONObject = UTSJSONObject()
        obj.set("opt", "onPageFinished")
        obj.set("url", url)
        this.callback?.invoke(obj)
    }
}

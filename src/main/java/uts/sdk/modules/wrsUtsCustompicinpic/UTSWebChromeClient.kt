/*
 * Handles HTML5 video full screen for a WebView. onShowCustomView attaches the page's view either
 * into the activity content layout (type 0) or as a separate window with the system bars hidden
 * (type 1), and can force landscape. The shown view is kept in customView so that onHideCustomView
 * removes it the same way and switches to portrait. comp must be an Activity for either step to
 * act. Hide picks its removal path from the current h5VideoFullScreenType, so the mode should not
 * change between show and hide. Progress and geolocation prompts keep the default behaviour.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class UTSWebChromeClient: WebChromeClient() {
    /**
     * Host context; show only attaches a view when it is an Activity.
     */
    var comp: Context? = null
    /**
     * Non-null while a full-screen view is showing, and while it is set a second show is ignored.
     */
    var customView: View? = null
    /**
     * A value other than 0 or 1 attaches nothing, but show still records customView and may rotate
     * the screen.
     */
    var h5VideoFullScreenType = 0 // 0普通全屏 1沉浸式全屏
    var h5VideoFullScreenLandscape = true // 是否自动将视频转换为横屏

	var callback: ((res: UTSJSONObject) -> Unit)? = null

    override fun onProgressChanged(view: WebView, progress: Int) {
        super.onProgressChanged(view, progress)
    }

    override fun onGeolocationPermissionsShowPrompt (origin: String, callback: GeolocationPermissions.Callback) { 
        super.onGeolocationPermissionsShowPrompt(origin, callback)
    } 

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
    {
        // customView is set only after the Activity check passes, so a failed check leaves the
        // client ready for a later show.
        if (this.customView == null && this.comp != null) {
            var activity: Activity? = null
            if (this.comp is Activity) {
                activity = this.comp!! as Activity
            } else {
                console.log("ERROR this.comp.\$androidContext is not activity")
            }

            if (activity != null) {
                // 显示自定义View
                when (this.h5VideoFullScreenType) {
                    0 -> {
                        val window = activity.window
                        val content = window.findViewById<View>(android.R.id.content) as ViewGroup
                        content.addView(view)
                    }
                    1 -> {
                        // LayoutParams built from only a type default to match-parent width and
                        // height, so the new window covers the screen.
                        val windowLayoutParams: WindowManager.LayoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION)
                        var wm = activity.getWindowManager()
                        wm.addView(view, windowLayoutParams)
                        // Bars are hidden only in window mode; mode 0 keeps them visible.
                        this.fullScreen(view)
                    }
                }

                if (this.h5VideoFullScreenLandscape) {
                    // 强制转屏
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                }

                // 保存 View ，退出全屏的时候使用
                this.customView = view
            }
        } else if (this.customView == null) {
            // Reached when comp is null and no view is showing; a comp that is not an Activity is
            // logged above instead.
            console.log("ERROR activity is null")
        }
    }

    override fun onHideCustomView()
    {
        if (this.customView != null) {
            when (this.h5VideoFullScreenType) {
                0 -> {
                    // Mode 0 removes the view through its current parent, which is the content
                    // ViewGroup that show added it to.
                    val parent = this.customView!!.getParent() as ViewGroup
                    parent.removeView(this.customView!!)
                }
                1 -> {
                    if (this.comp != null) {
                        if (this.comp is Activity) {
                            val activity = this.comp!! as Activity
                            // removeViewImmediate detaches the window at once, undoing the
                            // WindowManager addView done in show.
                            activity.getWindowManager().removeViewImmediate(this.customView!!)
                        }
                    }
                }
            }

            if (this.h5VideoFullScreenLandscape) {
                // 强制转竖屏
                if (this.comp != null) {
                    if (this.comp is Activity) {
                        val activity = this.comp!! as Activity
                        // Portrait is set outright; the orientation held before show is not
                        // restored.
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    }
                }
            }

            // 置空
            this.customView = null
        }
    }

    fun fullScreen(view: View) {
        // The flags hide the navigation and status bars and lay the view out as if both were gone,
        // so the video fills the window.
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

}

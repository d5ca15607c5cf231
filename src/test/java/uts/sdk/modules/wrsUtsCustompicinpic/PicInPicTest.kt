/*
 * Robolectric tests that drive UTSCustomPicInPicByJs the way the host does and check window
 * frames, content, events and helper results. setUp puts the app and activity into UTSAndroid and
 * registers a handler that appends each event object to events, so tests read events in the order
 * they arrived. call wraps one module call with a collecting callback and then runs the main
 * looper, so posted work has finished when a test checks. show and showWeb build on call and fetch
 * the new window by tag, shownViews reads the windows the window manager holds, and frame reads a
 * window's position and size.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Keys are set in argument order, and that order shows in the toString output compared by the
 * assertions.
 */
fun obj(vararg pairs: Pair<String, Any?>): UTSJSONObject {
	val o = UTSJSONObject()
	pairs.forEach { (key, value) -> o.set(key, value) }
	return o
}

/**
 * The jobs of the module as the host calls them through UTSCustomPicInPicByJs, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class PicInPicTest {
	val app: Application = RuntimeEnvironment.getApplication()
	val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
	val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	val module = UTSCustomPicInPicByJs()
	val events = ArrayList<UTSJSONObject>()

	@Before
	fun setUp() {
		UTSAndroid.context = app
		UTSAndroid.activity = activity
		// Each event reaches the handler as its first argument.
		module.onCallbackByJs(UTSCallback { events.add(it[0] as UTSJSONObject) })
	}

	// Calls the module with a callback that collects what it gets, then lets the main looper run.
	fun call(method: (UTSCallback) -> Unit): List<Any?> {
		val got = ArrayList<Any?>()
		method(UTSCallback { got.addAll(it) })
		// One second of looper time runs both the posted tasks and any delayed ones due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
		return got
	}

	fun show(vararg params: Pair<String, Any?>): FloatView {
		call { module.showPicInPicByJs(obj(*params), it) }
		// The tag must be given as an Int here, or this cast throws.
		return module.getFloatViewByJs(params.toMap()["tag"] as Int)!!
	}

	fun showWeb(tag: Int) = show("tag" to tag, "viewType" to "webView", "uiParams" to obj("url" to "https://example.com/")).getWebView()!!.webView!!

	/**
	 * Only windows added through the window manager count, and only those that are FloatViews.
	 */
	fun shownViews() = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<FloatView>()

	fun frame(view: FloatView): List<Int> {
		val params = view.layoutParams as WindowManager.LayoutParams
		return listOf(params.x, params.y, params.width, params.height)
	}

	@Test
	fun showsTextWindowWithDefaultsAndDeleteButton() {
		val got = call { module.showPicInPicByJs(obj("tag" to 1), it) }
		val view = module.getFloatViewByJs(1)!!
		// On success the callback gets exactly one empty object.
		assertEquals("[{}]", got.toString())
		assertEquals("{\"opt\":\"onShow\",\"tag\":1,\"msg\":null}", events.single().toString())
		assertEquals(listOf(view), shownViews())
		val width = UTSCustomPicInPicByJs.getScreenWidthByJs() / 2
		// With no frame given the window sits at 10,60, is half the screen wide and half that
		// high; a 320 px screen gives 160 by 80.
		assertEquals(listOf(10, 60, width, width / 2), frame(view))
		assertTrue(view.contentView is MiddleBottomTxtView)
		val deleteId = getIconId("drawable", "picinpic_delete")!!
		// getIconId gives 0 when the drawable is missing, so this proves the resource exists.
		assertNotEquals(0, deleteId)
		assertEquals(deleteId, shadowOf(view.deleteView!!.drawable).createdFromResId)
	}

	@Test
	fun showHonoursFrameAnimationDeleteButtonAndText() {
		val view = show("tag" to 2, "x" to 5, "y" to 7, "width" to 200, "height" to 100, "cornerRadius" to 12,
			"animation" to obj("rotation" to 90, "duration" to 100), "deleteBtn" to obj("visibility" to false),
			"uiParams" to obj("top" to obj("txt" to "Hi")))
		assertEquals(listOf(5, 7, 200, 100), frame(view))
		assertEquals(90f, view.rotation)
		// Visibility false in deleteBtn hides the button with GONE, so it takes no space.
		assertEquals(View.GONE, view.deleteView!!.visibility)
		assertEquals("Hi", (view.contentView as MiddleBottomTxtView).mTopTxtView!!.text.toString())
	}

	@Test
	fun showsWebWindowWithHeadersAndUserAgent() {
		val web = show("tag" to 3, "viewType" to "webView", "uiParams" to obj("url" to "https://example.com/",
			"headers" to obj("X-Token" to "abc"), "userAgent" to "Agent/1", "isScrollEnabled" to false)).getWebView()!!.webView!!
		assertEquals("https://example.com/", shadowOf(web).lastLoadedUrl)
		assertEquals(mapOf("X-Token" to "abc"), shadowOf(web).lastAdditionalHttpHeaders)
		assertEquals("Agent/1", web.settings.userAgentString)
		// isScrollEnabled false turns the web view's scroll container off.
		assertFalse(web.isScrollContainer)
		// A page from a file url reads no other file and no other origin.
		assertFalse(web.settings.allowFileAccessFromFileURLs || web.settings.allowUniversalAccessFromFileURLs)
	}

	@Test
	fun clearedHandlerGetsNoEvents() {
		// A null handler clears the one that setUp registered, so the show that follows reports
		// nothing.
		module.onCallbackByJs(null)
		show("tag" to 4)
		assertTrue(events.isEmpty())
	}

	@Test
	fun updateFrameChangesOnlyGivenFields() {
		val view = show("tag" to 5, "x" to 10, "y" to 60, "width" to 200, "height" to 100)
		// Only x, height and the rotation are given, so y stays 60 and width stays 200.
		val got = call { module.updateFrameByJs(obj("tag" to 5, "x" to 30, "height" to 120, "animation" to obj("rotation" to 45)), it) }
		assertEquals("[{}]", got.toString())
		assertEquals(listOf(30, 60, 200, 120), frame(view))
		assertEquals(45f, view.rotation)
	}

	@Test
	fun refreshChangesOnlyGivenTextWindowFields() {
		val text = show("tag" to 6).contentView as MiddleBottomTxtView
		call { module.refreshPicInPicByJs(obj("tag" to 6, "deleteBtn" to obj("visibility" to false), "uiParams" to obj("bgColor" to "#FF0000FF",
			"top" to obj("txt" to "A", "txtColor" to "#FFFF0000", "fontSize" to 20), "middle" to obj("visibility" to false))), it) }
		// The second refresh gives only the bottom text, and the checks below show that the first
		// refresh's changes survive it.
		call { module.refreshPicInPicByJs(obj("tag" to 6, "uiParams" to obj("bottom" to obj("txt" to "B"))), it) }
		assertEquals(View.GONE, module.getFloatViewByJs(6)!!.deleteView!!.visibility)
		// The colour string is read as alpha, red, green, blue, so "#FF0000FF" is opaque blue.
		assertEquals(Color.BLUE, (text.background as ColorDrawable).color)
		assertEquals(listOf("A", "B"), listOf(text.mTopTxtView!!.text.toString(), text.mBottomTxtView!!.text.toString()))
		assertEquals(Color.RED, text.mTopTxtView!!.currentTextColor)
		// fontSize is in scaled pixels, so 20 becomes 20 times scaledDensity in pixels.
		assertEquals(20f * app.resources.displayMetrics.scaledDensity, text.mTopTxtView!!.textSize)
		assertEquals(View.GONE, text.mBorderView!!.visibility)
	}

	@Test
	fun refreshLoadsNewWebContent() {
		val web = showWeb(7)
		call { module.refreshPicInPicByJs(obj("tag" to 7, "uiParams" to obj("html" to "<p>hi</p>")), it) }
		assertEquals("<p>hi</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
	}

	@Test
	fun deletesWindowsByTagAndByView() {
		show("tag" to 8)
		val second = show("tag" to 9)
		// Deleting by tag completes the callback with one empty object and leaves the other window
		// shown.
		assertEquals("[{}]", call { module.deletePicInPicByJs(8, it) }.toString())
		assertEquals(listOf(second), shownViews())
		call { module.deleteFloatViewByJs(second, it) }
		assertTrue(shownViews().isEmpty())
		// Once both windows are deleted, the module's own list is empty too.
		assertTrue(module.floatViewArray.isEmpty())
	}

	@Test
	fun tappingDeleteButtonClosesWindowAndReportsIt() {
		show("tag" to 10).deleteView!!.performClick()
		// The looper is run so that work the click posted finishes before the checks.
		shadowOf(Looper.getMainLooper()).idle()
		assertTrue(shownViews().isEmpty())
		assertNull(module.getFloatViewByJs(10))
		// The delete event carries only the tag and has no msg.
		assertEquals("{\"opt\":\"onDelete\",\"tag\":10}", events.last().toString())
	}

	// A finger goes down on the window, moves by dx,dy in two steps and lifts.
	fun drag(view: FloatView, dx: Float, dy: Float) {
		val params = view.layoutParams as WindowManager.LayoutParams
		val x = params.x + 10f
		val y = params.y + 10f
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0))
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
	}

	@Test
	fun droppedWindowKeepsItsHeightAndSnapsToASide() {
		val view = show("tag" to 11, "x" to 100, "y" to 300, "width" to 200, "height" to 80)
		val fixed = show("tag" to 12, "x" to 100, "y" to 300, "width" to 200, "height" to 80, "canDrag" to false)
		drag(view, 60f, 40f)
		drag(fixed, 60f, 40f)
		// After a drag of 60,40 from 100,300 the window ends at the right edge (screen width less
		// its 200 px) with y 340. The window with canDrag false does not move.
		assertEquals(listOf(UTSCustomPicInPicByJs.getScreenWidthByJs() - 200, 340), frame(view).take(2))
		assertEquals(listOf(100, 300), frame(fixed).take(2))
		// Dragged to the left and above the screen, it comes back to the left edge and the top.
		drag(view, -200f, -400f)
		// Its x and y are both pulled back to 0.
		assertEquals(listOf(0, 0), frame(view).take(2))
	}

	@Test
	fun scriptAnswerReachesCallback() {
		val web = showWeb(13)
		val got = call { module.callJSByJs(obj("tag" to 13, "js" to "sum(1,2)"), it) }
		// The script is sent with the javascript: prefix added.
		assertEquals("javascript:sum(1,2)", shadowOf(web).lastEvaluatedJavascript)
		shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("3")
		// The answer is passed on as the value of a one-key object.
		assertEquals("[{\"value\":\"3\"}]", got.toString())
		// The tag may come as a string, as for the other calls.
		val again = call { module.callJSByJs(obj("tag" to "13", "js" to "sum(2,2)"), it) }
		shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("4")
		assertEquals("[{\"value\":\"4\"}]", again.toString())
	}

	@Test
	fun pageMessageReachesHandler() {
		val bridge = shadowOf(showWeb(14)).getJavascriptInterface("messageHandlers")
		bridge.javaClass.getMethod("bridge", String::class.java).invoke(bridge, "{\"a\":1}")
		// The page's text reaches the handler as params, unparsed.
		assertEquals(listOf("onJSData", "{\"a\":1}"), listOf(events.last()["opt"], events.last()["params"]))
	}

	@Test
	fun keyReachesHandlerWithItsDetails() {
		val web = showWeb(15)
		// The engine hands keys to the listener that the module set on its WebView.
		(web.parent as MyWebView).onKeyListener.onKey(web, KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
		val key = events.last()
		assertEquals(listOf("onKey", KeyEvent.KEYCODE_BACK), listOf(key["opt"], key["keyCode"]))
		// The event also carries the KeyEvent's details as a nested object, including its action.
		assertEquals(KeyEvent.ACTION_DOWN, (key["event"] as UTSJSONObject)["action"])
	}

	@Test
	fun pageLoadReachesHandler() {
		shadowOf(showWeb(16)).performSuccessfulPageLoadClientCallbacks()
		call { module.refreshPicInPicByJs(obj("tag" to 16, "uiParams" to obj("url" to "https://example.com/next")), it) }
		// Only the two page events follow the onShow event.
		assertEquals(listOf("onPageStarted", "onPageFinished"), events.drop(1).map { it["opt"] })
		assertEquals("https://example.com/next", events.last()["url"])
	}

	val customView: WebChromeClient.CustomViewCallback = WebChromeClient.CustomViewCallback { }

	@Test
	fun videoFullScreenNeedsAnActivity() {
		val chrome = shadowOf(showWeb(17)).webChromeClient as UTSWebChromeClient
		chrome.onShowCustomView(View(app), customView)
		// Without an activity in comp, onShowCustomView keeps no view.
		assertNull(chrome.customView)

		chrome.comp = activity
		val video = View(activity)
		chrome.onShowCustomView(video, customView)
		val content = activity.findViewById<ViewGroup>(android.R.id.content)
		// In full screen the video view is added to the activity's content and the screen turns to
		// landscape.
		assertEquals(content, video.parent)
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
		chrome.onHideCustomView()
		// Hiding removes the video view and sets the orientation back to portrait.
		assertNull(video.parent)
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
	}

	fun runningTask(packageName: String): ActivityManager.RunningTaskInfo {
		val task = ActivityManager.RunningTaskInfo()
		task.topActivity = ComponentName(packageName, "Main")
		// The task's top and base are the same component, in the given package.
		task.baseActivity = task.topActivity
		return task
	}

	@Test
	fun appStateFollowsTheTaskOnTopAndTheProcessImportance() {
		val activityManager = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
		activityManager.setTasks(listOf(runningTask("other.app")))
		// The app counts as in the background when another package's task is on top.
		assertTrue(UTSCustomPicInPicByJs.isRunBackgroundByJs())
		activityManager.setTasks(listOf(runningTask(app.packageName)))
		assertFalse(UTSCustomPicInPicByJs.isRunBackgroundByJs())
		// This only checks that the call completes without throwing.
		UTSCustomPicInPicByJs.taskToFrontByJs()

		activityManager.setProcesses(listOf())
		// With no running processes the importance is null.
		assertNull(UTSAppUtils.getAppImportance(app))
		val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null)
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
		// The ":remote" process comes first and shares the package prefix. The foreground result
		// shows that importance comes from the process whose name is the package name exactly.
		activityManager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName + ":remote", 2, null), process))
		assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, UTSAppUtils.getAppImportance(app))
	}

	@Test
	fun screenMetricsAreTheDisplays() {
		val metrics = app.resources.displayMetrics
		assertEquals(metrics.density, UTSCustomPicInPicByJs.getScreenDensityByJs())
		assertEquals(listOf(metrics.widthPixels, metrics.heightPixels),
			listOf(UTSCustomPicInPicByJs.getScreenWidthByJs(), UTSCustomPicInPicByJs.getScreenHeightByJs()))
	}

	@Test
	fun overlayPermissionIsAskedAndOpensItsSettings() {
		// Robolectric reports no overlay permission until it is granted.
		assertFalse(UTSCustomPicInPicByJs.canDrawOverlaysByJs())
		ShadowSettings.setCanDrawOverlays(true)
		assertTrue(UTSCustomPicInPicByJs.canDrawOverlaysByJs())
		UTSCustomPicInPicByJs.goToOpenOverlaysSettingByJs()
		val intent = shadowOf(activity).nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
		// The settings screen opens for this app through a package: uri.
		assertEquals("package:uts.sdk.modules.wrsUtsCustompicinpic", intent.dataString)
	}

	@Test
	fun findsWindowByTag() {
		show("tag" to 18)
		val second = show("tag" to 19)
		assertEquals(second, module.getFloatViewByJs(19))
		// An unknown tag gives null instead of throwing.
		assertNull(module.getFloatViewByJs(20))
	}

	@Test
	fun withoutAppContextShowStillReportsAndOverlaysCountAsAllowed() {
		UTSAndroid.context = null
		assertEquals("[{}]", call { module.showPicInPicByJs(obj("tag" to 21), it) }.toString())
		// Without an app context the show still completes, and its onShow event carries the reason
		// in msg.
		assertEquals("{\"opt\":\"onShow\",\"tag\":21,\"msg\":\"UTSAndroid.getAppContext() is null\"}", events.single().toString())
		// With no context to check, overlays count as allowed.
		assertTrue(UTSCustomPicInPicByJs.canDrawOverlaysByJs())
	}

	@Test
	fun unknownTagsAndMissingScriptStillCompleteTheCallback() {
		val web = showWeb(22)
		val unknown = obj("tag" to 99)
		assertEquals("[{}]", call { module.updateFrameByJs(unknown, it) }.toString())
		assertEquals("[{}]", call { module.refreshPicInPicByJs(unknown, it) }.toString())
		assertEquals("[{}]", call { module.deletePicInPicByJs(99, it) }.toString())
		// A call with no js still completes its callback, and nothing is evaluated in the web
		// view.
		assertEquals("[{}]", call { module.callJSByJs(obj("tag" to 22), it) }.toString())
		assertNull(shadowOf(web).lastEvaluatedJavascript)
	}

	@Test
	@Config(qualifiers = "hdpi")
	fun dipAndPixelsRoundToNearest() {
		val text = MiddleBottomTxtView(app)
		// At hdpi the density is 1.5, so 5 dip is 7.5 px and rounds to 8, and 8 px is 5.33 dip and
		// rounds to 5.
		assertEquals(8, text.dip2px(app, 5f))
		assertEquals(5, text.px2dip(app, 8f))
	}
}

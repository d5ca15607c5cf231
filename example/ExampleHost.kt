/*
 * Runs a script of module calls and host actions against the pic-in-pic module under Robolectric,
 * and prints every window's state after each script line. main passes the script path through a
 * system property, because JUnit builds ExampleHost itself and gives it no arguments. run reads
 * each line and hands it to perform, which covers host actions and sends anything else to call,
 * which reaches module methods by reflection. After each line it advances the main looper, replays
 * page loads in loadPages and prints report. loadPages and report share given and pages to tell
 * whether a web view shows a url or html, and at the end every attached window is drawn to a PNG.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * The example host: it does the part of the app runtime that loads the module, under Robolectric,
 * and runs a script of calls and host actions (README). Not a test.
 */
fun main(args: Array<String>) {
	// args[0] is the script path; with no argument this throws before any test runs.
	System.setProperty("example.script", args[0])
	val result = JUnitCore().run(ExampleHost::class.java)
	result.failures.forEach { println(it.trace) }
	// The process exits with 1 when the run has any failure, including one thrown outside the
	// per-line catch.
	exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
	val app = RuntimeEnvironment.getApplication()
	/**
	 * The activity is built and taken through setup, so it is created, started and resumed before
	 * the module sees it.
	 */
	val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	val module = UTSCustomPicInPicByJs()
	// What each web view was last given, its url and its html, and which of the two the engine shows.
	val given = HashMap<WebView, List<Any?>>()
	val pages = HashMap<WebView, Any?>()

	@Test
	fun run() {
		// Both must be set before the first module call, since the module reads its context and
		// activity through UTSAndroid.
		UTSAndroid.context = app
		UTSAndroid.activity = activity
		for (line in File(System.getProperty("example.script")).readLines().map { it.trim() }) {
			if (line.isEmpty() || line.startsWith("#")) continue
			println("> " + line)
			// The first word is the command and the rest is its argument, which is empty for a
			// one-word line; "drag 1 30 -40" gives "drag" and "1 30 -40".
			val word = line.substringBefore(" ")
			val arg = line.substringAfter(" ", "")
			try {
				perform(word, arg)
			} catch (e: Exception) {
				// The cause is printed because a reflective invoke wraps the thrown exception; the
				// script then goes on with the next line.
				println("error " + (e.cause ?: e))
			}
			// One second of main-looper time runs work the module posted, including delayed tasks
			// due within that second, before its state is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
			loadPages()
			report()
		}
		File("target/example").mkdirs()
		for (view in module.floatViewArray.filter { it.isAttachedToWindow }) {
			val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
			view.draw(Canvas(bitmap))
			val file = "target/example/window-" + view.getTag() + ".png"
			FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
			println("wrote " + file)
		}
	}

	/**
	 * The tag text must parse as an Int, and an unknown tag fails on !!; run's catch prints either
	 * error.
	 */
	fun window(tag: String): FloatView = module.getFloatViewByJs(tag.toInt())!!

	fun web(tag: String): WebView = window(tag).getWebView()!!.webView!!

	fun perform(word: String, arg: String) {
		// With limit 3 the last piece keeps any further spaces, but page-result and page-message
		// take everything after the tag from arg instead.
		val words = arg.split(" ", limit = 3)
		when (word) {
			"grant-overlay" -> ShadowSettings.setCanDrawOverlays(true)
			"foreground" -> {
				val task = ActivityManager.RunningTaskInfo()
				task.topActivity = activity.componentName
				task.baseActivity = activity.componentName
				// Making the activity the top and base of the only running task is what lets the
				// module see the app as in front.
				shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
			}
			"drag" -> drag(window(words[0]), words[1].toFloat(), words[2].toFloat())
			"tap-delete" -> window(arg).deleteView!!.performClick()
			"page-result" -> shadowOf(web(words[0])).lastEvaluatedJavascriptCallback.onReceiveValue(arg.substringAfter(" "))
			"page-message" -> {
				val bridge = shadowOf(web(words[0])).getJavascriptInterface("messageHandlers")
				// The bridge object is found by its registered name and its method by reflection,
				// because its class is not named here.
				bridge.javaClass.getMethod("bridge", String::class.java).invoke(bridge, arg.substringAfter(" "))
			}
			"key" -> {
				// The line reads "key <tag> <code>", and the key is sent as an ACTION_DOWN to the
				// listener that the web view's parent holds.
				val code = words[1].toInt()
				(web(words[0]).parent as MyWebView).onKeyListener.onKey(web(words[0]), code, KeyEvent(KeyEvent.ACTION_DOWN, code))
			}
			"video-fullscreen" -> shadowOf(web(arg)).webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { })
			"video-exit" -> shadowOf(web(arg)).webChromeClient.onHideCustomView()
			else -> call(word, arg)
		}
	}

	// A finger goes down on the window, moves by dx,dy in four steps, and lifts.
	fun drag(view: FloatView, dx: Float, dy: Float) {
		// The finger starts 10 px inside the window's top-left corner. "drag 1 40 20" moves it by
		// 10,5, then 20,10, then 30,15 and then 40,20, and lifts it at 40,20.
		val x = view.windowLayoutParams!!.x + 10f
		val y = view.windowLayoutParams!!.y + 10f
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
		for (step in 1..4) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, step * 10L, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0))
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
	}

	// Calls a method of UTSCustomPicInPicByJs, of its companion, or of UTSAppUtils' companion.
	fun call(name: String, arg: String) {
		// Candidates are searched in this order, so a module method shadows a companion method of
		// the same name. A name found nowhere throws NoSuchElementException.
		val target = listOf(module, UTSCustomPicInPicByJs.Companion, UTSAppUtils.Companion).first { t -> t.javaClass.methods.any { it.name == name } }
		// Only the first method with the name is used, so overloads are not told apart.
		val method = target.javaClass.methods.first { it.name == name }
		// The single script argument fills every parameter after conversion by type. A UTSCallback
		// parameter given "null" goes to value and becomes null.
		val args = method.parameterTypes.map { type ->
			when {
				// The handler registered through onCallbackByJs prints its arguments as events,
				// and any other callback prints them under the method name.
				type == UTSCallback::class.java && arg != "null" -> UTSCallback { println((if (name == "onCallbackByJs") "event " else "callback $name ") + it.joinToString()) }
				type == FloatView::class.java -> window(arg)
				type == Context::class.java -> app
				else -> value(arg)
			}
		}
		val result = method.invoke(target, *args.toTypedArray())
		if (method.returnType != Void.TYPE) {
			println("returns " + (if (result is FloatView) "window " + result.getTag() else result))
		}
	}

	fun value(text: String): Any? {
		// Text that starts with "{" is parsed as JSON. "null" or empty text gives null, whole
		// numbers give an Int, and anything else stays a string, so "5" gives 5 and "abc" gives
		// "abc".
		if (text.startsWith("{")) return toUTS(JSONObject(text))
		return if (text == "null" || text.isEmpty()) null else text.toIntOrNull() ?: text
	}

	fun toUTS(json: JSONObject): UTSJSONObject {
		val obj = UTSJSONObject()
		for (key in json.keys()) {
			val value = json.get(key)
			// Nested objects are converted recursively and JSONObject.NULL becomes null; arrays
			// and other values are set unchanged.
			obj.set(key, if (value is JSONObject) toUTS(value) else if (value == JSONObject.NULL) null else value)
		}
		return obj
	}

	// Plays the engine: a new url or html in a web view runs its client's page-load callbacks.
	fun loadPages() {
		for (view in module.floatViewArray) {
			val web = view.getWebView()?.webView ?: continue
			val shadow = shadowOf(web)
			// The last url and the last loadDataWithBaseURL record are compared with what this
			// view was given before; a view seen for the first time is compared with two nulls.
			val now = listOf(shadow.lastLoadedUrl, shadow.lastLoadDataWithBaseURL)
			val before = given.put(web, now) ?: listOf(null, null)
			// The html record is compared by reference and the url by equality. When both changed
			// the html wins, and when neither changed the view is skipped, so loading the same url
			// again replays nothing.
			val page = if (now[1] !== before[1]) now[1] else if (now[0] != before[0]) now[0] else continue
			pages[web] = page
			// An html page is reported to the client as about:blank.
			val url = if (page is String) page else "about:blank"
			// Start then finish is the order the client expects, and it passes each one on to its
			// callback.
			shadow.webViewClient.onPageStarted(web, url, null)
			shadow.webViewClient.onPageFinished(web, url)
		}
	}

	fun shown(view: View) = if (view.visibility == View.VISIBLE) "visible" else "gone"

	/**
	 * Eight hex digits, alpha first, so Color.RED prints as #FF000000 with red in the second pair:
	 * #FFFF0000.
	 */
	fun color(color: Int) = String.format("#%08X", color)

	fun text(view: TextView) = "\"" + view.text + "\" " + color(view.currentTextColor) + " " + view.textSize + "px"

	fun report() {
		for (view in module.floatViewArray) {
			val frame = view.windowLayoutParams!!
			val content = view.contentView
			// Text windows report their background, texts and middle view, and any other window is
			// treated as a web view.
			val shows = if (content is MiddleBottomTxtView) {
				"text background " + color((content.background as ColorDrawable).color) + ", top " + text(content.mTopTxtView!!) +
					", bottom " + text(content.mBottomTxtView!!) + ", middle " + shown(content.mBorderView!!)
			} else {
				val web = view.getWebView()!!.webView!!
				val page = pages[web]
				// A String page means a url was loaded last; otherwise the html most recently
				// given is printed, or null when there was none.
				if (page is String) {
					"web url " + page + " headers " + shadowOf(web).lastAdditionalHttpHeaders + " user agent " + web.settings.userAgentString
				} else {
					"web html " + shadowOf(web).lastLoadDataWithBaseURL?.data
				}
			}
			println("  window " + view.getTag() + ": attached " + view.isAttachedToWindow + ", x " + frame.x + ", y " + frame.y + ", width " + frame.width +
				", height " + frame.height + ", rotation " + view.rotation + ", delete button " + shown(view.deleteView!!) + ", " + shows)
		}
		// nextStartedActivity takes the intent off the queue, so each started activity is printed
		// once.
		val started = shadowOf(activity).nextStartedActivity
		if (started != null) {
			println("  started activity " + started.action + " " + started.dataString)
		}
	}
}

/*
 * Shows floating overlay windows, each a FloatView kept in floatViewArray and found again by its
 * integer tag. showPicInPic builds window layout params from a JSON object, adds the view to the
 * WindowManager and registers it. updateFrame, refreshPicInPic, callJS and deletePicInPic later
 * look the view up through getFloatView. View work is posted to the main dispatcher. The onShow
 * and onDelete events go to the one handler set by onCallback, so set that handler before
 * showPicInPic if the view's web view should receive it too.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PixelFormat
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString

open class UTSCustomPicInPic {
    /**
     * Holds the windows in the order they were shown. getFloatView returns the first entry with a
     * matching tag, so with duplicate tags the later windows cannot be reached.
     */
    var floatViewArray: ArrayList<FloatView> = arrayListOf<FloatView>();
    /**
     * All windows share this one handler, and each onCallback call replaces it. While it is null,
     * events are dropped.
     */
    var handle: ((UTSJSONObject) -> Unit)? = null;

	public fun onCallback(callback: ((UTSJSONObject) -> Unit)?):Unit {
		this.handle = callback;
	}

    /**
     * Sizes are in px. The defaults are x 10, y 60, a width of half the screen and a height of a
     * quarter of the screen: on a 1080 px wide screen that gives 540 by 270. The window takes no
     * focus and lets outside touches pass through. onShow carries a msg only when there is no app
     * context, and callback still gets an empty object either way.
     */
    public fun showPicInPic(params: UTSJSONObject, callback: (UTSJSONObject) -> Unit):Unit {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?):Unit{
			var msg:String? = null;
			val context = UTSAndroid.getAppContext();
			if(context != null){
				val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager;
				val wmParams = WindowManager.LayoutParams();

				val defaultWidth = (getScreenWidth()/2);
				val defaultHeight = defaultWidth/2;
				
				val x = params.get("x");
				val y = params.get("y");
				val width = params.get("width");
				val height = params.get("height");

				/**
				 * 以屏幕左上角为原点，设置x、y初始值，相对于gravity
				 */
				wmParams.x = if (x != null) x.toString(10).toInt() else 10;
				wmParams.y = if (y != null) y.toString(10).toInt() else 60;

				/**
				 * 设置悬浮窗口长宽，单位为 px
				 */
				wmParams.width = if (width != null) width.toString(10).toInt() else defaultWidth;
				wmParams.height = if (height != null) height.toString(10).toInt() else defaultHeight;

				/**
				 * 窗口类型：8.0 及以上使用 TYPE_APPLICATION_OVERLAY，以下使用 TYPE_PHONE
				 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				} else {
					wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
				}
				wmParams.format = PixelFormat.RGBA_8888;

				wmParams.gravity = Gravity.TOP or Gravity.LEFT;

				/**
				 * 不获取焦点，不拦截窗口外的触摸
				 */
				wmParams.flags = (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

				val floatView = FloatView(context);
				val cornerRadius = params.get("cornerRadius");
				if(cornerRadius != null){
					floatView.setBorderCorner((cornerRadius as Number).toFloat());
				}

				// When the key is absent, dragging is on by default.
				val canDrag:Boolean = (params.get("canDrag") as Boolean?) ?: true;

				floatView.setTag(params.get("tag"));
				// On delete the view removes itself through deleteFloatView. The handler then gets
				// onDelete with the view's tag, and the object passed to the inner function is
				// ignored.
				floatView.deleteCallback = (fun(view:FloatView):Unit{
					deleteFloatView(view, fun (o: UTSJSONObject) { 
						val obj = UTSJSONObject();
						obj.set("opt", "onDelete")
						obj.set("tag", view.getTag())
						this.handle?.invoke(obj);
					})
				});
				this.floatViewArray.add(floatView);

				floatView.windowLayoutParams = wmParams;
				floatView.windowManager = windowManager;
				floatView.responseTouchEvent = canDrag;
				floatView.refreshUI(params);
				// Only a handler set before this point reaches the web view. A later onCallback is
				// not passed to views that already exist.
				this.handle?.let { floatView.getWebView()?.onCallback(it) };
				windowManager.addView(floatView, wmParams);

				// 设置动画：
				val animation = params.get("animation");
				// Rotation and duration are each applied only when present, and start runs whether
				// or not either is set.
				if(animation != null){
					val animationObj = animation as UTSJSONObject;
					floatView.animate().run {
						val rotation = animationObj.get("rotation");
						if(rotation != null){
							this.rotation(rotation.toString(10).toFloat());
						}
						val duration = animationObj.get("duration");
						if(duration != null){
							this.setDuration(duration.toString(10).toLong());
						}
						this.start();
					}
				}
			} else {
				msg = "UTSAndroid.getAppContext() is null";
			}
			val obj = UTSJSONObject();
			obj.set("opt", "onShow")
			obj.set("tag", params.get("tag"))
			obj.set("msg", msg)
			this.handle?.invoke(obj);
			callback(UTSJSONObject());
		}, null);
    }

	/**
	 * Only the keys that are given are changed; missing ones keep their current values. An unknown
	 * tag, or a view without window params or a window manager, skips the update, but callback
	 * still runs.
	 */
	public fun updateFrame(params: UTSJSONObject, callback: (UTSJSONObject) -> Unit):Unit {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?):Unit{
			val tag = params.get("tag");
			if(tag != null){
				var floatView = this.getFloatView(tag.toString(10).toInt());
				if(floatView != null){
					val wmParams:WindowManager.LayoutParams? = floatView.windowLayoutParams;
					val windowManager:WindowManager? = floatView.windowManager;
					if(wmParams != null && windowManager != null){
						val x = params.get("x");
						val y = params.get("y");
						val width = params.get("width");
						val height = params.get("height");

						if (x != null) wmParams.x = x.toString(10).toInt();
						if (y != null) wmParams.y = y.toString(10).toInt();
						if (width != null) wmParams.width = width.toString(10).toInt();
						if (height != null) wmParams.height = height.toString(10).toInt();
						windowManager.updateViewLayout(floatView, wmParams);

						val animation = params.get("animation");
						if(animation != null){
							val animationObj = animation as UTSJSONObject;
							floatView.animate().run {
								val rotation = animationObj.get("rotation");
								if(rotation != null){
									this.rotation(rotation.toString(10).toFloat());
								}
								val duration = animationObj.get("duration");
								if(duration != null){
									this.setDuration(duration.toString(10).toLong());
								}
								this.start();
							}
						}
					}
				}
			}
			callback(UTSJSONObject());
		});
	}

	/**
	 * The whole params object goes to refreshUI, so its keys are read by the view.
	 */
	public fun refreshPicInPic(params: UTSJSONObject, callback: (UTSJSONObject) -> Unit):Unit {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?):Unit{
			val tag = params.get("tag");
			if(tag != null){
				var floatView = this.getFloatView(tag.toString(10).toInt());
				if(floatView != null){
					floatView.refreshUI(params);
				}
			}
			callback(UTSJSONObject());
		});
	}

	/**
	 * The lookup runs on the caller's thread, and only the removal is posted. An unknown tag calls
	 * back at once.
	 */
	public fun deletePicInPic(tag:Int, callback: (UTSJSONObject) -> Unit):Unit{
		var floatView = this.getFloatView(tag);
		if(floatView != null){
			this.deleteFloatView(floatView, callback);
		} else {
			callback(UTSJSONObject());
		}
	}

	/**
	 * Drops every list entry equal to the view. Without an app context nothing is removed, yet
	 * callback still runs.
	 */
	public fun deleteFloatView(floatView: FloatView, callback: (UTSJSONObject) -> Unit):Unit {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?):Unit{
			val context = UTSAndroid.getAppContext();
			if(context != null){
				var windowManager:WindowManager? = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager;
				windowManager?.removeView(floatView);
				this.floatViewArray.removeAll(listOf(floatView));
			}
			callback(UTSJSONObject());
		});
	}

	/**
	 * Both tag and js are needed. When a web view exists, it takes over the callback. Every other
	 * path calls back here with an empty object.
	 */
	public fun callJS(params: UTSJSONObject, callback: (UTSJSONObject) -> Unit):Unit {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?):Unit{
			val tag = params.get("tag");
			val js = params.get("js");

			if(tag != null && js != null){
				var floatView = this.getFloatView(tag.toString(10).toInt());
				if(floatView != null){
					// A view without a web view, like an unknown tag, completes the callback with an
					// empty object.
					floatView.getWebView()?.callJS(js.toString(10), callback) ?: callback(UTSJSONObject());
				} else {
					callback(UTSJSONObject());
				}
			} else {
				callback(UTSJSONObject());
			}
		});
	}

	// 获取浮窗，通过指定tag， 父组件可以保存自定义的tag序号，用于识别使用
	fun getFloatView(tag: Int): FloatView?{
		// Each stored tag goes through toString(10).toInt() before the comparison. Views whose tag
		// is null are skipped.
		val len = this.floatViewArray.size;
		if(len > 0){
			for (i in 0 until len) {
				val item = this.floatViewArray.get(i);
				var t = item.getTag();
				if(t != null && t.toString(10).toInt() == tag){
					return item;
				}
			}
		}
		return null;
	}

	companion object {
		public fun isRunBackground():Boolean {
			return UTSAppUtils.isRunBackground();
		}

		public fun taskToFront(): Unit {
			UTSAppUtils.taskToFront();
		}

		public fun getScreenDensity():Float {
			return Resources.getSystem().getDisplayMetrics().density;
		}

		public fun getScreenWidth():Int{
			val context = UTSAndroid.getAppContext();
			if(context != null){
				var point = Point()
				val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
				windowManager.getDefaultDisplay().getSize(point)
				return point.x
			} 
			return 0
		}

		public fun getScreenHeight():Int{
			val context = UTSAndroid.getAppContext();
			if(context != null){
				var point = Point()
				val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
				windowManager.getDefaultDisplay().getSize(point)
				return point.y
			} 
			return 0
		}

		/**
		 * Without an app context this returns true.
		 */
		public fun canDrawOverlays():Boolean {
			val context = UTSAndroid.getAppContext();
			if(context != null){
				return Settings.canDrawOverlays(context);
			}
			return true; 
		}

		/**
		 * Does nothing when there is no uni activity.
		 */
		public fun goToOpenOverlaysSetting():Unit {
			val activity = UTSAndroid.getUniActivity();
			if (activity != null) {
				activity.startActivity(Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:"+activity.getPackageName())
			  	))
			}
		}
	}
}

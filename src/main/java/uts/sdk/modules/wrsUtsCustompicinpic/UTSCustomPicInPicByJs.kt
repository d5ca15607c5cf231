/*
 * Adapts UTSCustomPicInPic for JS callers: each ByJs method turns a UTSCallback into a Kotlin
 * function and forwards it to the base method. That function is cached in the callback's fnJS, so
 * a callback used again hands over the same function each time. The companion forwards to the base
 * companion.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSCustomPicInPicByJs : UTSCustomPicInPic(){

	/**
	 * Null clears the shared handler. Otherwise fnJS becomes the handler, and every later onShow,
	 * onDelete or web view event reaches this callback.
	 */
	public fun onCallbackByJs(callback: UTSCallback?):Unit {
		if (callback == null) {
			onCallback(null);
			return;
		}
		// 复用回调上缓存的函数
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		// fnJS, whether set here or earlier, must be a function taking UTSJSONObject, or this cast
		// throws.
		onCallback(callback.fnJS as (UTSJSONObject) -> Unit);
	}

    /**
     * This callback gets only the completion object. Events go to the handler set through
     * onCallbackByJs.
     */
    public fun showPicInPicByJs(params: UTSJSONObject, callback: UTSCallback):Unit {
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		showPicInPic(params, callback.fnJS as (UTSJSONObject) -> Unit);
	}

    public fun updateFrameByJs(params: UTSJSONObject, callback: UTSCallback):Unit {
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		updateFrame(params, callback.fnJS as (UTSJSONObject) -> Unit);
	}

    public fun refreshPicInPicByJs(params: UTSJSONObject, callback: UTSCallback):Unit {
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		refreshPicInPic(params, callback.fnJS as (UTSJSONObject) -> Unit);
	}

    /**
     * tag is matched against the stored tags by getFloatView.
     */
    public fun deletePicInPicByJs(tag:Int, callback: UTSCallback):Unit{
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		deletePicInPic(tag, callback.fnJS as (UTSJSONObject) -> Unit);
	}

	public fun deleteFloatViewByJs(floatView: FloatView, callback: UTSCallback):Unit {
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		deleteFloatView(floatView, callback.fnJS as (UTSJSONObject) -> Unit);
	}

	public fun callJSByJs(params: UTSJSONObject, callback: UTSCallback):Unit {
		if (callback.fnJS == null) {
			callback.fnJS = fun(resp:UTSJSONObject):Unit{
				callback.invoke(resp);
			};
		}
		callJS(params, callback.fnJS as (UTSJSONObject) -> Unit);
	}

    fun getFloatViewByJs(tag: Int): FloatView?{
        return getFloatView(tag);
    }

    companion object {
        public fun isRunBackgroundByJs():Boolean {
            return UTSCustomPicInPic.isRunBackground();
        }
    
        public fun taskToFrontByJs():Unit{
            UTSCustomPicInPic.taskToFront();
        }
    
        public fun getScreenDensityByJs():Float{
            return UTSCustomPicInPic.getScreenDensity()
        }
    
        public fun getScreenWidthByJs():Int{
            return UTSCustomPicInPic.getScreenWidth();
        }
    
        public fun getScreenHeightByJs():Int{
            return UTSCustomPicInPic.getScreenHeight();  
        }
    
        public fun canDrawOverlaysByJs(): Boolean{
            return UTSCustomPicInPic.canDrawOverlays();
        }
        
        public fun goToOpenOverlaysSettingByJs():Unit {
            UTSCustomPicInPic.goToOpenOverlaysSetting();
        }
    }
}

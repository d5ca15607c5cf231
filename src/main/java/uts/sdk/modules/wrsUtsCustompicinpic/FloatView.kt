/*
 * A draggable floating view with rounded corners, hosted in a window through WindowManager, which
 * holds either a text content view or a web view plus a delete button at the top left. initUI
 * builds these children only once from a params object, and refreshUI calls it and then updates
 * the delete button's visibility and the content. Each touch goes to the children first and then
 * moves the window by the change in raw screen coordinates. When a drag ends, the window snaps to
 * the nearer left or right edge. Until the caller sets windowManager and windowLayoutParams,
 * dragging and setPositionOffset do nothing.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.content.Context
import android.graphics.Outline
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.toString

open class FloatView(context : Context) : RelativeLayout(context) {

    var onTouchListener: UTSOnTouchListener? = null
    /**
     * Set by any non-zero move after ACTION_DOWN. ACTION_UP snaps only when this is true, so a
     * plain tap leaves the position alone.
     */
    var isMoved: Boolean = false
    /**
     * Raw screen coordinates of the last handled touch, so each move applies only the change since
     * the previous event.
     */
    var lastTouchX: Int = 0
    var lastTouchY: Int = 0
    var windowManager: WindowManager? = null
    var windowLayoutParams: WindowManager.LayoutParams? = null
    /**
     * Read once when the view is created, and the edge snapping uses this value.
     */
    var screenWidth: Int = UTSCustomPicInPic.getScreenWidth()
    var screenHeight: Int = UTSCustomPicInPic.getScreenHeight()
    /**
     * When false, both dragging and setPositionOffset are ignored, but the children still receive
     * touches.
     */
    var responseTouchEvent: Boolean = true
    var hasInitUI: Boolean = false
    /**
     * Any value other than these two leaves contentView null, so only the delete button is shown.
     */
    var viewType : String = "middle_bottom_txt" // 'webView' | 'middle_bottom_txt'
    var contentView: View? = null
    var deleteView: ImageView? = null
    var deleteCallback: ((floatView: FloatView) -> Unit)? = null

    init {
        setBorderCorner(8f)
    }

    fun setBorderCorner(cornerRadius : Float) {
        // 裁剪子View
        clipToOutline = true
        // 设置四个角也裁剪成圆角
        val outlineProvider = UTSViewOutlineProvider()
        // The rectangle is built from the view's size each time the outline is asked for, so the
        // rounded corners follow resizes.
        outlineProvider.getOutlineCallback = { view: View?, outline: Outline? ->
            if (view != null && outline != null) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        }
        setOutlineProvider(outlineProvider);
    }

    /**
     * initUI only acts on the first call, so later calls just refresh the existing children.
     */
    fun refreshUI(params: UTSJSONObject) {
        this.initUI(params)
        var deleteBtnParam = params.get("deleteBtn")
        if (deleteBtnParam != null) {
            // Throws a ClassCastException if deleteBtn is not a UTSJSONObject.
            this.refreshDeleteUI(deleteBtnParam as UTSJSONObject)
        }
        // 更新contentView的UI
        var uiParamsParam = params.get("uiParams")
        if (uiParamsParam != null) {
            val uiParams = uiParamsParam as UTSJSONObject
            if (contentView != null) {
                // These casts hold because initUI created contentView from this same viewType.
                if (viewType == "middle_bottom_txt") {
                    (contentView as MiddleBottomTxtView).refreshUI(uiParams)
                } else if (viewType == "webView") {
                    (contentView as MyWebView).refreshUI(uiParams)
                }
            }
        }
    }

    fun refreshDeleteUI(params: UTSJSONObject) {
        if (deleteView != null) {
            var visibilityParam = params.get("visibility")
            if (visibilityParam != null) {
                // Must be a Boolean. GONE also takes the button out of layout, not just out of
                // sight.
                if (visibilityParam as Boolean) {
                    deleteView!!.setVisibility(View.VISIBLE)
                } else {
                    deleteView!!.setVisibility(View.GONE)
                }
            }
        }
    }

    fun getWebView() : MyWebView? {
        var view: MyWebView? = null
        if (contentView != null && contentView is MyWebView) {
            view = contentView as MyWebView
        }
        return view
    }

    fun initUI(params: UTSJSONObject) {
        // Makes setup one-time, so a viewType passed in a later call has no effect.
        if (this.hasInitUI) {
            return
        }
        this.hasInitUI = true

        var viewTypeParam = params.get("viewType")
        if (viewTypeParam != null) {
            this.viewType = viewTypeParam.toString(10)
        }

        if (viewType == "middle_bottom_txt") {
            this.contentView = MiddleBottomTxtView(context)
        } else if (viewType == "webView") {
            this.contentView = MyWebView(context)
        }

        if (this.contentView != null) {
            // The content fills the whole view. The delete button is added after it, so it is
            // drawn on top.
            var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.addView(contentView, params)
        }


        // 创建删除按钮View, 需要设置宽高
        this.deleteView = ImageView(context)

        //通过getIdentifier方法获取图片资源id
        var drawableId = getIconId("drawable", "picinpic_delete")
        // If no drawable id is found, the button has no image but can still be clicked.
        if (drawableId != null) {
            deleteView!!.setImageResource(drawableId)
        }
        var onClickListener = UTSOnClickListener()
        onClickListener.callback = { v -> 
            if (deleteCallback != null) {
                // Passes this view so the callback knows which floating view to remove.
                deleteCallback!!.invoke(this)
            }
        }
        deleteView!!.setOnClickListener(onClickListener)
        
        // 设置左上角删除按钮
        var params = RelativeLayout.LayoutParams(100, 50)
        params.leftMargin = 5
        params.topMargin = 10
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        this.addView(deleteView, params)

    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // super runs first so the web view and delete button get the event. Its result is returned
        // unchanged, so dragging never changes whether the touch counts as consumed.
        var retValue = super.dispatchTouchEvent(ev)
        if (responseTouchEvent) {
            processTouchEvent(ev)
        }
        return retValue
    }

    fun setPositionOffset(offsetX: Int, offsetY: Int) {
        if (windowLayoutParams !== null && windowManager !== null && responseTouchEvent) {
            windowLayoutParams!!.x = windowLayoutParams!!.x + offsetX
            windowLayoutParams!!.y = windowLayoutParams!!.y + offsetY
            windowManager!!.updateViewLayout(this, windowLayoutParams)
        }
    }

    fun processTouchEvent(event: MotionEvent) {
        val action = event.action
        val currentX = event.rawX.toInt()
        val currentY = event.rawY.toInt()
        if (windowLayoutParams !== null && windowManager !== null && responseTouchEvent) {
            // Starts a new gesture, so deltas from an earlier gesture never carry over.
            if (action == MotionEvent.ACTION_DOWN) {
                this.isMoved = false
                this.lastTouchX = currentX
                this.lastTouchY = currentY
            } else if (action == MotionEvent.ACTION_UP) {
                if (this.isMoved) {
                    //当手指松开时，根据当前view的位置计算view应该在屏幕开的位置，并移动该位置
                    var viewCenterX = (if (windowLayoutParams!!.x < 0) 0 else windowLayoutParams!!.x) + this.width / 2;
                    var newX: Int
                    // 是靠左还是靠右
                    if (viewCenterX > this.screenWidth / 2) {
                        // 挨着右边
                        newX = this.screenWidth - (this.width / 2);
                    } else {
                        // 挨着左边
                        newX = this.width / 2;
                    }

                    // 只挨着左右边框，中心的Y坐标不小于View高度的一半（顶边不高于屏幕顶端）
                    var newY = windowLayoutParams!!.y + this.height / 2;
                    val halfHeight = this.height / 2
                    // Example: y of -40 and height 200 give a center of 60. That is below 100, so
                    // it is raised to 100 and the final y is 0, with the top edge on the screen
                    // top.
                    if (newY < halfHeight) {
                        newY = halfHeight
                    }

                    windowLayoutParams!!.x = newX - this.getWidth() / 2
                    windowLayoutParams!!.y = newY- this.getHeight() / 2
                    windowManager!!.updateViewLayout(this, windowLayoutParams);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                var movedX = currentX - lastTouchX
                var movedY = currentY - lastTouchY
                console.log("processTouchEvent 手指滑动")
                // Returning here keeps isMoved false for events that carry no movement.
                if (movedX == 0 && movedY == 0) {
                    return;
                }
                this.isMoved = true
                this.lastTouchX = currentX
                this.lastTouchY = currentY

                // Applies only the delta, so the offset between the finger and the view stays the
                // same during the drag.
                windowLayoutParams!!.x = windowLayoutParams!!.x + movedX
                windowLayoutParams!!.y = windowLayoutParams!!.y + movedY
                windowManager!!.updateViewLayout(this, windowLayoutParams);
            }
        }
    }


}

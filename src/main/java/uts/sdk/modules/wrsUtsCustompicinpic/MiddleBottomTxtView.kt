/*
 * Builds a grey panel split by a thin horizontal line into an upper and a lower text area, each
 * TextView wrapped in a LinearLayout inside its own ScrollView with scroll bars hidden. The
 * constructor creates and positions all views and keeps them in the nullable fields. refreshUI
 * later reads a UTSJSONObject with optional bgColor, top, bottom and middle entries. It hands the
 * top and bottom entries to refreshTxtView and then scrolls each changed area to its end through
 * scrollToBottom. Any key left out of the object keeps that part's current state.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString_number_nullable

/**
* 中间边框把页面分为上下两块文本区域
**/
class MiddleBottomTxtView: RelativeLayout {
	// 中间的边框
	var mBorderView: LinearLayout? = null
	// 上方文本
	var mTopTxtView: TextView? = null
	// 下方文本
	var mBottomTxtView: TextView? = null
	// 上方文本的滑动区域
	var mTopScrollView: ScrollView? = null
	// 下方文本的滑动区域
	var mBottomScrollView: ScrollView? = null
	
	constructor(context: Context) : super(context){
		this.setBackgroundColor(Color.parseColor("#FF727070"))
		
		// 上方文本控件
		val padding = dip2px(context, 5f) 
		val txtView = TextView(context)
		txtView.setPadding(padding, 0, padding, 0)
		txtView.id = 1
		txtView.setSingleLine(false)
		txtView.setTextColor(Color.parseColor("#FFFFFF"))
		txtView.setTextSize(15f)
		mTopTxtView = txtView
		
		// 中间的线条，位置居中
		val borderView = LinearLayout(context)
		borderView.id = 1
		borderView.setBackgroundColor(Color.WHITE)
		mBorderView = borderView
		
		// 下方文本控件
		val txtView2 = TextView(context)
		txtView2.setPadding(padding, 0, padding, 0)
		txtView2.id = 2
		txtView2.setSingleLine(false)
		txtView2.setTextColor(Color.parseColor("#FFFFFF"))
		txtView2.setTextSize(17f)
		mBottomTxtView = txtView2
		
		// 上方文本的滑动区域
		val scrollView = ScrollView(context)
		scrollView.isVerticalScrollBarEnabled = false
		scrollView.isHorizontalScrollBarEnabled = false
		val topTxtLayout = LinearLayout(context)
		// The TextView fills the wrapper's width and grows in height with its text, so the
		// ScrollView gets a taller child to scroll once the text overflows.
		val topTxtParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		topTxtLayout.addView(txtView, topTxtParams)
		val topLayoutParams = ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		scrollView.addView(topTxtLayout, topLayoutParams)
		var childParams = LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		)
		// CENTER_IN_PARENT keeps the area horizontally centred while ABOVE ties its bottom edge to
		// the line, so the upper text sits just over the centre with bottomMargin as the gap.
		childParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
		childParams.addRule(RelativeLayout.ABOVE, borderView.getId())
		childParams.bottomMargin = padding
		this.addView(scrollView, childParams)
		mTopScrollView = scrollView
		
		// 添加中间的边框
		childParams = LayoutParams(
			LayoutParams.MATCH_PARENT,
			2
		)
		// The line is 2 raw pixels tall, not dp, spans the full width and is centred vertically,
		// so it splits the panel into an upper and a lower half.
		childParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
		this.addView(borderView, childParams)
		
		// 下方文本的滑动区域
		val scrollView2 = ScrollView(context)
		scrollView2.isVerticalScrollBarEnabled = false
		scrollView2.isHorizontalScrollBarEnabled = false
		val bottomTxtLayout = LinearLayout(context)
		val bottomTxtParams = LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		)
		bottomTxtLayout.addView(txtView2, bottomTxtParams)
		val bottomLayoutParams = ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		scrollView2.addView(bottomTxtLayout, bottomLayoutParams)
		childParams = LayoutParams(
			LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT
		)
		// Mirrors the upper area: topMargin keeps the padding gap from the line and BELOW places
		// the area under it.
		childParams.topMargin = padding
		childParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
		childParams.addRule(RelativeLayout.BELOW, borderView.getId())
		this.addView(scrollView2, childParams)
		mBottomScrollView = scrollView2
	}
	
	// 根据下发的数值，刷新相应区域内容
	public fun refreshUI(params: UTSJSONObject) {
		// Color.parseColor throws IllegalArgumentException on a string it cannot read, so a bad
		// bgColor stops the rest of this refresh.
		if (null == params["bgColor"]) {
		} else {
			this.setBackgroundColor(Color.parseColor("${params["bgColor"].toString_number_nullable(10)}"))
		}
		// 设置上方文本
		if (null == params["top"] ||null == mTopTxtView) {
			
		} else {
			// The entry must be a UTSJSONObject, or the cast throws; the scroll that follows keeps
			// the end of the new text in view.
			refreshTxtView(mTopTxtView!!, params["top"]!! as UTSJSONObject)
			// 滑动到底部
			if (null != mTopScrollView) {
				scrollToBottom(mTopScrollView!!)
			}
		}
		// 设置下方文本
		if (null == params["bottom"] ||null == mBottomTxtView) {
			
		} else {
			refreshTxtView(mBottomTxtView!!, params["bottom"]!! as UTSJSONObject)
			// 滑动到底部
			if (null != mBottomScrollView) {
				scrollToBottom(mBottomScrollView!!)
			}
		}
		// 设置中间边框
		if (null == params["middle"] ||null == mBorderView) {
			
		} else {
			val middle = params["middle"]!! as UTSJSONObject
			if (null == middle["visibility"]) {
				
			} else {
				// visibility must be a Boolean or the cast throws; false uses GONE rather than
				// INVISIBLE, so the line takes no space at all.
				val isVisible = middle["visibility"] as Boolean
				if (isVisible) {
					mBorderView!!.setVisibility(View.VISIBLE)
				} else {
					mBorderView!!.setVisibility(View.GONE)
				}
			}
			if (null == middle["bgColor"]) {
				
			} else {
				mBorderView!!.setBackgroundColor(Color.parseColor("${middle["bgColor"].toString_number_nullable(10)}"))
			}
		}
	}
	
	/**
	 * Applies the optional txt, txtColor and fontSize entries of one area's object to the given
	 * TextView, leaving any property whose entry is absent unchanged.
	 */
	public fun refreshTxtView(txtView: TextView, params: UTSJSONObject) {
		if (null == params["txt"]) {
			
		} else {
			txtView.setText("${params["txt"].toString_number_nullable(10)}")
		}
		if (null == params["txtColor"]) {
		} else {
			txtView.setTextColor(Color.parseColor("${params["txtColor"].toString_number_nullable(10)}"))
		}
		if (null == params["fontSize"]) {
		} else {
			// The value is read as text and parsed with toFloat, so a non-numeric fontSize throws
			// NumberFormatException; setTextSize treats the number as sp.
			txtView.setTextSize("${params["fontSize"].toString_number_nullable(10)}".toFloat())
		}
	}
	
	
	/**
	 * The scroll is posted so it runs later on the UI thread, after the new text has had a chance
	 * to be measured. The offset is the content height minus the ScrollView's own height (bottom
	 * minus top): content of 800px in a 300px view gives 500, the last scroll position.
	 */
	public fun scrollToBottom(scrollView: ScrollView) {
		val task = UTSRunnable()
		task.callback = ({
			// 控制滚动条滚动到底部
			val offset = scrollView.getChildAt(0).getHeight() - 
			scrollView.getBottom()  + scrollView.getTop() 
			scrollView.smoothScrollTo(0, offset)
		})
		scrollView.post(task)
	}
	
	
	/**
	 * Multiplies dp by the display density and adds 0.5 before truncating, which rounds: 5dp at
	 * density 2.75 gives 13.75 + 0.5 = 14.25, so 14.
	 */
	public fun dip2px(context: Context, dpValue: Float): Int {
		  val scale = context.getResources().getDisplayMetrics().density
		  return (dpValue * scale + 0.5f).toInt()
	}

	/**
	 * Inverse of dip2px with the same rounding: 14px at density 2.75 gives 5.09 + 0.5 = 5.59, so
	 * 5.
	 */
	public fun px2dip(context: Context, pxValue: Float): Int {
	  val  scale = context.getResources().getDisplayMetrics().density
	  return (pxValue / scale + 0.5f).toInt()
	}
}

/*
 * Forwards view clicks to a function that can be set; while callback is null, clicks do nothing.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.view.View

open class UTSOnClickListener: View.OnClickListener {
	var callback: ((View) -> Unit)? = null;

	public override fun onClick(view: View):Unit {
		this.callback?.invoke(view);
	}
}

/*
 * Adapts an optional Kotlin lambda to Runnable; run does nothing when no callback is set.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

open class UTSRunnable: Runnable {
    var callback: (() -> Unit)? = null
	override fun run() {
        if (this.callback != null) {
            (this.callback!!)()
        }
	}
}

// Stand-in for the host runtime's SDK (io.dcloud.uts): a callback that a page script hands to the
// module; invoke passes its arguments on to the function the host gave it.
package io.dcloud.uts

open class UTSCallback(private val handler: (args: List<Any?>) -> Unit) {
	// The module caches the Kotlin function made for this callback here.
	var fnJS: Any? = null

	fun invoke(vararg args: Any?) {
		handler(args.toList())
	}
}

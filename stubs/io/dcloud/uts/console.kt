// Stand-in for the host runtime's SDK (io.dcloud.uts): the script console, which writes to
// standard output.
package io.dcloud.uts

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

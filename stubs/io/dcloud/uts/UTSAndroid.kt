// Stand-in for the host runtime's SDK (io.dcloud.uts): the context, the activity and the threads
// that the host hands to the module. The host sets context and activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UTSAndroid {
	var context: Context? = null
	var activity: Activity? = null

	fun getAppContext(): Context? {
		return context
	}

	fun getUniActivity(): Activity? {
		return activity
	}

	fun getDispatcher(name: String): Dispatcher {
		return Dispatcher(Looper.getMainLooper())
	}

	class Dispatcher(looper: Looper) {
		private val handler = Handler(looper)

		// Posts the function to the dispatcher's thread, which runs it there with the given argument.
		fun async(action: (Any?) -> Unit, param: Any?) {
			handler.post { action(param) }
		}

		fun async(action: (Any?) -> Unit) {
			async(action, null)
		}
	}
}

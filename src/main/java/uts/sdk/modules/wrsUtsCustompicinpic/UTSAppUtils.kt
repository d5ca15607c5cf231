/*
 * Static helpers ask ActivityManager about the app's own tasks and processes. They report whether
 * the app is in the background, give the importance of the process named after the package, and
 * move the app's task to the front. isRunBackground and taskToFront catch any thrown error and log
 * it with console.log.
 */
package uts.sdk.modules.wrsUtsCustompicinpic

import android.app.ActivityManager
import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

class UTSAppUtils  {

	companion object {

		/**
		* 判断程序是否是在后台运行的
		*/
		fun isRunBackground(): Boolean {
			// Reports background unless proven otherwise: false only when the first running task's
			// top activity belongs to this package, while a null context, an empty list or a
			// thrown error all end at true.
			val context = UTSAndroid.getAppContext()
			if (context != null) {
				val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
				try {
					val taskList = am.getRunningTasks(Integer.MAX_VALUE)
					if (taskList.size > 0) {
						val activeRunningTask = taskList[0]
						if (activeRunningTask != null) {
							val topActivity = activeRunningTask.topActivity
							if (topActivity != null && topActivity.getPackageName() == context.getPackageName()) {
								console.log("topActivity.packageName")
								return false
							}
						}
					}
				}
				catch (e : Throwable) {
					console.log(e.message)
				}
			} else {
				console.log("isRunBackground UTSAndroid.getAppContext() is null")
			}
			return true
		}
		
		/**
		* 获取当前应用进程的 importance，找不到时返回 null
		*/
		fun getAppImportance(context: Context) : Int? {
			val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			val processInfos = am.getRunningAppProcesses();
			var importance : Int? = null
			if (processInfos != null)
			{
				val procSize = processInfos.size;
				val packageName = context.getPackageName()
				for (i in 0 until procSize)
				{
					val processInfo = processInfos.get(i);
					// Matches the process whose name equals the package name and stops at the
					// first hit; the result stays null when the list is null or has no such entry.
					if (processInfo.processName.equals(packageName)) {
						importance = processInfo.importance
						break
					}
				}
			}
			return importance
		}
		
		/**
		* 实现任务到前台来，显示在界面最前端
		*/
		fun taskToFront() {
			val context = UTSAndroid.getAppContext()
			if (context != null) {
				val am: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
				try {
					val tasks = am.getRunningTasks(Integer.MAX_VALUE)
					val tasksSize = tasks.size
					for( i in 0 until tasksSize)
					{
						val task = tasks.get(i)
						val activity = task.baseActivity
						// Picks the first task whose base activity comes from this package and
						// brings it forward with MOVE_TASK_WITH_HOME, which also moves the home
						// activity; if no task matches, nothing happens.
						if (activity != null && activity.packageName == context.getPackageName())
						{
							am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME)
							console.log("moveTaskToFront")
							return;
						}
					}
				} catch(e: Throwable) {
					console.log(e.message)
				}
			}
		}
		
	}
	
	
	
	
}

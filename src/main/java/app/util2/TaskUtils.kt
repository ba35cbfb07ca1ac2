/*
 * Brings the app's launcher task to the front, but only when the given activity is the root of its
 * task and the app has more than one task.
 */
package app.util2

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent

object TaskUtils {

    fun bringLauncherTaskToFront(activity: Activity) {
        if (activity.isTaskRoot) {
            val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = manager.appTasks
            if (tasks.size > 1) {
                // Only the first task whose base intent has the launcher category is moved; if no
                // task has it, nothing happens.
                for (t in tasks) {
                    val baseIntent = t.taskInfo.baseIntent
                    val categories = baseIntent.categories
                    if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                        t.moveToFront()
                        break
                    }
                }
            }
        }
    }
}

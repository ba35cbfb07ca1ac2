/*
 * Reads, labels, applies and persists the app's night mode. applyDarkMode sets the AppCompat
 * default mode, mirrors it to the system UiModeManager, re-applies day/night to the activity and
 * saves the mode under "dark_mode". savedMode and isCurrentMode read that value back.
 */
package app.util2

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import pl.pelbetro.mobile.R
import java.util.Locale

object DarkModeHelper {

    val defaultNightMode: Int
        @AppCompatDelegate.NightMode
        get() = AppCompatDelegate.getDefaultNightMode()

    fun modeLabel(r: Resources): String {
        return getModeName(r, defaultNightMode)
    }

    fun getModeName(r: Resources, @AppCompatDelegate.NightMode mode: Int): String {
        // Following the system is labelled with the system entry plus the current effective state
        // in lower case, obtained by one recursive call with YES or NO; any other mode value is
        // labelled as off.
        var name = when (mode) {
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM ->
                r.getString(R.string.pref_dark_mode_system) +
                        " (${getModeName(r, if (isSystemNightActive(r))
                        { AppCompatDelegate.MODE_NIGHT_YES } else { AppCompatDelegate.MODE_NIGHT_NO }).lowercase(Locale.getDefault())})"
            AppCompatDelegate.MODE_NIGHT_NO    -> r.getString(R.string.pref_dark_mode_off)
            AppCompatDelegate.MODE_NIGHT_YES   -> r.getString(R.string.pref_dark_mode_on)
            else            -> r.getString(R.string.pref_dark_mode_off)
        }

        return name
    }

    fun savedMode(ctx: Context): Int {
        // -1 equals MODE_NIGHT_FOLLOW_SYSTEM, so with nothing saved the helper reports that the
        // mode follows the system.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt("dark_mode", -1)
    }

    fun isSystemNightActive(r: Resources): Boolean {
        return (r.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    fun supportsSystemDarkMode(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    fun applyDarkMode(@AppCompatDelegate.NightMode mode: Int, activity: AppCompatActivity) {
        val manager = activity.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // Below Android Q the system night mode is forced off and the method returns early, so
            // neither the AppCompat default nor the saved preference changes.
            if (!DarkModeHelper.supportsSystemDarkMode()) {
                manager.setNightMode(UiModeManager.MODE_NIGHT_NO)
                return
            } else AppCompatDelegate.setDefaultNightMode(mode)

            // Following the system is mirrored as YES or NO from the current configuration;
            // unknown modes map to NO.
            when (mode) {
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    -> if (DarkModeHelper.isSystemNightActive(activity.resources))
                        manager.setNightMode(UiModeManager.MODE_NIGHT_YES)
                    else
                        manager.setNightMode(UiModeManager.MODE_NIGHT_NO)
                    AppCompatDelegate.MODE_NIGHT_NO             -> manager.setNightMode(UiModeManager.MODE_NIGHT_NO)
                    AppCompatDelegate.MODE_NIGHT_YES            -> manager.setNightMode(UiModeManager.MODE_NIGHT_YES)
                    else                                  -> manager.setNightMode(UiModeManager.MODE_NIGHT_NO)
            }

        activity.delegate.applyDayNight()

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("dark_mode", mode).apply()
    }

    fun isCurrentMode(ctx: Context): Boolean {
        // getDefaultNightMode starts as MODE_NIGHT_UNSPECIFIED, so this stays false until a mode
        // has been set in this process, even when the saved value is follow-system.
        return savedMode(ctx) == defaultNightMode
    }
}

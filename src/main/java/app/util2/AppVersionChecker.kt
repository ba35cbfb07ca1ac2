/*
 * Remembers the newest app version announced to the app and decides when to prompt for an update.
 * saveVersionInfo stores the announcement as "<version>_<info>" together with a check frequency.
 * shouldShowUpdateAlert compares it with the running revision, the time of the last check and an
 * alert-shown flag. buildUpdateDialog shows the prompt, sets that flag, and records the check time
 * when either button is pressed.
 */
package app.util2

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.model.pojo.AppVersionPOJO

object AppVersionChecker {

    fun getLastVersionInfo(context: Context): AppVersionPOJO? {
        val info = getPrefs(context).getString("lastInfo", null)
        val frequency = getPrefs(context).getLong("lastFrequency", 2592000000L)

        info ?: return null

        // Splits at the first underscore, so "4300_New release" yields version 4300 and info "New
        // release", and any later underscores stay in the text; a non-numeric prefix makes
        // parseInt throw.
        val delimiter = info.indexOf("_")
        if (info.contains("_")) {
            return AppVersionPOJO(info.substring(delimiter + 1),
                                  Integer.parseInt(info.substring(0, delimiter)),
                                  frequency)
        }

        return null
    }

    fun getLastCheckedTime(context: Context) = getPrefs(context).getLong("lastChecked", 0)

    fun getPrefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences("appVersion", Context.MODE_PRIVATE)

    /**
     * With no stored flag the alert counts as already shown, so shouldShowUpdateAlert stays false
     * until false has been stored.
     */
    fun isUpdateAlertShown(context: Context) = getPrefs(context).getBoolean("updateAlertShown", true)

    fun saveVersionInfo(pojo: AppVersionPOJO?, context: Context) {
        if (pojo == null) {
            return
        }
        // Storing a null info removes the key, so a version of zero or less, or missing text,
        // clears the announcement while the frequency is still saved.
        val info = if (pojo.version > 0 && pojo.info != null) "${pojo.version}_${pojo.info}" else null
        getPrefs(context).edit().putString("lastInfo", info).putLong("lastFrequency", pojo.frequency).apply()
    }

    fun saveLastChecked(context: Context) = getPrefs(context).edit().putLong("lastChecked", System.currentTimeMillis()).apply()

    fun setUpdateAlertShown(context: Context, shown: Boolean) = getPrefs(context).edit().putBoolean("updateAlertShown", shown).apply()

    fun shouldShowUpdateAlert(context: Context): Boolean {
        // All four conditions must hold: for example, a stored version of 4300 against the
        // fallback revision 4278, the last check time plus the frequency times 1000 lying in the
        // past, and the shown flag being false. No stored info gives false.
        val show = getLastVersionInfo(context)?.let {
            return@let TextFormatter.hasText(it.info) &&
                    it.version > AppInfo.revisionOrDefault &&
                    getLastCheckedTime(context) + it.frequency * 1000 < System.currentTimeMillis() &&
                    !isUpdateAlertShown(context)
        }

        return show == true
    }

    fun buildUpdateDialog(context: Context, listener: DialogInterface.OnDismissListener): AlertDialog.Builder {
        val ctxWrapper = ContextWrapper(context)
        val alert = AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)

        // Assumes stored info exists, as it does after shouldShowUpdateAlert returns true;
        // otherwise the non-null assertion throws.
        alert.setTitle(R.string.app_version_info_dialog_title)
                .setMessage(getLastVersionInfo(context)!!.info)
                .setCancelable(false)
                .setNegativeButton(R.string.app_version_info_dialog_continue) { _, _ ->
                    saveLastChecked(ctxWrapper)
                }
                .setPositiveButton(R.string.app_version_info_dialog_update) { _, _ ->
                    saveLastChecked(ctxWrapper)
                    val appPackageName = ctxWrapper.packageName
                    try {
                        // Tries the market scheme first and falls back to the web store page when
                        // no activity resolves it.
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                        if (intent.resolveActivityInfo(ctxWrapper.packageManager, 0) == null) {
                            intent = Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"))
                        }
                        ctxWrapper.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ToastHelper.showLongResource(ctxWrapper, R.string.error_no_app_for_intent)
                    }
                }
                .setOnDismissListener(listener)

        // The flag is set when the dialog is built, before the user answers.
        setUpdateAlertShown(context, true)

        alert.show()

        return alert
    }
}

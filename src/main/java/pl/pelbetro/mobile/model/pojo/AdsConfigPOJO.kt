/*
 * Holds the ads settings parsed by Gson and persists them in a private SharedPreferences file.
 * savePrefs stores the effective enabled flag instead of the raw one, and minVersion itself is
 * never stored. restoreFromPrefs therefore rebuilds a config whose minVersion keeps the stored
 * flag consistent.
 */
package pl.pelbetro.mobile.model.pojo

import android.content.Context
import com.google.gson.annotations.SerializedName
import app.util2.AppInfo

data class AdsConfigPOJO(
    @SerializedName("ads_enabled") var isEnabled: Boolean = false,
    @SerializedName("ads_min_app_version") var minVersion: Int = 0,
    @SerializedName("ads_add_url") var adsAddUrl: String? = null,
    @SerializedName("ads_notes_url") var adsNotesUrl: String? = null,
    @SerializedName("ads_account_url") var adsAccountUrl: String? = null
) {

    private fun resolveEnabled(): Boolean =
        this.isEnabled && AppInfo.revisionOrDefault >= minVersion

    fun savePrefs(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean(FIELD_ENABLED, resolveEnabled())
            putString(FIELD_ADD_URL, adsAddUrl)
            putString(FIELD_NOTES_URL, adsNotesUrl)
            putString(FIELD_ACCOUNT_URL, adsAccountUrl)
            // Commits the edits asynchronously, so the method returns before the write reaches
            // disk.
            apply()
        }
    }

    companion object {

        private const val PREF_NAME = "ads_config"

        private const val FIELD_ENABLED = "ads_config_enabled"
        private const val FIELD_ADD_URL = "ads_add_url"
        private const val FIELD_NOTES_URL = "ads_notes_url"
        private const val FIELD_ACCOUNT_URL = "ads_account_url"

        fun restoreFromPrefs(ctx: Context): AdsConfigPOJO {
            val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val config = AdsConfigPOJO().apply {
                isEnabled = prefs.getBoolean(FIELD_ENABLED, false)
                // When enabled, minVersion becomes the current revision, so resolveEnabled stays
                // true on the next save. When disabled, it becomes 1, and the flag is false
                // anyway.
                minVersion = if (isEnabled) {
                    AppInfo.revisionOrDefault
                } else {
                    1
                }
                adsAddUrl = prefs.getString(FIELD_ADD_URL, null)
                adsNotesUrl = prefs.getString(FIELD_NOTES_URL, null)
                adsAccountUrl = prefs.getString(FIELD_ACCOUNT_URL, null)
            }
            return config
        }

    }
}

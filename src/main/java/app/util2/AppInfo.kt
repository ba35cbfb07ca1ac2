/*
 * Builds the identification data the app sends about itself: a version and revision pair, a
 * trimmed WebView engine token, an agent string that combines these with OS and device details,
 * and a per-install random id kept in shared preferences. Revision, version and the WebView token
 * live in the companion and are shared by every instance. getOrCreate keeps one instance, built
 * from the application context.
 */
package app.util2

import android.content.Context
import android.os.Build
import android.webkit.WebSettings
import java.util.UUID

class AppInfo(appContext: Context) {

    var uniqueId: String? = null
        private set

    val agentString: String

    /**
     * Order matters: revision and version must be set before buildAgentString reads them, and the
     * WebView token must be detected first so that it can be appended.
     */
    init {
        revision = revisionOrDefault
        version = versionOrDefault

        webUserAgent = detectWebUserAgent(appContext)
        agentString = buildAgentString()
        initUniqueId(appContext)
    }

    /**
     * Example with the fallback values and device model M: "app-portal-a v2.30.5 rv:4278;
     * <release> (<sdk>); M", followed by "; " and the WebView token when one was found.
     */
    fun buildAgentString(): String {
        val sb = StringBuilder("app-portal-a")
        sb.append(" v").append(version)
                .append(" rv:").append(revision).append(";")
                .append(" ").append(Build.VERSION.RELEASE)
                .append(" (").append(Build.VERSION.SDK_INT)
                .append(");")
                .append(" ").append(Build.MODEL)

        webUserAgent?.let {
            sb.append("; ").append(it)
        }

        return sb.toString()
    }

    // Takes the AppleWebKit token of the WebView user agent, together with the next token when it is parenthesized
    fun detectWebUserAgent(context: Context): String? {
        // The token is cached in the companion, so only the first instance queries WebSettings.
        if (webUserAgent != null) {
            return webUserAgent
        }
        try {
            val userAgent = WebSettings.getDefaultUserAgent(context)
            if (userAgent != null && userAgent.contains("AppleWebKit")) {

                val parts = userAgent.split("\\s+".toRegex())
                var i = -1
                for (j in parts.indices) {
                    if (parts[j].startsWith("AppleWebKit")) {
                        i = j
                        break
                    }
                }

                // For "… AppleWebKit/X (Y) Z" the result is "AppleWebKit/X (Y)"; if the next token
                // is not wrapped in parentheses, only "AppleWebKit/X" is kept.
                if (i >= 0) {
                    val current = parts[i++]
                    val next = parts[i]
                    webUserAgent = current

                    if (next.startsWith("(") && next.endsWith(")")) {
                        webUserAgent += " $next"
                    }
                }
            }
        } catch (e: Exception) {
        }

        return webUserAgent
    }

    fun initUniqueId(context: Context) {
        val settings = context.getSharedPreferences("PELBETRO_UNIQUE_ID", Context.MODE_PRIVATE)
        uniqueId = settings.getString("PELBETRO_UNIQUE_ID", null)
        // A missing id means first use, so a random UUID is generated and stored, and the same id
        // is read back on every later start.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString()
            val settingsEditor = settings.edit()
            settingsEditor.putString("PELBETRO_UNIQUE_ID", uniqueId)
            settingsEditor.apply()
        }
    }

    companion object {
        private var instance: AppInfo? = null

        private var webUserAgent: String? = null

        val revisionOrDefault: Int
            get() {
                // Any revision of zero or less is replaced by the fallback, and the getter stores
                // it so later reads return it directly.
                if (revision <= 0) {
                    revision = 4278
                }

                return revision
            }

        val versionOrDefault: String
            get() {
                if (version == null) {
                    version = "2.30.5"
                }

                return version!!
            }

        private var revision = -1
        private var version: String? = null

        fun getOrCreate(context: Context): AppInfo {
            return instance ?: AppInfo(context.applicationContext).also { instance = it }
        }
    }
}

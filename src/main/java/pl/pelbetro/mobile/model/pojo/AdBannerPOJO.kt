/*
 * Holds one ad banner's fields, filled piecewise through the append methods and checked by verify
 * before use. Impression URLs live in a list that impressionUrlConcated can flatten into one
 * string joined by a fixed separator and split back into the list.
 */
package pl.pelbetro.mobile.model.pojo

import java.util.regex.Pattern

data class AdBannerPOJO @JvmOverloads constructor(
    var sourceUrl: String? = null,
    var content: String? = null,
    var clickThroughUrl: String? = null,
    var impressionUrl: ArrayList<String>? = null,
    var width: Int = 0,
    var height: Int = 0,
    var type: String? = null
) {

    fun addToClickThroughUrl(clickThroughUrlSuffix: String?) {
        // Appends the suffix to the current URL, or uses the suffix alone when there is no URL
        // yet. The result is then trimmed of every leading and trailing char up to and including
        // space.
        this.clickThroughUrl = (this.clickThroughUrl?.plus(clickThroughUrlSuffix) ?: clickThroughUrlSuffix)!!.trim { it <= ' ' }
    }

    fun addToContent(contentSuffix: String?) {
        this.content = (this.content?.plus(contentSuffix) ?: contentSuffix)!!.trim { it <= ' ' }
    }

    fun addToImpressionUrl(impressionUrl: String) {
        if (this.impressionUrl == null) {
            this.impressionUrl = ArrayList()
        }
        this.impressionUrl!!.add(impressionUrl)
    }

    var impressionUrlConcated: String?
        get() {
            val sb = StringBuilder()
            for (s in impressionUrl!!) {
                sb.append(CONCAT_SEPRATATOR).append(s)
            }
            // Every element gets the separator as a prefix, so only the first copy is removed. For
            // example, ["a","b"] becomes "a" + separator + "b".
            return sb.toString().replaceFirst(Pattern.quote(CONCAT_SEPRATATOR).toRegex(), "")
        }
        set(impressionUrlConcated) {
            if (impressionUrl == null) {
                impressionUrl = ArrayList()
            }
            // Adds the split parts to any URLs already held rather than replacing them.
            impressionUrl!!.addAll(impressionUrlConcated!!.split(Pattern.quote(CONCAT_SEPRATATOR).toRegex()))
        }

    /**
     * This is true only when type is url, img or html5, at least one impression URL exists, and
     * all three strings are non-empty.
     */
    fun verify() = TYPES_ALL.contains(type) &&
            impressionUrl != null && impressionUrl!!.size > 0 &&
            clickThroughUrl != null && clickThroughUrl!!.isNotEmpty() &&
            sourceUrl != null && sourceUrl!!.isNotEmpty() &&
            content != null && content!!.isNotEmpty()

    companion object {

        private val TYPES_ALL = arrayListOf("url", "img", "html5")

        private const val CONCAT_SEPRATATOR = "_!_&_!_"

        const val TYPE_URL = "url"
        const val TYPE_IMG = "img"
        const val TYPE_HTML5 = "html5"
    }
}

/*
 * Builds a POST query description from a Method, a timestamp and name/value pairs. Each setter
 * returns the same instance so calls can be chained. The parameter list is created lazily by the
 * first addParam, and setParams replaces it with the given list or null.
 */
package pl.pelbetro.mobile.model

import androidx.core.util.Pair

class QueryPostMethod {
    var method: Method? = null
        private set
    var date: Long = 0
        private set
    private var params: ArrayList<Pair<String?, String?>>? = null
    fun getParams(): ArrayList<Pair<String?, String?>>? {
        return params
    }

    fun addParam(param: Pair<String?, String?>): QueryPostMethod {
        if (params == null) params = ArrayList()
        params!!.add(param)
        return this
    }

    fun setMethod(method: Method?): QueryPostMethod {
        this.method = method
        return this
    }

    fun setDate(date: Long): QueryPostMethod {
        this.date = date
        return this
    }

    fun setParams(params: ArrayList<Pair<String?, String?>>?): QueryPostMethod {
        this.params = params
        return this
    }

    /**
     * Every listed constant keeps the default isStatsValue of true. fromString scans values() and
     * returns null for unknown text.
     */
    enum class Method private constructor(private val text: String, val isStatsValue: Boolean = true) {
        VIDEO_EVENT("video_event"), LAST_OPENED("last_opened"), PUSH_VIEW("track_push_view"), NEWS_VIEW("track_news_view"), SLIDER_CLICK("track_slider_clicked");

        override fun toString(): String {
            return text
        }

        companion object {
            fun fromString(text: String): Method? {
                for (q in values()) {
                    if (q.toString() == text) return q
                }
                return null
            }
        }

    }
}

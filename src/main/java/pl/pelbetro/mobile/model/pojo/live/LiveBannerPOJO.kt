/*
 * Holds one live-transmission banner as mapped by Gson. The start time stays as a string and is
 * parsed to a Date only on first read, then cached. Status codes choose the dot drawable and the
 * future check. Equality and hashing cover every constructor property, and the companion pulls the
 * ids out of a banner list.
 */
package pl.pelbetro.mobile.model.pojo.live

import app.util2.DateFormats
import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.util.Date
import pl.pelbetro.mobile.R

data class LiveBannerPOJO(
    @SerializedName("transmission_id") var id: Int = 0,
    @SerializedName("discipline_id") var disciplineId: Int = 0,
    var status: Int = 0,
    var title: String? = null,
    @SerializedName("team_1") var team1: String? = null,
    @SerializedName("team_2") var team2: String? = null,
    @SerializedName("starttime") val startDateString: String? = null,
    @SerializedName("share_url") var shareUrl: String? = null,
    var score: String? = null,
    @SerializedName("score_plus") var scorePlus: String? = null,
    var url: String? = null
) {
    /** Lazily parsuje [startDateString]. */
    var startDate: Date? = null
        get() {
            // Parses only while nothing is cached. A failed parse leaves the field null, so every
            // later read tries to parse again.
            if (field == null && startDateString != null) {
                field = try {
                    DateFormats.parseDateTime(startDateString)
                } catch (e: ParseException) {
                    null
                }
            }
            return field
        }
        /**
         * Only the getter can fill the cache, so callers cannot assign a Date that disagrees with
         * startDateString.
         */
        private set

    val coloredDotForLiveBanner: Int
        get() = when (status) {
            0 -> R.drawable.dot_live_ended
            2 -> R.drawable.dot_live_pending
            else -> R.drawable.dot_live_during
        }

    /**
     * Uses the same status code 2 that selects the pending dot.
     */
    fun isStatusFuture(): Boolean = status == 2

    /**
     * The cached startDate is left out and startDateString is compared instead. This keeps
     * equality independent of whether the date has been parsed yet.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LiveBannerPOJO) return false
        if (id != other.id) return false
        if (disciplineId != other.disciplineId) return false
        if (status != other.status) return false
        if (title != other.title) return false
        if (team1 != other.team1) return false
        if (team2 != other.team2) return false
        if (startDateString != other.startDateString) return false
        if (shareUrl != other.shareUrl) return false
        if (score != other.score) return false
        if (scorePlus != other.scorePlus) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        // Folds the fields in the same order as equals, multiplying by 31 at each step. A null
        // string counts as 0.
        var result = id
        result = 31 * result + disciplineId
        result = 31 * result + status
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (team1?.hashCode() ?: 0)
        result = 31 * result + (team2?.hashCode() ?: 0)
        result = 31 * result + (startDateString?.hashCode() ?: 0)
        result = 31 * result + (shareUrl?.hashCode() ?: 0)
        result = 31 * result + (score?.hashCode() ?: 0)
        result = 31 * result + (scorePlus?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

    class List : ArrayList<LiveBannerPOJO>()

    companion object {
        /**
         * A null list gives an empty result. Otherwise the ids come back in list order, with
         * duplicates kept.
         */
        fun getArrayWithCurrentLiveBannerIds(liveBannerPOJO: kotlin.collections.List<LiveBannerPOJO>?): ArrayList<Int?> {
            val listOfIds = ArrayList<Int?>()
            if (liveBannerPOJO != null) {
                for (i in 0 until liveBannerPOJO.size) {
                    listOfIds.add(liveBannerPOJO[i].id)
                }
            }
            return listOfIds
        }
    }
}

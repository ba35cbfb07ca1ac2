/*
 * Describes one poll with its question, vote count, flags, opinion link and answer options. Gson
 * maps the snake_case keys votes_number, opinion_url and opinion_count onto these camelCase
 * properties, and the options are keyed by int.
 */
package pl.pelbetro.mobile.model.pojo

import android.util.SparseArray
import com.google.gson.annotations.SerializedName

data class PollPOJO(
        var id: Int,
        var articleId: Int?,
        var categoryId: Int?,
        var question: String,
        @SerializedName("votes_number")
        var votesNumber: Int,
        var closed: Boolean = true,
        var showResults: Boolean = true,
        @SerializedName("opinion_url")
        var opinionUrl: String? = null,
        @SerializedName("opinion_count")
        var opinionCount: Int = 0,
        var options: SparseArray<PollOptionPOJO>? = null
)

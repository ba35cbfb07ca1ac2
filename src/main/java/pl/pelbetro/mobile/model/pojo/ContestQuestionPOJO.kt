/*
 * One contest question; JSON key id fills questionId, next to contestId and order.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName

data class ContestQuestionPOJO(
    var contestId: Int = 0,
    var order: Int = 0,
    @SerializedName("id") var questionId: Int = 0,
    var question: String? = null
)

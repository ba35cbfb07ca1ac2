/*
 * Holds one contest mapped to and from JSON with Gson annotations. Snake_case keys are bound
 * through SerializedName, and the other properties match by name. Every property has a default,
 * which also gives the class a no-argument constructor.
 */
package pl.pelbetro.mobile.model.pojo

import android.util.SparseArray
import com.google.gson.annotations.SerializedName

data class ContestPOJO(
    var id: Int = 0,
    var articleId: Int = 0,
    var categoryId: Int = 0,
    var answered: Boolean = false,
    var state: String? = null,
    var title: String? = null,
    var reward: String? = null,
    var details: String? = null,
    @SerializedName("time_range") var timeRange: String? = null,
    @SerializedName("photo_url") var photoUrl: String? = null,
    var winners: String? = null,
    @SerializedName("answers_number") var answersNumber: Int = 0,
    @SerializedName("policy_url") var policyUrl: String? = null,
    @SerializedName("reg_url") var regUrl: String? = null,
    var phone: Boolean = false,
    var pesel: Boolean = false,
    var city: Boolean = false,
    @SerializedName("winners_url") var winnersUrl: String? = null,
    var questions: SparseArray<ContestQuestionPOJO>? = null
) {

    companion object {
        const val STATE_BEFORE = "before"
        const val STATE_CONTINUE = "continue"
        const val STATE_CANCELED = "canceled"
        const val STATE_FINISHED = "finished"

        /**
         * Lists the four state values in the order before, continue, canceled, finished; state
         * itself is a free String, so nothing here forces it to be one of them.
         */
        val STATES_ALL = listOf(
            STATE_BEFORE,
            STATE_CONTINUE,
            STATE_CANCELED,
            STATE_FINISHED
        )
    }
}

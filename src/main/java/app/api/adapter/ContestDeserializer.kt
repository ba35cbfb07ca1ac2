/*
 * Converts one contest JSON object into a ContestPOJO for Gson, rejecting unknown states and
 * filling defaults for optional keys. Scalar fields are read first, then the extended-field flags,
 * then the questions array. All of these are set on a new ContestPOJO at the end. Required keys
 * such as id, name or questions must be present, or the read of that key fails and the parse
 * stops.
 */
package app.api.adapter

import android.util.SparseArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import pl.pelbetro.mobile.model.pojo.ContestPOJO
import pl.pelbetro.mobile.model.pojo.ContestQuestionPOJO
import java.lang.reflect.Type

class ContestDeserializer : JsonDeserializer<ContestPOJO> {

    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): ContestPOJO {
        val obj = jsonElement.asJsonObject
        val id = obj["id"].asInt
        val state = obj["state"].asString
        // An unrecognised state throws JsonParseException, so the whole contest is rejected rather
        // than kept with an unknown state.
        if (!ContestPOJO.STATES_ALL.contains(state)) {
            throw JsonParseException("unknown state")
        }

        // A missing "answered" key counts as false.
        val answered = obj.has("answered") && obj["answered"].asBoolean
        val title = obj["name"].asString
        val reward = obj["reward"].asString
        val details = obj["details"].asString
        // The photo_url, winners and winners_url keys accept both a missing key and an explicit
        // JSON null, and either way the value is null.
        val photoUrl = if (obj.has("photo_url") && !obj["photo_url"].isJsonNull) obj["photo_url"].asString else null
        val timeRange = obj["time_range"].asString
        // A missing answers_number gives 0.
        val answersNumber = if (obj.has("answers_number")) obj["answers_number"].asInt else 0
        val regUrl = obj["reg_url"].asString
        val policyUrl = obj["policy_url"].asString
        val winners = if (obj.has("winners") && !obj["winners"].isJsonNull) obj["winners"].asString else null
        val winnersUrl = if (obj.has("winners_url") && !obj["winners_url"].isJsonNull) obj["winners_url"].asString else null

        val phone: Boolean
        val city: Boolean
        val pesel: Boolean

        // When extended_fields exists, all three flags inside it must be present. When the object
        // is missing, all three flags are false.
        if (obj.has("extended_fields")) {
            val extended = obj["extended_fields"].asJsonObject
            phone = extended["phone"].asBoolean
            city = extended["city"].asBoolean
            pesel = extended["pesel"].asBoolean
        } else {
            phone = false
            city = false
            pesel = false
        }

        // Questions are keyed by their position in the JSON array, not by their id. For example,
        // the second element gets key 1 and order 1 whatever its "id" is, so the array order
        // becomes the display order.
        val questions = SparseArray<ContestQuestionPOJO>()
        val questionsArr = obj["questions"].asJsonArray
        val questionsSize = questionsArr.size()
        for (i in 0 until questionsSize) {
            val questionObj = questionsArr[i].asJsonObject
            val questionPojo = ContestQuestionPOJO()
            // Each question stores its parent contest id, so it can be linked back after being
            // split out.
            questionPojo.contestId = id
            questionPojo.questionId = questionObj["id"].asInt
            questionPojo.question = questionObj["question"].asString
            questionPojo.order = i
            questions.put(i, questionPojo)
        }

        val contest = ContestPOJO()
        contest.id = id
        contest.state = state
        contest.answered = answered
        contest.title = title
        contest.reward = reward
        contest.details = details
        contest.photoUrl = photoUrl
        contest.timeRange = timeRange
        contest.answersNumber = answersNumber
        contest.regUrl = regUrl
        contest.policyUrl = policyUrl
        contest.winners = winners
        contest.questions = questions
        contest.phone = phone
        contest.city = city
        contest.pesel = pesel
        contest.winnersUrl = winnersUrl

        return contest
    }
}

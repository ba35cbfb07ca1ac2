/*
 * Converts one poll JSON object into a PollPOJO for Gson. The scalar fields and the optional
 * opinion link are read first. The options are then collected into a SparseArray keyed by each
 * option's own number.
 */
package app.api.adapter

import android.util.SparseArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import pl.pelbetro.mobile.model.pojo.PollOptionPOJO
import pl.pelbetro.mobile.model.pojo.PollPOJO
import java.lang.reflect.Type

class PollDeserializer : JsonDeserializer<PollPOJO> {

    override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): PollPOJO {

        val obj = jsonElement.asJsonObject
        val id = obj["id"].asInt
        // The JSON carries no values for these two fields, so both are fixed at -1.
        val nid = -1
        val cid = -1
        val question = obj["question"].asString
        val votesNumber = obj["votes_number"].asInt
        val closed = obj["closed"].asBoolean
        val showResults = obj["show_results"].asBoolean

        val poll = PollPOJO(id, nid, cid, question, votesNumber, closed, showResults)
        // If opinion_url is absent, the poll's own values are left unchanged. If it is present but
        // null, opinionUrl becomes null. opinion_count is read only when opinion_url exists.
        if (obj.has("opinion_url")) {
            val opinionUrlJSONElement = obj["opinion_url"]
            val opinionUrl = if (opinionUrlJSONElement.isJsonNull) null else opinionUrlJSONElement.asString
            poll.opinionUrl = opinionUrl
            if (obj.has("opinion_count")) {
                poll.opinionCount = obj["opinion_count"].asInt
            }
        }

        // Options are keyed by their "nr" field, not by array position. If two options share nr 2,
        // the later one replaces the earlier.
        val options = SparseArray<PollOptionPOJO>()
        val optionsArr = obj["options"].asJsonArray
        for (i in 0 until optionsArr.size()) {
            val optionObj = optionsArr[i].asJsonObject
            val nr = optionObj["nr"].asInt
            val votes = optionObj["votes"].asInt
            val option = optionObj["option"].asString
            val percent = optionObj["percent"].asInt
            val answered = optionObj["answered"].asBoolean
            // Each option stores the poll id so it can be linked back to this poll.
            val pollOption = PollOptionPOJO(id, nr, votes, option, percent, answered)
            options.put(pollOption.nr, pollOption)
        }
        poll.options = options

        return poll
    }

}

/*
 * Builds an OptionalPOJO from four arrays under fixed keys. Each array is turned into its own
 * typed list by a separate Gson instance. The keys died, report, sport_live and report_tags must
 * all be present as arrays.
 */
package app.api.adapter

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import pl.pelbetro.mobile.model.pojo.NecroPOJO
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO
import pl.pelbetro.mobile.model.pojo.live.LiveBannerPOJO
import pl.pelbetro.mobile.model.pojo.widget.OptionalPOJO
import pl.pelbetro.mobile.model.pojo.widget.ReportBannerTagPOJO
import java.lang.reflect.Type

class OptionalDeserializer : JsonDeserializer<OptionalPOJO> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OptionalPOJO {
        val optionalPojo = OptionalPOJO()

        // A fresh Gson with default settings is used instead of the passed context. Because of
        // this, the list elements are parsed by plain reflection, without any adapters registered
        // on the caller's Gson.
        val gson = Gson()

        val jsonObject = json.asJsonObject

        // A missing key returns null here, so the asJsonArray call fails and the parse stops.
        optionalPojo.necroPOJOList = gson.fromJson(jsonObject["died"].asJsonArray, NecroPOJO.List::class.java)
        optionalPojo.reportPOJOList = gson.fromJson(jsonObject["report"].asJsonArray, ReportBannerPOJO.List::class.java)
        optionalPojo.livePOJOList = gson.fromJson(jsonObject["sport_live"].asJsonArray, LiveBannerPOJO.List::class.java)
        optionalPojo.reportTagsPOJOList = gson.fromJson(jsonObject["report_tags"].asJsonArray, ReportBannerTagPOJO.List::class.java)

        return optionalPojo
    }
}

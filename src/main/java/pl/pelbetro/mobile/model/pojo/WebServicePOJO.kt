/*
 * Models one web service entry (names, icon, base URLs, type, flags and exclusion lists) and
 * carries it from JSON into Android Parcels and back. Instances come from the JsonObject
 * constructor, or from Gson through the SerializedName keys. They cross process boundaries through
 * writeToParcel and CREATOR, which must handle fields in the same order. Equality and hashing use
 * only fullname, shortname, order, type and bottomBarIndex, so entries that differ only in URLs or
 * flags compare equal.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class WebServicePOJO(
    var fullname: String? = null,
    var shortname: String? = null,
    var icon: String? = null,
    var order: Int = 0,
    @SerializedName("base_url") var baseUrl: ArrayList<String>? = null,
    var type: String? = null,
    var visible: Boolean = true,
    var pinnable: Boolean = true,
    var color: String? = null,
    @SerializedName("ptr_excluded") var ptrExcluded: ArrayList<String>? = null,
    @SerializedName("share_excluded") var shareExcluded: ArrayList<String>? = null,
    @SerializedName("single_item") var singleItem: ArrayList<String>? = null,
    @SerializedName("bottom_bar_index") var bottomBarIndex: Int = 0
) : Parcelable {
    class List : ArrayList<WebServicePOJO>()

    /**
     * The caller supplies order; it is not read from the JSON. fullname, icon, base_url, type and
     * bottom_bar_index must be present, or reading them throws. The other keys fall back to null
     * or true.
     */
    constructor(jsonObject: JsonObject, order: Int = 0) : this() {
        fullname = jsonObject["fullname"].asString
        /**
         * shortname and color become null both when the key is missing and when it holds JSON
         * null.
         */
        shortname = if (jsonObject.has("shortname") && !jsonObject["shortname"].isJsonNull)
            jsonObject["shortname"].asString else null
        icon = jsonObject["icon"].asString
        this.order = order
        val baseUrlArray = jsonObject["base_url"].asJsonArray
        /**
         * Always allocated, so baseUrl is non-null after this constructor. An empty base_url array
         * still leaves it empty, and getPrimaryBaseUrl then throws.
         */
        baseUrl = ArrayList()
        for (i in 0 until baseUrlArray.size()) {
            baseUrl!!.add(baseUrlArray[i].asString)
        }
        type = jsonObject["type"].asString
        /**
         * A missing visible or pinnable key defaults to true, matching the primary constructor.
         */
        visible = if (jsonObject.has("visible")) jsonObject["visible"].asBoolean else true
        pinnable = if (jsonObject.has("pinnable")) jsonObject["pinnable"].asBoolean else true
        color = if (!jsonObject.has("color") || jsonObject["color"].isJsonNull) null else jsonObject["color"].asString
        /**
         * The three exclusion lists stay null rather than empty when their key is absent.
         */
        if (jsonObject.has("ptr_excluded")) {
            val ptrExcludedArray = jsonObject["ptr_excluded"].asJsonArray
            ptrExcluded = ArrayList()
            for (i in 0 until ptrExcludedArray.size()) {
                ptrExcluded!!.add(ptrExcludedArray[i].asString)
            }
        }

        if (jsonObject.has("share_excluded")) {
            val shareExcludedArray = jsonObject["share_excluded"].asJsonArray
            shareExcluded = ArrayList()
            for (i in 0 until shareExcludedArray.size()) {
                shareExcluded!!.add(shareExcludedArray[i].asString)
            }
        }

        if (jsonObject.has("single_item")) {
            val singleItemArray = jsonObject["single_item"].asJsonArray
            singleItem = ArrayList()
            for (i in 0 until singleItemArray.size()) {
                singleItem!!.add(singleItemArray[i].asString)
            }
        }
        bottomBarIndex = jsonObject["bottom_bar_index"].asInt
    }

    companion object {
        const val TYPE_ARTICLES_LIST = "news_lists"
        const val TYPE_WEATHER = "weather"
        const val TYPE_OPINIONS = "opinions"
        const val TYPE_EVENTS = "events"
        const val TYPE_SEARCH = "search"
        const val TYPE_REPORT = "report"
        const val TYPE_ADS = "ads"
        const val TYPE_SPORT = "sport"

        @JvmField
        val CREATOR: Parcelable.Creator<WebServicePOJO> = object : Parcelable.Creator<WebServicePOJO> {
            // Reads fields in exactly the order writeToParcel writes them; reordering either side
            // shifts every later value.
            override fun createFromParcel(parcel: Parcel): WebServicePOJO {
                return WebServicePOJO(
                    fullname = parcel.readString(),
                    shortname = parcel.readString(),
                    icon = parcel.readString(),
                    order = parcel.readInt(),
                    baseUrl = parcel.createStringArrayList(),
                    type = parcel.readString(),
                    visible = parcel.readInt() != 0,
                    pinnable = parcel.readInt() != 0,
                    color = parcel.readString(),
                    ptrExcluded = parcel.createStringArrayList(),
                    shareExcluded = parcel.createStringArrayList(),
                    singleItem = parcel.createStringArrayList(),
                    bottomBarIndex = parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<WebServicePOJO?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fullname)
        parcel.writeString(shortname)
        parcel.writeString(icon)
        parcel.writeInt(order)
        // A null list is written with a marker that makes createStringArrayList return null, so
        // absent lists stay null after the round trip.
        parcel.writeStringList(baseUrl)
        parcel.writeString(type)
        parcel.writeInt(if (visible) 1 else 0)
        parcel.writeInt(if (pinnable) 1 else 0)
        parcel.writeString(color)
        parcel.writeStringList(ptrExcluded)
        parcel.writeStringList(shareExcluded)
        parcel.writeStringList(singleItem)
        parcel.writeInt(bottomBarIndex)
    }

    // Only the identifying fields take part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals a plain WebServicePOJO.
        if (javaClass != other?.javaClass) return false
        other as WebServicePOJO
        if (fullname != other.fullname) return false
        if (shortname != other.shortname) return false
        if (order != other.order) return false
        if (type != other.type) return false
        if (bottomBarIndex != other.bottomBarIndex) return false
        return true
    }

    /**
     * Returns the first base URL and throws when baseUrl is null or empty.
     */
    fun getPrimaryBaseUrl() = baseUrl!![0]

    /**
     * Falls back to fullname when shortname is null.
     */
    fun getShortnameOrFullname() = shortname ?: fullname

    /**
     * Combines the same five fields as equals, with a multiplier of 31, so equal entries hash
     * equally; null strings count as 0.
     */
    override fun hashCode(): Int {
        var result = fullname?.hashCode() ?: 0
        result = 31 * result + (shortname?.hashCode() ?: 0)
        result = 31 * result + order
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + bottomBarIndex
        return result
    }
}

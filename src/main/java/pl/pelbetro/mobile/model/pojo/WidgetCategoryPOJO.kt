/*
 * Holds one widget category, filled either by Gson through the @SerializedName mappings or by hand
 * through the JsonObject constructor. The JsonObject constructor also accepts "show_live" as a
 * number and keeps "options" as raw JSON text. Equality and hashing use only categoryId.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.util.Date

data class WidgetCategoryPOJO(
    @SerializedName("category_id") var categoryId: Int = 0,
    @SerializedName("page_index") var pageIndex: Int = 0,
    var name: String? = null,
    var fullname: String? = null,
    var shortname: String? = null,
    @SerializedName("show_live") var showLive: Boolean = false,
    var lastUpdateDate: Date? = null,
    var type: String? = null,
    var color: String? = null,
    var url: String? = null,
    var options: String? = null
) {

    /**
     * Reads each key directly. If "category_id", "page_index", "name", "fullname", "show_live",
     * "type", "color" or "url" is missing or JSON null, the constructor throws. lastUpdateDate is
     * never set here, so it stays null.
     */
    constructor(jsonObject: JsonObject) : this() {
        categoryId = jsonObject.get("category_id").asInt
        pageIndex = jsonObject.get("page_index").asInt
        name = jsonObject.get("name").asString
        fullname = jsonObject.get("fullname").asString
        shortname = if (jsonObject.has("shortname") && !jsonObject.get("shortname").isJsonNull) {
            jsonObject.get("shortname").asString
        } else {
            null
        }
        // The flag arrives as a number: 1 or any other non-zero value gives true, and 0 gives
        // false.
        showLive = jsonObject.get("show_live").asInt != 0
        type = jsonObject.get("type").asString
        color = jsonObject.get("color").asString
        url = jsonObject.get("url").asString
        options = if (jsonObject.has("options")) {
            // The nested object is kept as its JSON text. A present "options" value that is not an
            // object makes asJsonObject throw.
            jsonObject.get("options").asJsonObject.toString()
        } else {
            null
        }
    }

    /** Wyświetlana nazwa — shortname lub fullname (fallback). */
    val shortnameOrFullname: String?
        get() = shortname ?: fullname

    /**
     * Two categories with the same categoryId are equal even when their names, colors or urls
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (javaClass != other.javaClass) return false
        val that = other as WidgetCategoryPOJO
        return categoryId == that.categoryId
    }

    /**
     * Matches equals, so hashed collections treat instances with the same categoryId as the same
     * entry.
     */
    override fun hashCode(): Int = categoryId

    class List : ArrayList<WidgetCategoryPOJO>()
}

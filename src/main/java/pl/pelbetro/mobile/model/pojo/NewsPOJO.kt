/*
 * Holds one news entry read from JSON by Gson, where the important, new and sponsored flags arrive
 * as integers and the publication date as raw text. The parsed Date is kept apart and stays null
 * until set through the chained setter.
 */
package pl.pelbetro.mobile.model.pojo

import com.google.gson.annotations.SerializedName
import java.util.Date

data class NewsPOJO(val id: Int,
                    val categoryId: Int = 0,
                    val title: String,
                    @SerializedName("photo_url") val photoUrl: String,
                    @SerializedName("comments_number") val commentsNumber: Int = 0,
                    @SerializedName("publicate_date") val publicateString: String,
                    var weight: Int = 0,
                    @SerializedName("is_important") val important: Int,
                    @SerializedName("is_new") val isNew: Int,
                    @SerializedName("is_sponsored") val sponsored: Int,
                    @SerializedName("sponsored_label") val sponsoredLabel: String?,
                    var newest: Boolean,
                    @SerializedName("visible_on_mainpage") val visibleOnLanding: Boolean,
                    var added: Long = 0,
                    @SerializedName("open_in_webview") val openInWebview: Boolean = false,
                    var url: String?
) {
    /**
     * Any nonzero value counts as new: 1 gives true, 0 gives false.
     */
    fun getIsNew(): Boolean {
        return this.isNew != 0
    }

    /**
     * Declared in the body, so equals, hashCode, toString and copy leave it out, and a copy starts
     * with null here.
     */
    private var publicateDate: Date? = null

    fun getPublicateDate(): Date? {
        return publicateDate
    }

    /**
     * Returns this, so the setter can be chained.
     */
    fun setPublicateDate(publicateDate: Date): NewsPOJO {
        this.publicateDate = publicateDate
        return this
    }

    class List: ArrayList<NewsPOJO>()
}

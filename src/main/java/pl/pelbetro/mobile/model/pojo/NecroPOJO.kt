/*
 * Titled item with photo link and comment count; Gson fills it from the JSON keys shown, and it
 * can be passed as a Parcelable.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class NecroPOJO(val id: Int = 0,
                     val title: String,
                     @SerializedName("comments_number") var commentsNumber: Int = 0,
                     @SerializedName("photo_url") var photoUrl: String?): Parcelable {

     /**
      * A non-generic subclass, so its element type can still be read at runtime.
      */
     class List: ArrayList<NecroPOJO?>()
}

/*
 * Report message holding a title and its background and text colors, read from JSON by Gson and
 * passable between Android components as a Parcel or through Java serialization.
 */
package pl.pelbetro.mobile.model.pojo.widget

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ReportMessagePOJO(
    val title: String?,
    @SerializedName("background_color")
    val backgroundColor: String?,
    @SerializedName("text_color")
    val textColor: String?
) : Parcelable, java.io.Serializable {

    class List : ArrayList<ReportMessagePOJO>()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * This order of title, backgroundColor and textColor must match the reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(backgroundColor)
        parcel.writeString(textColor)
    }

    /**
     * The companion is named CREATOR, so the outer class gets the static CREATOR field that
     * Android's Parcelable mechanism looks up to rebuild objects.
     */
    companion object CREATOR : Parcelable.Creator<ReportMessagePOJO> {
        override fun createFromParcel(parcel: Parcel): ReportMessagePOJO {
            return ReportMessagePOJO(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ReportMessagePOJO?> {
            return arrayOfNulls(size)
        }
    }
}

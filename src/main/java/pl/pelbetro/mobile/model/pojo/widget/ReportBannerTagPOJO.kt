/*
 * Banner tag holding a name, color and url that Android can pass between components in a Parcel,
 * with writing and reading in the same field order.
 */
package pl.pelbetro.mobile.model.pojo.widget

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class ReportBannerTagPOJO(
    val name: String?,
    val color: String?,
    val url: String?
) : Parcelable {

    /**
     * Concrete subclass of ArrayList that gives a list of tags its own non-generic type.
     */
    class List : ArrayList<ReportBannerTagPOJO>()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(color)
        parcel.writeString(url)
    }

    companion object CREATOR : Parcelable.Creator<ReportBannerTagPOJO> {
        override fun createFromParcel(parcel: Parcel): ReportBannerTagPOJO {
            // Reads the three strings back in the order writeToParcel wrote them: name, color,
            // url.
            return ReportBannerTagPOJO(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ReportBannerTagPOJO?> {
            return arrayOfNulls(size)
        }
    }
}

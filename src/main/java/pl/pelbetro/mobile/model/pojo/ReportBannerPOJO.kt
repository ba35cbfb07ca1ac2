/*
 * Holds one report banner's data, with Gson filling the snake_case JSON keys named in
 * @SerializedName, and lets the banner be passed between Android components as a Parcelable.
 * writeToParcel writes the fourteen fields in a fixed order, and Creator.createFromParcel reads
 * them back in that same order, so the two must change together. dateAsCalendar parses the date
 * string again on each access. The companion exposes CREATOR and a helper that collects banner
 * ids.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReportBannerPOJO @JvmOverloads constructor(
        val id: Int = 0,
        var order: Int = -1,
        var title: String? = null,
        var time: String? = null,
        var important: Int = 0,
        var lastUpdated: Long = 0,
        var date: String = "",
        var url : String? = null,

        @SerializedName(value = "url_scroll_to")
        var urlScrollTo : String? = null,

        @SerializedName(value = "photo_count")
        var photoCount: Int = 0,

        @SerializedName(value = "video_count")
        var videoCount: Int = 0,

        @SerializedName(value = "opinion_count")
        var opinionCount: Int = 0,

        @SerializedName(value = "header_name")
        var headerName: String? = null,

        @SerializedName(value = "url_more")
        var urlMore: String? = null
) : Parcelable {

    /**
     * Parses date in yyyy-MM-dd HH:mm:ss form using the device locale. On a ParseException, such
     * as from the default empty string, it returns the current time, so callers cannot tell a bad
     * date from now.
     */
    val dateAsCalendar: Calendar
        get() {
            var calendar: Calendar
            try {
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val dataDate = simpleDateFormat.parse(date)
                calendar = Calendar.getInstance()
                // If the parse yields no Date, the calendar keeps the current time from
                // getInstance.
                if (dataDate != null) {
                    calendar.time = dataDate
                }
            } catch (e: ParseException) {
                calendar = Calendar.getInstance()
            }

            return calendar
        }


    /**
     * Any non-zero value counts as important: 1 or 2 give true and only 0 gives false.
     */
    val isImportant: Boolean
        get() = important != 0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the argument order in Creator.createFromParcel, or values
     * land in the wrong fields.
     */
    override fun writeToParcel(_out: Parcel, i: Int) {
        _out.writeInt(id)
        _out.writeInt(order)
        _out.writeString(title)
        _out.writeString(time)
        _out.writeInt(important)
        _out.writeLong(lastUpdated)
        _out.writeString(date)
        _out.writeString(url)
        _out.writeString(urlScrollTo)
        _out.writeInt(photoCount)
        _out.writeInt(videoCount)
        _out.writeInt(opinionCount)
        _out.writeString(headerName)
        _out.writeString(urlMore)
    }


    /**
     * Gives a named, non-generic type for a list of banners.
     */
    class List : ArrayList<ReportBannerPOJO>()

    class Creator : Parcelable.Creator<ReportBannerPOJO> {
        override fun createFromParcel(_in: Parcel): ReportBannerPOJO {
            // The seventh read uses !! because date is non-nullable, and writeToParcel always
            // writes it as a non-null string.
            return ReportBannerPOJO(
                    _in.readInt(),
                    _in.readInt(),
                    _in.readString(),
                    _in.readString(),
                    _in.readInt(),
                    _in.readLong(),
                    _in.readString()!!,
                    _in.readString(),
                    _in.readString(),
                    _in.readInt(),
                    _in.readInt(),
                    _in.readInt(),
                    _in.readString(),
                    _in.readString()
            )
        }

        override fun newArray(size: Int): Array<ReportBannerPOJO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReportBannerPOJO> = Creator()

        /**
         * Returns the ids in list order and keeps duplicates. A null or empty list gives an empty
         * result.
         */
        fun getArrayWithReportIds(reportPOJO: kotlin.collections.List<ReportBannerPOJO>?): ArrayList<Int> {
            val arrayList = ArrayList<Int>()
            if (reportPOJO != null) {
                for (i in reportPOJO.indices) {
                    arrayList.add(reportPOJO[i].id)
                }
            }
            return arrayList
        }
    }
}

/*
 * Describes a calendar micro-action: one or more events that share a title, description and
 * location, each with its own begin and end time in milliseconds. Gson fills the fields from JSON.
 * The Parcel constructor and writeToParcel carry them between components, so both must keep the
 * same field order after the base-class fields. validate demands paired times, and getOptions
 * turns each pair into a labelled option that opens the system calendar's insert screen, prefilled
 * with that event.
 */
package pl.pelbetro.mobile.model.microaction

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.provider.CalendarContract
import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.util.Date

/**
 * Klasa reprezentująca wywołanie kalendarza jako przycisk microAction.

 */

@SuppressLint("ParcelCreator")
class MicroActionCalendar : MicroAction {

    /**
     * Tablica czasu rozpoczęcia (w ms)
     */
    @SerializedName("begin")
    private var begin: LongArray = longArrayOf()

    /**
     * Tablica czasu zakończenia (w ms)
     */
    @SerializedName("end")
    private var end: LongArray = longArrayOf()

    /**
     * Czy wywołane zdarzenie będzie miało określone godziny
     */
    @SerializedName("withHours")
    var isWithHours = true
        private set

    /**
     * Nazwa wydarzenia
     */
    @SerializedName("title")
    var eventTitle: String? = null
        private set

    /**
     * Opis wydarzenia
     */
    @SerializedName("description")
    var description: String? = null
        private set

    /**
     * Lokalizacja wydarzenia, adres
     */
    @SerializedName("location")
    var location: String? = null
        private set

    constructor() : super()

    constructor(`in`: Parcel) : super(`in`) {
        eventTitle = `in`.readString()
        description = `in`.readString()
        // A null array read from the parcel becomes empty, so begin and end are never null and
        // validate can compare their sizes directly.
        begin = `in`.createLongArray() ?: longArrayOf()
        end = `in`.createLongArray() ?: longArrayOf()
        isWithHours = `in`.readByte().toInt() != 0
        location = `in`.readString()
    }

    fun getBegin(): LongArray {
        return begin
    }

    fun getEnd(): LongArray {
        return end
    }

    /**
     * Replaces the begin times and returns this for chaining. The caller must keep the end times
     * the same length, since validate fails when the lengths differ.
     */
    fun setBegin(begin: LongArray): MicroAction {
        this.begin = begin
        return this
    }

    fun setEnd(end: LongArray): MicroAction {
        this.end = end
        return this
    }

    /**
     * Valid only with at least one event and exactly one end per begin: two begins with two ends
     * pass, while two begins with one end fail.
     */
    override fun validate(): Boolean {
        return begin.isNotEmpty() && begin.size == end.size
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(eventTitle)
        dest.writeString(description)
        dest.writeLongArray(begin)
        dest.writeLongArray(end)
        dest.writeByte((if (isWithHours) 1 else 0).toByte())
        dest.writeString(location)
    }

    /**
     * One option per begin/end pair, each adding that event to the calendar.
     */
    override fun getOptions(): List<Option> {
        // Timed events show the date plus a short time, and all-day events show the date only. The
        // same flag sets EXTRA_EVENT_ALL_DAY below.
        val format = if (isWithHours) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) else DateFormat.getDateInstance(DateFormat.MEDIUM)
        // Indices past the end of the end array are dropped, so three begins with two ends give
        // two options.
        return begin.indices.filter { it < end.size }.map { i ->
            val intent = Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin[i])
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end[i])
                    .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, !isWithHours)
                    .putExtra(CalendarContract.Events.TITLE, eventTitle)
                    .putExtra(CalendarContract.Events.DESCRIPTION, description)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
            Option(format.format(Date(begin[i])) + " – " + format.format(Date(end[i])), intent)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MicroActionCalendar> = object : Parcelable.Creator<MicroActionCalendar> {
            override fun createFromParcel(source: Parcel): MicroActionCalendar {
                return MicroActionCalendar(source)
            }

            override fun newArray(size: Int): Array<MicroActionCalendar?> {
                return arrayOfNulls(size)
            }
        }
    }
}

package pl.pelbetro.mobile.model.microaction

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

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
    var title: String? = null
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

    /**
     * Reads in the same order as writeToParcel; a null array read from the parcel becomes an empty
     * one, which validate then rejects.
     */
    constructor(`in`: Parcel) : super(`in`) {
        title = `in`.readString()
        description = `in`.readString()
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
     * Returns the base type so calls can be chained on a MicroAction reference.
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
     * Each begin time needs a matching end time by index, so both arrays must be the same non-zero
     * length; for example two begins and one end is rejected.
     */
    override fun validate(): Boolean {
        return begin.isNotEmpty() && begin.size == end.size
    }

    /**
     * The base fields are written first, so this order must stay in step with the Parcel
     * constructor above.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeLongArray(begin)
        dest.writeLongArray(end)
        dest.writeByte((if (isWithHours) 1 else 0).toByte())
        dest.writeString(location)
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

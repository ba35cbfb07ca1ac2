/*
 * Holds one poll answer option and converts it to and from an Android Parcel. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so both must change
 * together.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcel
import android.os.Parcelable

data class PollOptionPOJO(
        var pollId: Int,
        val nr: Int,
        var votes: Int,
        val option: String,
        var percent: Int,
        var answered: Boolean
) : Parcelable {

    /**
     * The option string must not be null, or the !! throws. Any non-zero final int restores
     * answered as true.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt() != 0) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pollId)
        parcel.writeInt(nr)
        parcel.writeInt(votes)
        parcel.writeString(option)
        parcel.writeInt(percent)
        // The flag is written as 1 or 0, and the != 0 check in the parcel constructor decodes it.
        parcel.writeInt(if (answered) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's Parcelable contract finds this companion by the name CREATOR to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<PollOptionPOJO> {
        override fun createFromParcel(parcel: Parcel): PollOptionPOJO {
            return PollOptionPOJO(parcel)
        }

        override fun newArray(size: Int): Array<PollOptionPOJO?> {
            return arrayOfNulls(size)
        }
    }
}

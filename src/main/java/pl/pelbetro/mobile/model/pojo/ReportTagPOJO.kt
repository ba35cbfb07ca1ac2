/*
 * Holds a tag's id and name. It is Parcelable, and it is also Serializable so that
 * ReportTagPOJO.List can be written with writeSerializable by ReportConfigLivePOJO.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class ReportTagPOJO(
        val id : Int,
        val name : String) : Parcelable, java.io.Serializable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(_out: Parcel, i: Int) {
        _out.writeInt(id)
        _out.writeString(name)
    }

    /**
     * Extends java.util.ArrayList, which is Serializable, so the list can travel whole through
     * writeSerializable.
     */
    class List : ArrayList<ReportTagPOJO>()

    class Creator : Parcelable.Creator<ReportTagPOJO> {
        override fun createFromParcel(_in: Parcel): ReportTagPOJO {
            return ReportTagPOJO(
                    _in.readInt(),
                    _in.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ReportTagPOJO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReportTagPOJO> = Creator()
    }
}

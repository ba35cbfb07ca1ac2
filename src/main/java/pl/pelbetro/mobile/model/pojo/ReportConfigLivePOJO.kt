/*
 * Groups live-report messages and tags into one Parcelable. Both lists go through
 * writeSerializable and come back through readSerializable with a cast, messages first and tags
 * second. Each list and its elements must therefore be Java-serializable.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcel
import android.os.Parcelable

import pl.pelbetro.mobile.model.pojo.widget.ReportMessagePOJO

data class ReportConfigLivePOJO(
        val messages : ReportMessagePOJO.List,
        val tags : ReportTagPOJO.List
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(_out: Parcel, i: Int) {
        _out.writeSerializable(messages)
        _out.writeSerializable(tags)
    }

    class Creator : Parcelable.Creator<ReportConfigLivePOJO> {
        override fun createFromParcel(_in: Parcel): ReportConfigLivePOJO {
            return ReportConfigLivePOJO(
                    _in.readSerializable() as ReportMessagePOJO.List,
                    _in.readSerializable() as ReportTagPOJO.List
            )
        }

        override fun newArray(size: Int): Array<ReportConfigLivePOJO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReportConfigLivePOJO> = Creator()
    }

}

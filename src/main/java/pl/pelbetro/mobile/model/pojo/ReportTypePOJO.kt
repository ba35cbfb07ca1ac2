/*
 * Carries a report type (id, name, url, optional default flag, phrase list) across Android Parcel
 * boundaries. writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads
 * them back in that same order, so a change to one must be mirrored in the other.
 */
package pl.pelbetro.mobile.model.pojo

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class ReportTypePOJO(
        val id: Int,
        val name: String?,
        var url: String?,
        var default: Boolean?,
        val phrases: java.util.ArrayList<String>?) : Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeString(name)
    parcel.writeString(url)
    // a presence flag, followed by the value only when it is set
    val default = this.default
    // For example, null writes just 0, true writes 1 then 1, and false writes 1 then 0; the reader
    // only reads the second int when the first is non-zero.
    if (default == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeInt(if (default) 1 else 0)
    }
    parcel.writeStringList(phrases)
  }

  /**
   * Every override here only calls super, so this list behaves exactly like an ArrayList of report
   * types.
   */
  class List : ArrayList<ReportTypePOJO>() {
    override fun remove(element: ReportTypePOJO): Boolean {
      return super.remove(element)
    }

    override fun removeAt(index: Int): ReportTypePOJO {
      return super.removeAt(index)
    }

    override val size: Int
      get() = super.size

    override fun contains(element: ReportTypePOJO): Boolean {
      return super.contains(element)
    }

    override fun indexOf(element: ReportTypePOJO): Int {
      return super.indexOf(element)
    }

    override fun lastIndexOf(element: ReportTypePOJO): Int {
      return super.lastIndexOf(element)
    }
  }

  class Creator : Parcelable.Creator<ReportTypePOJO> {
    override fun createFromParcel(parcel: Parcel): ReportTypePOJO {
      // Kotlin evaluates these arguments left to right, which matches the write order: id, name,
      // url, the default flag, then phrases.
      return ReportTypePOJO(parcel.readInt(), parcel.readString(), parcel.readString(),
          if (parcel.readInt() == 0) null else parcel.readInt() != 0,
          parcel.createStringArrayList())
    }

    override fun newArray(size: Int): Array<ReportTypePOJO?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<ReportTypePOJO> = Creator()
  }
}

package pl.pelbetro.mobile.model.microaction

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import app.util2.TextFormatter
import com.google.gson.annotations.SerializedName
import pl.pelbetro.mobile.R

/**
 * Klasa reprezentująca pojedynczy microAction.
 */
@SuppressLint("ParcelCreator")
open class MicroAction : Parcelable {

    /**
     * Typ akcji {@see #TYPES_ALL}
     */
    @SerializedName("type")
    var type: String? = null
        private set

    @SerializedName("icon")
    private var iconType: String? = null

    /**
     * Tekst wyświetlany obok przycisku
     */
    @SerializedName("label")
    var label: String? = null
        private set

    /**
     * Określa czy przycisk powinien zostać wyróżniony
     */
    @SerializedName("main")
    var isMain: Boolean = false
        private set

    /**
     * Identyfikator, po którym odnajdywana jest odsłonięta wersja akcji
     */
    @SerializedName("tag")
    var tag: String? = null
        private set

    constructor()

    constructor(`in`: Parcel) {
        type = `in`.readString()
        iconType = `in`.readString()
        label = `in`.readString()
        isMain = `in`.readByte().toInt() != 0
        tag = `in`.readString()
    }

    fun getTitle(): String? = label

    @DrawableRes
    fun getIconRes(): Int = getIconTypeRes()

    /**
     * What the user can pick from. Only a revealed action, parsed into its subclass, has any; an
     * action without options is revealed first.
     */
    open fun getOptions(): List<Option> = emptyList()

    /**
     * One thing the action can do: its label for the picker and the intent that does it.
     */
    class Option(val label: String, private val intent: Intent) {
        fun perform(activity: Activity) {
            activity.startActivity(intent)
        }
    }

    @DrawableRes
    fun getIconTypeRes(): Int {
        // An explicit icon wins only when it is in the map; otherwise the icon for the action type
        // is used. If neither is mapped, the !! throws, so isValid can fail with an exception
        // instead of returning false.
        return (TYPES_ICON_MAP[iconType] ?: -1).takeIf { it >= 0 } ?: TYPES_ICON_MAP.get(type)!!
    }

    /**
     * Określa czy microAction jest poprawny, czy można go wyświetlić
     *
     * @return true jeśli jest poprawny
     */
    fun isValid(): Boolean {
        // The order matters: type is checked against TYPES_ALL before getIconTypeRes runs, so a
        // known type always has a fallback icon and the !! there cannot throw from this path.
        return TextFormatter.hasText(type)
                && TYPES_ALL.contains(type)
                && TextFormatter.hasText(label)
                && getIconTypeRes() > 0
                && validate()
    }

    /**
     * Metoda walidująca bezpośrednio model
     * @return true jeśli model jest prawidłowy, w zależności od typu akcji
     */
    open fun validate(): Boolean {
        return true
    }

    /**
     * Field order must match the Parcel constructor exactly, and subclasses append their fields
     * after these five.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(iconType)
        dest.writeString(label)
        dest.writeByte((if (isMain) 1 else 0).toByte())
        dest.writeString(tag)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Typy przycisków, które mogą przyjmować akcje domyślną
         */
        const val TYPE_CALENDAR = "calendar"
        const val TYPE_CONTACT = "contact"
        const val TYPE_URL = "url"

        const val TYPE_CALL = "call"
        const val TYPE_MAIL = "mail"
        const val TYPE_LOCATION = "location"

        /**
         * Typy przycisków, które mogą posiadać domyślną ikonkę
         * Jeśli wywołanie posiada swoją ikonkę to stosuje ja zamiast tej domyślnej dla akcji.
         */
        private const val ICON_TYPE_ADD = "add"
        private const val ICON_TYPE_REPORT = "report"
        private const val ICON_TYPE_RATE = "rate"

        private val TYPES_ICON_MAP = object : HashMap<String, Int>() {
            init {
                put(TYPE_CALENDAR, R.drawable.ico_micro_action_calendar)
                put(TYPE_CONTACT, R.drawable.ico_micro_action_contact)
                put(TYPE_URL, R.drawable.ico_micro_action_url)
                put(TYPE_CALL, R.drawable.ico_micro_action_call)
                put(TYPE_MAIL, R.drawable.ico_micro_action_mail)
                put(TYPE_LOCATION, R.drawable.ico_micro_action_location)
                put(ICON_TYPE_ADD, R.drawable.ico_micro_action_add)
                put(ICON_TYPE_REPORT, R.drawable.ico_micro_action_report)
                put(ICON_TYPE_RATE, R.drawable.ico_micro_action_rate)
            }
        }

        /**
         * The only type values isValid accepts; a type outside this list makes the action invalid
         * regardless of its subclass fields.
         */
        private val TYPES_ALL = object : ArrayList<String>() {
            init {
                add(TYPE_CALENDAR)
                add(TYPE_CONTACT)
                add(TYPE_URL)
                add(TYPE_CALL)
                add(TYPE_MAIL)
                add(TYPE_LOCATION)
            }
        }

        /**
         * True when every action has a tag and no two share one.
         */
        fun hasUniqueTags(actions: ArrayList<MicroAction>): Boolean {
            return actions.all { TextFormatter.hasText(it.tag) } && actions.map { it.tag }.toSet().size == actions.size
        }

        /**
         * Zewnętrzny creator wymagany przez parceler
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MicroAction> = object : Parcelable.Creator<MicroAction> {
            override fun createFromParcel(source: Parcel): MicroAction {
                return MicroAction(source)
            }

            override fun newArray(size: Int): Array<MicroAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}

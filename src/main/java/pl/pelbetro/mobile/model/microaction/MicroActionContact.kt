/*
 * Describes a contact micro-action with a name, an e-mail and a phone number. The Parcel
 * constructor reads these fields in the same order that writeToParcel writes them, after the base
 * fields. validate requires a name and at least one usable way to reach the person. getOptions
 * offers a single option that opens the system's add-contact screen, prefilled with all three
 * values.
 */
package pl.pelbetro.mobile.model.microaction

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.provider.ContactsContract
import android.util.Patterns
import app.util2.TextFormatter
import com.google.gson.annotations.SerializedName

/**
 * Klasa reprezentująca wywołanie kontaktu jako przycisk microAction.
 *
 */

@SuppressLint("ParcelCreator")
class MicroActionContact : MicroAction {

    /**
     * Nazwa kontaktu
     */
    @SerializedName("name")
    var name: String? = null
        private set

    /**
     * E-mail kontaktu
     */
    @SerializedName("mail")
    var mail: String? = null
        private set

    /**
     * Numer telefonu kontaktu
     */
    @SerializedName("phone")
    var phone: String? = null
        private set

    constructor() : super()

    constructor(`in`: Parcel) : super(`in`) {
        name = `in`.readString()
        mail = `in`.readString()
        phone = `in`.readString()
    }

    public override fun validate(): Boolean {
        // The e-mail pattern is only tried when hasText passes for mail.
        val isMailValid = TextFormatter.hasText(mail) && Patterns.EMAIL_ADDRESS.matcher(mail).matches()
        // A phone passes if it matches the platform PHONE pattern or, failing that, a digits-only
        // check. A null phone makes the second test false rather than throwing.
        val isPhoneValid = if (TextFormatter.hasText(phone) && Patterns.PHONE.matcher(phone).matches()) true else phone?.matches("[0-9]+".toRegex()) == true
        return TextFormatter.hasText(name) && (isMailValid || isPhoneValid)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(name)
        dest.writeString(mail)
        dest.writeString(phone)
    }

    /**
     * A single option that adds the contact.
     */
    override fun getOptions(): List<Option> {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, mail)
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
        // The option is labelled with the name, or with an empty string when the name is null.
        return listOf(Option(name ?: "", intent))
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MicroActionContact> = object : Parcelable.Creator<MicroActionContact> {
            override fun createFromParcel(source: Parcel): MicroActionContact {
                return MicroActionContact(source)
            }

            override fun newArray(size: Int): Array<MicroActionContact?> {
                return arrayOfNulls(size)
            }
        }
    }
}

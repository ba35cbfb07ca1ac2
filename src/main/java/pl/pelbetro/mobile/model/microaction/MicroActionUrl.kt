/*
 * Describes a micro-action that holds a list of target strings whose meaning depends on the base
 * type: web pages, tel: numbers, mailto: recipients or geo: places. validate checks every entry
 * against the rule for its type. getOptions turns each entry into an option with a readable label
 * and a matching system intent. The array travels through a Parcel after the base-class fields,
 * written and read in the same order.
 */
package pl.pelbetro.mobile.model.microaction

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Patterns
import com.google.gson.annotations.SerializedName

/**
 * Klasa reprezentująca wywołanie strony jako przycisk microAction.
 *
 */

@SuppressLint("ParcelCreator")
class MicroActionUrl : MicroAction {

    @SerializedName("url")
    var url: Array<String>? = null
        private set

    constructor() : super()

    constructor(`in`: Parcel) : super(`in`) {
        url = `in`.createStringArray()
    }

    fun setUrl(url: Array<String>?): MicroAction {
        this.url = url
        return this
    }

    public override fun validate(): Boolean {
        // An absent or empty list is never valid, so a valid action always yields at least one
        // option.
        if (url == null || url!!.isEmpty()) {
            return false
        }

        // Types other than url, call, mail and location, including calendar and contact, fall to
        // the else branch and fail.
        when (type!!) {
            MicroAction.TYPE_URL -> {
                for (url_ in url!!) {
                    if (!Patterns.WEB_URL.matcher(url_).matches()) {
                        return false
                    }
                }
            }
            MicroAction.TYPE_CALL -> {
                for (url_ in url!!) {
                    if (!url_.startsWith("tel:")) {
                        return false
                    }
                    // After tel: is stripped, the number passes if it is all digits or matches the
                    // platform PHONE pattern.
                    val url = url_.replaceFirst("tel:".toRegex(), "")
                    if (!url.matches("[0-9]+".toRegex()) && !Patterns.PHONE.matcher(url_.replaceFirst("tel:".toRegex(), "")).matches()) {
                        return false
                    }
                }
            }
            MicroAction.TYPE_MAIL -> {
                for (url_ in url!!) {
                    if (!url_.startsWith("mailto:")) {
                        return false
                    }
                    var url1 = url_.replaceFirst("mailto:".toRegex(), "")
                    // Any query after ?, such as a subject, is cut off before the address is
                    // checked.
                    if (url1.contains("?")) {
                        val dataArr = url1.split("\\?".toRegex()).toTypedArray()
                        url1 = dataArr[0]
                    }
                    if (!Patterns.EMAIL_ADDRESS.matcher(url1).matches()) {
                        return false
                    }
                }
            }
            MicroAction.TYPE_LOCATION -> {
                for (url_ in url!!) {
                    if (!(url_.startsWith("geo:") && url_.contains("q="))) {
                        return false
                    }
                }
            }
            else -> return false
        }
        return true
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeStringArray(url)
    }

    /**
     * One option per entry: dial a number, write a mail, show a place or open a page.
     */
    override fun getOptions(): List<Option> {
        return url.orEmpty().map { entry ->
            when (type) {
                MicroAction.TYPE_CALL -> Option(entry.removePrefix("tel:"), Intent(Intent.ACTION_DIAL, Uri.parse(entry)))
                MicroAction.TYPE_MAIL -> Option(entry.removePrefix("mailto:").substringBefore("?"), Intent(Intent.ACTION_SENDTO, Uri.parse(entry)))
                // The label is the decoded q value up to the next &: geo:0,0?q=Old%20Town&z=15
                // gives Old Town.
                MicroAction.TYPE_LOCATION -> Option(Uri.decode(entry.substringAfter("q=").substringBefore("&")), Intent(Intent.ACTION_VIEW, Uri.parse(entry)))
                else -> Option(entry, Intent(Intent.ACTION_VIEW, Uri.parse(if (entry.contains("://")) entry else "http://$entry")))
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Zewnętrzny creator wymagany przez parceler
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MicroActionUrl> = object : Parcelable.Creator<MicroActionUrl> {
            override fun createFromParcel(source: Parcel): MicroActionUrl {
                return MicroActionUrl(source)
            }

            override fun newArray(size: Int): Array<MicroActionUrl?> {
                return arrayOfNulls(size)
            }
        }
    }
}

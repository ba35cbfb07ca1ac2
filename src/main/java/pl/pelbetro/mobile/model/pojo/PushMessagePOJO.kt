/*
 * Holds a push notification parsed from an FCM JSON answer, carries it between components as a
 * Parcelable, and turns it into an Intent that opens the screen its redirect points to.
 * parseFCMPushAnswer fills the fields from the "push" and optional "redirect" objects, and
 * getIntentForType later reads type, typeId and url to pick the target activity. writeToParcel and
 * CREATOR must write and read the twelve fields in the same order, or fields will be read back
 * into the wrong properties. The nested List is an ArrayList whose overrides only delegate to the
 * superclass.
 */
package pl.pelbetro.mobile.model.pojo

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import app.config.UrlRouter
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import pl.pelbetro.mobile.activity.ArticleSingleActivity
import pl.pelbetro.mobile.activity.SplashscreenActivity
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity
import pl.pelbetro.mobile.activity.webview.TrafficWebActivity

/**
 * typeId stays -1 when the redirect is not shown or absent; every field is mutable, and
 * parseFCMPushAnswer sets most of them after construction.
 */
data class PushMessagePOJO @JvmOverloads constructor(var pushId: Int, var message: String? = null, var type: String? = null, var show: Boolean = false, var typeId: Int = -1, var priority: Boolean = false, var url: String? = null,
                           var redirected: Boolean = false,
                           @SerializedName("send_date")
                           var sendDate: String? = null,
                           var category: Int = 0,
                           var opened: Boolean = false,
                           @SerializedName("production_test")
                           var productionTest: Boolean = false) : Parcelable {

    @JvmOverloads
    fun getIntentForType(ctx: Context, mayReturnNull: Boolean, redirectOnly: Boolean=false) : Intent? {
        var intent: Intent? = null

        // Fallback target, kept when the report service is missing or the type is unknown.
        intent = Intent(ctx, SplashscreenActivity::class.java)

        if (PushMessagePOJO.REDIRECT_TYPE_NEWS.equals(type))
        {
            intent = Intent(ctx, ArticleSingleActivity::class.java)
            intent!!.putExtra("articleId", typeId)
        }
        else
            if (PushMessagePOJO.REDIRECT_TYPE_RAPORT.equals(type))
            {
                val service = UrlRouter.getServiceByType( ctx, PushMessagePOJO.REDIRECT_TYPE_RAPORT)
                // Only the first base URL of the service is used to build the link.
                if (service != null && service.baseUrl!!.size > 0) //redirect service was found, we try to link directly to report
                {
                    val preparedUrl = if (redirectOnly) TrafficWebActivity.prepareShowSingleReportLink( service.baseUrl!![0], typeId) else TrafficWebActivity.prepareScrollToLink( service.baseUrl!![0], typeId)
                    intent = ServiceWebActivity.createIntent( ctx, service, preparedUrl)

                }
            }
            else if (PushMessagePOJO.REDIRECT_TYPE_URL.equals(type))
            {

                // The router's result replaces the splash fallback, so a null from it is carried
                // forward.
                intent = UrlRouter.createIntentForUrl( ctx, url)

            }
            else if (mayReturnNull)
            {
                return null
            }

        // A null intent is handed back to the caller only when the caller allows it.
        if (intent == null && mayReturnNull) return null

        // Redirect-only callers get the bare intent, without the unique action, the self extra or
        // the new-task flag.
        if (redirectOnly) return intent

        // A time-based action makes each intent differ in Intent.filterEquals, so PendingIntents
        // built from different pushes are not merged.
        intent!!.setAction("" + System.currentTimeMillis())
        // Attaches this push under the key "PushMessagePOJO", so the receiving activity can
        // rebuild it through CREATOR.
        intent!!.putExtra(PushMessagePOJO::class.java!!.getSimpleName(), this)
        // Needed to start an activity from a non-Activity context such as a service.
        intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return intent

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as 1 or 0 ints; this order must match createFromParcel exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.pushId)
        dest.writeString(this.message)
        dest.writeString(this.type)
        dest.writeInt(if (this.show) 1 else 0)
        dest.writeInt(this.typeId)
        dest.writeInt(if (this.priority) 1 else 0)
        dest.writeString(this.url)
        dest.writeInt(if (this.redirected) 1 else 0)
        dest.writeString(this.sendDate)
        dest.writeInt(this.category)
        dest.writeInt(if (this.opened) 1 else 0)
        dest.writeInt(if (this.productionTest) 1 else 0)
    }

    class List : java.util.ArrayList<PushMessagePOJO>() {
        override fun remove(element: PushMessagePOJO): Boolean {
            return super.remove(element)
        }

        override fun removeAt(index: Int): PushMessagePOJO {
            return super.removeAt(index)
        }

        override val size: Int
            get() = super.size

        override fun contains(element: PushMessagePOJO): Boolean {
            return super.contains(element)
        }

        override fun indexOf(element: PushMessagePOJO): Int {
            return super.indexOf(element)
        }

        override fun lastIndexOf(element: PushMessagePOJO): Int {
            return super.lastIndexOf(element)
        }
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushMessagePOJO> = object : Parcelable.Creator<PushMessagePOJO> {
            override fun createFromParcel(source: Parcel): PushMessagePOJO {
                // Reads in writeToParcel order; any nonzero int becomes true.
                return PushMessagePOJO(source.readInt(), source.readString(), source.readString(),
                        source.readInt() != 0, source.readInt(), source.readInt() != 0, source.readString(),
                        source.readInt() != 0, source.readString(), source.readInt(), source.readInt() != 0,
                        source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<PushMessagePOJO?> {
                return arrayOfNulls(size)
            }
        }


        const val REDIRECT_TYPE_URL = "url"
        private val REDIRECT_TYPE_NEWS = "news"
        private val REDIRECT_TYPE_RAPORT = "report"

        /**
         * Requires push.id (a numeric string) and push.alert; if either is missing or malformed,
         * the outer catch returns null. Each optional field has its own try, so one bad value
         * keeps its default without dropping the push. In "redirect", a type also requires "show",
         * and id_type is read only when show is true. For example, {type:"news", show:false} gives
         * typeId -1.
         */
        fun parseFCMPushAnswer(json: JsonObject): PushMessagePOJO? {
            try {
                val notification = json.getAsJsonObject("push")
                val push = PushMessagePOJO(Integer.parseInt(notification.get("id").asString), notification.get("alert").asString)

                try {
                    if (notification.has("priority")) {
                        push.priority = notification.get("priority").asBoolean
                    }
                } catch (e: Exception) {

                }

                try {
                    if (notification.has("send_date")) {
                        push.sendDate = notification.get("send_date").asString
                    }
                } catch (e: Exception) {

                }

                try {
                    if (notification.has("category")) {
                        push.category = notification.get("category").asInt
                    }
                } catch (e: Exception) {

                }

                try {
                    if (notification.has("opened")) {
                        push.opened = notification.get("opened").asBoolean
                    }
                } catch (e: Exception) {

                }


                if (json.has("redirect")) {
                    // Marked as redirected even when the redirect object has no type.
                    push.redirected = true
                    val redirect = json.getAsJsonObject("redirect")
                    if (redirect.has("type")) {
                        push.type = redirect.get("type").asString
                        push.show = redirect.get("show").asBoolean
                        push.typeId = if (push.show) redirect.get("id_type").asInt else -1
                        if (redirect.has("payload")) {
                            val payload = redirect.getAsJsonObject("payload")
                            if (payload.has("url")) {
                                push.url = payload.get("url").asString
                            }
                        }
                    }
                }

                return push
            } catch (e: Exception) {
                return null
            }

        }
    }
}

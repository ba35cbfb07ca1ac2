package app.core.common.util

import android.app.Activity
import android.content.Context
import android.view.MenuItem
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonParser
import pl.pelbetro.mobile.model.microaction.MicroAction
import pl.pelbetro.mobile.model.microaction.MicroActionCalendar
import pl.pelbetro.mobile.model.microaction.MicroActionContact
import pl.pelbetro.mobile.model.microaction.MicroActionUrl

/**
 * Reads the micro actions a web page hands over and wires their buttons. A page first sends its
 * actions without their details (the hidden list); clicking one asks the page to reveal them, and
 * the revealed action offers the options the user picks from.
 */
class MicroActionManager {

    /**
     * Implemented by the screen showing the actions.
     */
    interface MicroActionListener {
        fun revealMicroActions(action: MicroAction)

        fun showMicroActionPicker(action: MicroAction)
    }

    companion object {
        private val gson = Gson()

        /**
         * Parses a JSON array of actions, keeping the valid ones that have a tag. With hidden set,
         * only the fields every action has (type, label, icon, main, tag) are read and checked;
         * otherwise each action is read as the class of its type and checked in full.
         */
        fun parse(context: Context, json: String?, hidden: Boolean): ArrayList<MicroAction> {
            val actions = ArrayList<MicroAction>()

            val array = try {
                JsonParser.parseString(json ?: "").takeIf { it.isJsonArray }?.asJsonArray
            } catch (e: RuntimeException) {
                null
            } ?: return actions

            for (element in array) {
                try {
                    val type = element.asJsonObject.get("type")?.takeIf { it.isJsonPrimitive }?.asString
                    val action = gson.fromJson(element, if (hidden) MicroAction::class.java else classForType(type))
                    if (action != null && action.tag != null && action.isValid()) {
                        actions.add(action)
                    }
                } catch (e: RuntimeException) {
                    // a malformed entry is left out
                }
            }
            return actions
        }

        fun createFabClickListener(activity: Activity, action: MicroAction): View.OnClickListener {
            return View.OnClickListener { onActionClick(activity, action) }
        }

        fun createMenuItemClickListener(activity: Activity, action: MicroAction): MenuItem.OnMenuItemClickListener {
            return MenuItem.OnMenuItemClickListener {
                onActionClick(activity, action)
                true
            }
        }

        /**
         * An action with options goes to the picker; one without is revealed first.
         */
        private fun onActionClick(activity: Activity, action: MicroAction) {
            val listener = activity as? MicroActionListener ?: return

            if (action.getOptions().isEmpty()) {
                listener.revealMicroActions(action)
            } else {
                listener.showMicroActionPicker(action)
            }
        }

        private fun classForType(type: String?): Class<out MicroAction> {
            return when (type) {
                MicroAction.TYPE_CALENDAR -> MicroActionCalendar::class.java
                MicroAction.TYPE_CONTACT -> MicroActionContact::class.java
                MicroAction.TYPE_URL, MicroAction.TYPE_CALL, MicroAction.TYPE_MAIL, MicroAction.TYPE_LOCATION -> MicroActionUrl::class.java
                else -> MicroAction::class.java
            }
        }
    }
}

/*
 * Holds a share option's icon and optional context string; toString returns its name.
 */
package pl.pelbetro.mobile.model

import android.graphics.drawable.Drawable

class ShareOptionItem @JvmOverloads constructor(private val name: String, val icon: Drawable, val context: String? = null) {
    override fun toString(): String {
        return name
    }

}

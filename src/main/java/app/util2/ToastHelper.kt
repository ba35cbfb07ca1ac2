/*
 * Shows toasts that use a custom layout at long or short duration. showCustomToast also centers
 * the toast, and showSimpleToast uses the platform's default toast instead. The resource variants
 * resolve the string first.
 */
package app.util2

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import pl.pelbetro.mobile.R

object ToastHelper {

    fun inflateToastView(parent: ViewGroup?, context: Context, message: String): View {
        // With a non-null parent, inflate attaches the layout to it and returns the parent, so the
        // text view is looked up inside it; with null it returns the layout's root.
        val view: View = LayoutInflater.from(context.applicationContext)
                .inflate(R.layout.toaster_layout, parent)
        view.findViewById<TextView>(R.id.toaster_text)!!.text = message
        return view
    }

    fun showLongResource(ctx: Context, msgId: Int) = showLong(ctx, ctx.getString(msgId))

    fun showLong(ctx: Context, msg: String) = showToast(ctx, msg, false)

    fun showCustomToast(ctx: Context, msg: String) {
        val toast = Toast(ctx.applicationContext)
        toast.duration = Toast.LENGTH_LONG
        toast.view = inflateToastView(toast.view as? ViewGroup, ctx, msg)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun showSimpleToast(ctx: Context, msgId: Int) =
            Toast.makeText(ctx, ctx.getString(msgId), Toast.LENGTH_SHORT).show()

    fun showShortResource(ctx: Context, msgId: Int) = showShort(ctx, ctx.getString(msgId))

    fun showShort(ctx: Context, msg: String) = showToast(ctx, msg, true)

    fun showToast(context: Context, message: String, isShort: Boolean) {
        val t = Toast(context.applicationContext)
        // Gravity is left at the toast default here, unlike in showCustomToast.
        t.duration = if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        t.view = inflateToastView(t.view as? ViewGroup, context, message)
        t.show()
    }
}

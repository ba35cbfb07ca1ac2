/*
 * Builds one toggleable report-tag row, which is a checkbox inflated from a layout and labelled
 * with the tag's name. A touch-up on the row calls performClick, which runs onClick. onClick flips
 * isChecked, copies the new value onto the checkbox and then notifies the optional
 * ValueChangeListener. The row holds the selection state itself, and the checkbox only displays
 * it.
 */
package pl.pelbetro.mobile.widgets.alert

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat

import pl.pelbetro.mobile.R
import pl.pelbetro.mobile.model.pojo.ReportTagPOJO

@SuppressLint("ViewConstructor")
class ReportTagLayout : ConstraintLayout, View.OnClickListener, View.OnTouchListener {
    private lateinit var reportTagCheckBox: CheckBox
    var reportTagPOJO: ReportTagPOJO
    /**
     * The row's selection state, which starts unchecked. Only onClick copies it onto the checkbox,
     * so assigning it from outside leaves the checkbox showing the old state.
     */
    var isChecked: Boolean = false
    private var valueChangeListener: ValueChangeListener? = null

    interface ValueChangeListener {
        fun onValueChanged()
    }

    constructor(context: Context, reportTagPOJO: ReportTagPOJO) : super(context) {
        this.reportTagPOJO = reportTagPOJO
        this.initView()
    }

    override fun onClick(v: View?) {
        isChecked = !isChecked
        this.reportTagCheckBox.isChecked = isChecked
        if (valueChangeListener != null) {
            valueChangeListener!!.onValueChanged()
        }
    }

    /**
     * Returns true for every event, so the row keeps the whole gesture. Only ACTION_UP calls
     * performClick, which gives one toggle per tap.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            performClick()
        }
        return true
    }

    @SuppressLint("DefaultLocale")
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.widget_report_tag_layout, this, true)
        reportTagCheckBox = findViewById<CheckBox>(R.id.report_tag_checkbox)!!
        reportTagCheckBox.setButtonDrawable(R.drawable.report_tag_checkbox_button_selector)
        // Checked buttons are tinted tsi_blue and unchecked ones text_hint. The first state set in
        // the array that matches the current state decides the colour.
        CompoundButtonCompat.setButtonTintList(reportTagCheckBox, ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
            intArrayOf(ContextCompat.getColor(context, R.color.tsi_blue), ContextCompat.getColor(context, R.color.text_hint))
        ))
        reportTagCheckBox.text = reportTagPOJO.name.capitalize()
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        applyMargins()
        setOnClickListener(this)
        setOnTouchListener(this)
    }

    fun setOnValueChangeListener(listener: ValueChangeListener) {
        this.valueChangeListener = listener
    }

    /**
     * Uses WRAP_CONTENT params with 2dp top and left margins, the space_between_report_tags
     * dimension on the right, and twice that dimension below. For example, a 6px dimension gives a
     * right margin of 6px and a bottom margin of 12px.
     */
    private fun applyMargins() {
        val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2.0f, resources.displayMetrics
        ).toInt()
        val betweenSpace =
            resources.getDimension(R.dimen.space_between_report_tags).toInt()
        params.rightMargin = betweenSpace
        params.bottomMargin = betweenSpace * 2
        params.topMargin = px
        params.leftMargin = px
        layoutParams = params
    }
}

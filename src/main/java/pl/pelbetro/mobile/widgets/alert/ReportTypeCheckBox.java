/*
 * Builds a selectable row that holds a single checkbox, where the row itself is the touch and
 * focus target and keeps the checked flag. setChecked copies the flag into the inner checkbox and
 * refreshes the drawable state. onCreateDrawableState then adds the checked state, so the
 * background selector and the checkbox colours follow the same flag. toggle does nothing, so the
 * state changes only through setChecked. setReportType sets the label and the view tag.
 */
package pl.pelbetro.mobile.widgets.alert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.ReportTypePOJO;

public class ReportTypeCheckBox extends LinearLayout implements Checkable, View.OnClickListener {
    /**
     * Merged into the row's drawable state while checked, so the background selector can match on
     * it.
     */
    public static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    public ReportTypePOJO reportType = null;
    public AppCompatCheckBox checkBox;
    /**
     * The row's own flag and the only source for isChecked and onCreateDrawableState.
     */
    public boolean checked = false;

    public ReportTypeCheckBox(Context context) {
        super(context);
        buildLayout();
    }

    public ReportTypeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public ReportTypeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void buildLayout() {
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.report_type_background_selector);

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        checkBox = new AppCompatCheckBox(getContext());
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        checkBox.setButtonDrawable(R.drawable.report_type_checkmark);
        checkBox.setBackgroundColor(Color.TRANSPARENT);
        // The inner checkbox is made neither clickable nor focusable so touches and focus go to
        // the row. The listener below still forwards any click it gets to the row's own listeners.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setOnClickListener(this);

        // 10dp in pixels. At density 2.0 this is 20, giving checkbox padding of 10, 13, 20, 13 (20
        // * 2 / 3 truncates to 13) and row left padding of 10.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        checkBox.setPadding(padding / 2, padding * 2 / 3, padding, padding * 2 / 3);

        setPadding(padding / 2, 0, 0, 0);

        ViewCompat.setElevation(this, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

        // One list drives both the tick tint and the text colour: white when checked, the resource
        // colour otherwise. The first matching state set wins, so the checked entry must come
        // first.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked},
                },
                new int[]{
                        Color.WHITE, ContextCompat.getColor(getContext(), R.color.alert_report_type_checkbox)
                }
        );

        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
        checkBox.setTextColor(colorStateList);

        addView(checkBox);
    }

    public AppCompatCheckBox getCheckBox() {
        return checkBox;
    }

    public ReportTypePOJO getReportType() {
        return reportType;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to write CHECKED_STATE into
        // the returned array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            LinearLayout.mergeDrawableStates(drawableState, CHECKED_STATE);
        }

        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Keeps the inner checkbox in step so its tint and text colour switch with the row.
        checkBox.setChecked(checked);

        // Makes onCreateDrawableState run again so the background picks up the new checked state.
        refreshDrawableState();
    }

    public void setReportType(ReportTypePOJO reportType) {
        // reportType must be non-null, since its name is read below. The tag lets click handlers
        // get the report type back from the view.
        this.reportType = reportType;

        this.setTag(reportType);
        checkBox.setText(reportType.getName());
    }

    @Override
    public void toggle() {
        // disabled
    }
}

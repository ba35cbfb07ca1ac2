/*
 * Shows a collapsible panel at the bottom of a RelativeLayout that lists recent alert-log rows
 * read from the tracker's StatsDatabase, each with its time and a message colored by the sign of
 * an id column. attachTo adds the panel or removes it, depending on whether a dev host is
 * configured. From onResume to onPause the fragment keeps a ContentObserver registered on the
 * database, and each change reloads the cursor into AlertLogAdapter, which builds its row views in
 * code. The visibility chosen with the toggle button is stored in default shared preferences and
 * applied again when the activity is created.
 */
package app.article.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.adapter.row.BaseCursorAdapter;
import app.analytics.tracking.StatsDatabase;
import app.config.ServerConfig;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;

public class AlertLogFragment extends Fragment {

    public RelativeLayout root;
    public RecyclerView logList;
    public ImageButton toggleButton;
    public StatsDatabase logManager;
    public SharedPreferences prefs;
    public LinearLayoutManager layoutManager;
    public AlertLogAdapter adapter;
    public ContentObserver observer;
    /**
     * Set while a finger is down on the list, so a reload does not auto-scroll the list while the
     * user is touching it.
     */
    public boolean userTouching = false;

    /**
     * Reloads the log shown by the given fragment.
     * @param fragment fragment for which to refresh the log
     */
    public static void refreshLog(AlertLogFragment fragment) {
        fragment.reloadLog();
    }

    /**
     * Adds the log fragment to the given layout when a development host is configured,
     * otherwise removes an already added one.
     * @param parentView parent view into which the fragment shall be added
     * @param manager activity fragment manager
     */
    public static void attachTo(RelativeLayout parentView, FragmentManager manager) {
        // The class's simple name serves as the tag, so at most one panel per fragment manager is
        // found or added.
        Fragment log = manager.findFragmentByTag(AlertLogFragment.class.getSimpleName());

        // A non-null dev host is the only condition for showing the panel; without one, an already
        // added panel is removed.
        if (ServerConfig.loadDevHost(parentView.getContext()) != null) {
            if (log == null) {
                log = new AlertLogFragment();
                manager.beginTransaction().add(parentView.getId(), log, AlertLogFragment.class.getSimpleName()).commit();
            }
        } else {
            // remove the log if needed
            if (log != null && log.isAdded()) {
                manager.beginTransaction().remove(log).commit();
            }
        }
    }

    /**
     * Only records touch state; returning false lets the RecyclerView still handle scrolling and
     * clicks.
     */
    private boolean onLogTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                userTouching = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                userTouching = false;
                break;
        }
        return false;
    }

    private void onToggleClicked(View view) {
        setLogVisible(!isLogVisible());
    }

    private void scrollListToTopIfIdle() {
        // Skipped while the user is touching, so a drag is not interrupted.
        if (!userTouching) {
            logList.smoothScrollToPosition(0);
        }
    }

    public final boolean isLogVisible() {
        return logList.getVisibility() == View.VISIBLE;
    }

    public final void reloadLog() {
        // Checked before the cursor swap. With an empty list, or when the list is scrolled away
        // from the first row, the position is left alone. Example: at row 0 when a new row
        // arrives, the list is scrolled back to row 0 after the swap.
        boolean listViewWasTopmost = adapter.getItemCount() > 0 && layoutManager.findFirstVisibleItemPosition() == 0;
        // The new cursor comes from the tracker with an argument of 100 and is handed to the
        // adapter through changeCursor.
        adapter.changeCursor(logManager.getAlertsCursor(100));
        if (listViewWasTopmost) {
            // Posted, so the scroll runs on a later pass of the main loop, after the adapter
            // update.
            logList.post(() -> scrollListToTopIfIdle());
        }
    }

    public final void updateLayoutHeight() {
        boolean isPortrait = ScreenInsets.isPortrait(requireContext());

        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(0, 0);
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 400 dp tall in portrait and 250 dp otherwise, converted to pixels; at density 2.0 that
        // gives 800 or 500 px. The width always fills the parent.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isPortrait ? 400 : 250, getResources().getDisplayMetrics());

        root.setLayoutParams(params);
    }

    public final void setLogVisible(boolean visible) {
        logList.setClickable(visible);
        logList.setFocusable(visible);
        logList.setFocusableInTouchMode(visible);
        logList.setEnabled(visible);
        // INVISIBLE rather than GONE keeps the list's layout space, so the panel keeps its height
        // while hidden.
        logList.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible) {
            // Rebinds all rows when the list is shown again.
            adapter.notifyDataSetChanged();
        }

        root.setEnabled(visible);
        toggleButton.setImageResource(visible ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);

        // Persisted so that onActivityCreated restores the same state; apply writes
        // asynchronously.
        prefs.edit().putBoolean("alert_log_visibility", visible).apply();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((RelativeLayout.LayoutParams) root.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean visible = prefs.getBoolean("alert_log_visibility", false);
        setLogVisible(visible);

        // Loads the first cursor; after that, the observer registered in onResume keeps it
        // current.
        reloadLog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutHeight();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker must be set here, because onActivityCreated and onResume both use it.
        this.logManager = ((PelbetroApplication) getActivity().getApplication()).getTracker();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        root = (RelativeLayout) inflater.inflate(R.layout.fragment_alert_log, container, false);

        logList = root.findViewById(R.id.fragment_alert_log_recyclerview);

        layoutManager = new LinearLayoutManager(root.getContext());
        logList.setLayoutManager(layoutManager);
        logList.setOnTouchListener((view, event) -> onLogTouch(view, event));

        updateLayoutHeight();

        // Starts with no cursor; reloadLog supplies one in onActivityCreated.
        adapter = new AlertLogAdapter(root.getContext(), logList, null);
        logList.setAdapter(adapter);

        toggleButton = root.findViewById(R.id.fragment_alert_log_visibility_button);
        toggleButton.setOnClickListener(view -> onToggleClicked(view));

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered and cleared on pause, so no reloads run while paused and onResume creates
        // and registers a new observer.
        logManager.removeObserver(observer);
        observer = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (observer == null) {
            // Callbacks are delivered on the main looper; onChange still goes through
            // runOnUiThread before it reloads.
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {

                private void reload() {
                    refreshLog(AlertLogFragment.this);
                }

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    requireActivity().runOnUiThread(this::reload);
                }
            };
        }
        logManager.addObserver(observer);
    }

    public class AlertLogAdapter extends BaseCursorAdapter<AlertLogViewHolder> {

        public int timeWidth;
        /**
         * Half-way blends of white with green and with red, which give pale tints for positive and
         * negative ids.
         */
        public int positiveColor = ColorUtils.blendARGB(Color.WHITE, Color.GREEN, 0.5f);
        public int negativeColor = ColorUtils.blendARGB(Color.WHITE, Color.RED, 0.5f);
        /**
         * Produces times such as 14:03:07.250; the date part is dropped.
         */
        public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

        public AlertLogAdapter(Context context, RecyclerView recyclerView, Cursor cursor) {
            super(context, recyclerView, cursor);

            this.timeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, context.getResources().getDisplayMetrics());
        }

        @Override
        public boolean areItemsTheSame(AlertLogViewHolder old, AlertLogViewHolder current) {
            // Two holders count as the same item when their joined time and message text are
            // equal.
            return old.getFullText().equals(current.getFullText());
        }

        @Override
        public boolean areContentsTheSame(Cursor old, Cursor current) {
            // rows are compared by their key column
            int keyIndex = old.getColumnIndex(getIdColumnName());
            // The key column index taken from the old cursor is used for both cursors, so both
            // must share one column layout; rows match when their integer keys are equal.
            return old.getInt(keyIndex) == current.getInt(keyIndex);
        }

        @Override
        public String getIdColumnName() {
            return StatsDatabase.Companion.getIdColumn();
        }

        @Override
        public void bindViewHolder(AlertLogViewHolder holder, Cursor cursor, int position) {
            // Columns are read by fixed position: 1 is the time in epoch milliseconds, 2 is the
            // message and 3 is the id whose sign picks the color.
            long timestamp = cursor.getLong(1);
            String message = cursor.getString(2);
            int logid = cursor.getInt(3);

            int color;
            // Example: an id of 0 stays white, 7 gets the green tint and -3 gets the red tint.
            if (logid == 0) {
                color = Color.WHITE;
            } else if (logid > 0) {
                color = positiveColor;
            } else {
                // < 0
                color = negativeColor;
            }
            holder.bind(timeFormat.format(new Date(timestamp)), message, color);
        }

        @Override
        public AlertLogViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LinearLayout root = new LinearLayout(viewGroup.getContext());
            root.setOrientation(LinearLayout.HORIZONTAL);

            // Time field
            TextView timeView = new TextView(root.getContext());
            timeView.setTextColor(Color.WHITE);
            timeView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            timeView.setGravity(Gravity.CENTER);
            // The right padding is a tenth of the 92 dp width: at density 2.0 that is 184 px wide
            // with 18 px of padding.
            timeView.setPadding(0, 0, (int) (timeWidth / 10), 0);
            timeView.setLayoutParams(new LinearLayout.LayoutParams(timeWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(timeView);

            // Text view, takes the remaining width
            TextView messageView = new TextView(root.getContext());
            messageView.setTextColor(Color.WHITE);
            messageView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            // MATCH_PARENT inside the horizontal row fills whatever the fixed-width time view
            // leaves.
            messageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(messageView);

            return new AlertLogViewHolder(root, timeView, messageView);
        }
    }

    public class AlertLogViewHolder extends RecyclerView.ViewHolder {

        public TextView timeView;
        public TextView messageView;

        public AlertLogViewHolder(LinearLayout root, TextView timeView, TextView messageView) {
            super(root);
            this.timeView = timeView;
            this.messageView = messageView;
        }

        public String getFullText() {
            // Time and message are joined by one space, e.g. "14:03:07.250 Alert sent";
            // areItemsTheSame compares this text.
            return timeView.getText().toString() + " " + messageView.getText().toString();
        }

        public void bind(String time, String message, int messageColor) {
            timeView.setText(time);
            // Only the message color varies per row; the time text stays white, as set in
            // onCreateViewHolder.
            messageView.setTextColor(messageColor);
            messageView.setText(message);
        }
    }
}

/*
 * Shows the push settings screen: a master switch and a list of notification channels. Each row
 * reflects both the stored per-channel setting and whether the OS channel is enabled.
 * initLayoutVariables wires the click handlers and calls loadPushState, which builds a new
 * ChannelAdapter; every later use of channelAdapter depends on that having run first. onResume
 * reloads state on API 33+ and then runs checkServicesState, which either shows a warning banner
 * or hides it. Clicks on the master row and on channel rows write settings through the push
 * manager. onPause (only when posting is permitted) and onDestroy ask for push registration.
 */
package pl.pelbetro.mobile.activity.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Locale;

import app.analytics.tracking.StatsDatabase;
import app.util2.AppContextKt;
import app.util2.NotificationChannelManager;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.activity.webview.EventsWebActivity;
import pl.pelbetro.mobile.activity.webview.SportWebActivity;
import pl.pelbetro.mobile.activity.webview.TrafficWebActivity;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.NotificationChannelPOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;

/**
 * Settings screen for push messages. A master switch is stored under "settings_gcm_enabled", and
 * each channel is stored under its own name through FcmPushManager.
 */
public class PushSettingsActivity extends PelbetroActivity {

    /**
     * Its checked state mirrors the stored "settings_gcm_enabled" value once loadPushState has
     * run, and is changed by hand in the click handlers.
     */
    public Checkable masterCheck;
    public ListView listView;
    /**
     * Replaced by a new instance on every loadPushState call, so it is null until
     * initLayoutVariables has finished.
     */
    public ChannelAdapter channelAdapter;
    public ViewGroup wrongServicesContainer;

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_activity_fcm_settings);
    }

    @SuppressWarnings("RedundantCast")
    @Override
    public void initLayoutVariables() {
        super.initLayoutVariables();
        // Banner that holds the message and the optional action button filled in by showWarning.
        wrongServicesContainer = findViewById(R.id.fcm_wrong_services_version_include);
        ((TextView) findViewById(R.id.fcm_settings_single_line_title)).setText(getResources().getText(R.string.pref_gcm_push_enable));
        masterCheck = findViewById(R.id.fcm_settings_single_line_check_me);
        // The click target is the master row's background view, not the switch itself, so
        // onMasterToggleClick toggles masterCheck by hand.
        findViewById(R.id.activity_fcm_settings_enable_background).setOnClickListener(this::onMasterToggleClick);
        listView = findViewById(R.id.activity_fcm_settings_listview);
        listView.setOnItemClickListener(this::onChannelItemClick);
        // Must come after masterCheck and listView are assigned, because loadPushState reads
        // masterCheck and sets the adapter on listView.
        loadPushState();
    }

    /**
     * Sprawdza, czy usługi google play są na akceptowalnym poziomie
     */
    public final void checkServicesState() {

        // Checked before Play services: a missing post permission or app-level notifications
        // turned off shows a banner that opens the app's notification settings, and the controls
        // stay enabled.
        if (!NotificationChannelManager.Companion.hasPostPermission(this) || !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            showWarning(R.string.pref_gcm_push_wrong_services_os_disabled, R.string.pref_gcm_push_wrong_services_disabled_button_text, v -> {
                openAppNotificationSettings(v);
            });
            return;
        }

        // The status is a ConnectionResult code. Each error case below disables the controls,
        // shows a matching warning and returns before hideWarning.
        final int infoCode = AppContextKt.getPushManager(this).getPlayServicesStatus();
        switch (infoCode) {

            case ConnectionResult.SERVICE_DISABLED: {
                disableSettingsUi();
                showWarning(R.string.pref_gcm_push_wrong_services_disabled, R.string.pref_gcm_push_wrong_services_disabled_button_text, this::openGmsSettings);
                return;
            }

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_MISSING: {
                disableSettingsUi();
                // Both codes share one message, but the button label differs: SERVICE_MISSING gets
                // the download text and an update-required result gets the update text. Both
                // buttons open the store page.
                showWarning(R.string.pref_gcm_push_wrong_services_missing_or_update,
                        infoCode == ConnectionResult.SERVICE_MISSING
                                ? R.string.pref_gcm_push_wrong_services_missing_or_update_download_button_text
                                : R.string.pref_gcm_push_wrong_services_missing_or_update_update_button_text,
                        this::openPlayStoreForGms);
                return;
            }

            case ConnectionResult.SERVICE_INVALID: {
                disableSettingsUi();
                // Passing -1 as the button text makes showWarning hide the button, so the null
                // listener is never attached.
                showWarning(R.string.pref_gcm_push_wrong_services_invalid, -1, null);
                return;
            }

            // Any code not listed above is handled like SUCCESS and falls out of the switch to
            // hideWarning.
            default:
            case ConnectionResult.SUCCESS: {
                //wymuś przeładowanie dostępnych kanałów
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Redrawing makes getView re-read each channel's OS enabled state, which may
                    // have changed while the user was in the system settings.
                    channelAdapter.notifyDataSetChanged();
                }
                //UWAGA: domyślna podrzędność odpowiada za dalsze, nie ma po tym return!
            }
        }

        // Reached only for SUCCESS or unrecognised codes, because every error branch returns
        // earlier.
        hideWarning();
    }

    /**
     * Greys out the master row and its child views, and disables every channel row through the
     * adapter. It needs channelAdapter to exist, because that adapter supplies the disabled text
     * colour.
     */
    public final void disableSettingsUi() {
        final View v = findViewById(R.id.activity_fcm_settings_enable_container);
        v.setEnabled(false);
        v.findViewById(R.id.activity_fcm_settings_enable_background).setEnabled(false);
        v.findViewById(R.id.fcm_settings_single_line_check_me).setEnabled(false);
        v.findViewById(R.id.fcm_settings_single_line_widget_frame).setEnabled(false);
        ((TextView) v.findViewById(R.id.fcm_settings_single_line_title)).setTextColor(channelAdapter.getDisabledTextColor());
        ((TextView) v.findViewById(R.id.fcm_settings_single_line_summary)).setTextColor(channelAdapter.getDisabledTextColor());

        channelAdapter.setItemsEnabled(false);
    }

    /**
     * A buttonTextId of zero or less hides the button. Otherwise the text and listener are set.
     * This method never sets the button's visibility back to VISIBLE.
     */
    public final void showWarning(int msgId, int buttonTextId, View.OnClickListener onClickListener) {
        ((TextView) findViewById(R.id.fcm_wrong_services_version_msg)).setText(msgId);
        if (buttonTextId > 0) {
            ((TextView) findViewById(R.id.fcm_wrong_services_version_button)).setText(buttonTextId);
            findViewById(R.id.fcm_wrong_services_version_button).setOnClickListener(onClickListener);
        } else {
            findViewById(R.id.fcm_wrong_services_version_button).setVisibility(View.GONE);
        }
        wrongServicesContainer.setVisibility(View.VISIBLE);
    }

    public final void hideWarning() {
        wrongServicesContainer.setVisibility(View.GONE);
    }

    /**
     * Opens the Play services app-details page. If no activity resolves that intent, it opens the
     * installed-applications list instead.
     */
    private void openGmsSettings(View v) {
        Intent i;
        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:com.google.android.gms"));
        if (i.resolveActivityInfo(getPackageManager(), 0) == null) {
            // no details screen available, open the application list instead
            i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
        }
        startActivity(i);
    }

    /**
     * The per-app notification settings action exists from API 26. Older versions get the app-info
     * page for this package.
     */
    private void openAppNotificationSettings(View v) {
        Intent i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            // Open the specific App Info page:

            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,  Uri.parse("package:" + getPackageName()));
        }
        startActivity(i);
    }

    /**
     * Tries the store app's market scheme first. If nothing resolves it, the https store page is
     * opened for a browser instead.
     */
    private void openPlayStoreForGms(View v) {
        Intent i;
        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
        //sprawdz dostepnosc intentu
        if (i.resolveActivityInfo(getPackageManager(), 0) == null)
        {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
        }
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-evaluates the banner and the control state against the current permission and Play
        // services status.
        checkServicesState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_settings);
        // Must follow setContentView, since initLayoutVariables looks up views in the inflated
        // layout.
        initLayoutVariables();
        initActionBar();

        StatsDatabase tracker = ((PelbetroApplication) getApplication()).getTracker();
        tracker.updateActivityAccessDate(TrafficWebActivity.class.getSimpleName());
        tracker.updateActivityAccessDate(SportWebActivity.class.getSimpleName());
        tracker.updateActivityAccessDate(EventsWebActivity.class.getSimpleName());

        // Records the last-check time only for the first category whose full name contains
        // "sport", matched in lower case with the default locale. If no category matches, nothing
        // is recorded.
        for (WidgetCategoryPOJO dao : WidgetCategoryDAO.getAllCategories(getContentResolver())) {
            if (dao.getFullname().toLowerCase(Locale.getDefault()).contains("sport")) {
                tracker.updateActivityLastCheck(ArticleActivity.class.getSimpleName(), String.valueOf(dao.getCategoryId()));
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runtime notification permission exists from API 33, so the stored state is reloaded
        // and a new adapter is built before the checks run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            loadPushState();
        }
        // Runs after loadPushState so that it updates the current adapter.
        checkServicesState();
    }

    @Override
    public void onDestroy() {
        ((PelbetroApplication) getApplication()).registerPushIfAvailable();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Push registration is requested here only when the app is allowed to post notifications.
        if(NotificationChannelManager.Companion.hasPostPermission(this)) {
            ((PelbetroApplication) getApplication()).getNotificationChannelManager().getPushManager()
                    .registerIfAvailable();
        }
        super.onPause();
    }

    /**
     * Toggles and saves the master switch, then enables or disables the rows to match it.
     */
    private void onMasterToggleClick(View v) {
        masterCheck.toggle();
        AppContextKt.getPushManager(getApplicationContext()).setPushSetting("settings_gcm_enabled", masterCheck.isChecked(), null);
        channelAdapter.setItemsEnabled(masterCheck.isChecked());
        // When the master switch is turned on but no channel is stored as enabled, a second
        // setItemsEnabled call is posted to run later on the main thread.
        if (masterCheck.isChecked() && !hasEnabledChannel()) {
            ((View) masterCheck).post(() -> refreshAdapterEnabled());
        }
        // Each visible row whose system channel is enabled gets a simulated click. Through
        // onChannelItemClick, that channel is toggled and persisted along with the master switch.
        // The adapter position is passed as both position and id.
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Converts a child index into an adapter position. For example, first visible position
            // 5 and child index 2 give position 7.
            final int position = listView.getFirstVisiblePosition() + i;
            // Only rows whose OS channel is enabled get the simulated click. Rows whose channel is
            // blocked in the system are skipped.
            if (NotificationChannelManager.Companion.isNotificationEnabled(getApplicationContext(), channelAdapter.getItem(position).getName())) {
                listView.performItemClick(listView.getChildAt(i), position, position);
            }
        }
    }

    /**
     * Run from the Runnable posted in onMasterToggleClick.
     */
    private void refreshAdapterEnabled() {
        channelAdapter.setItemsEnabled(masterCheck.isChecked());
    }

    /**
     * The POJO's name serves as the system channel id. On API 26+, a row whose OS channel is
     * disabled opens that channel's system settings instead of toggling. Otherwise the row's
     * switch is toggled and saved with its topic. If no channel is left enabled, the master switch
     * is turned off and saved too. For example, clicking the only enabled channel stores it as
     * off, turns the master off and disables every row.
     */
    private void onChannelItemClick(AdapterView<?> parent, View view, int position, long id) {
        final String name = channelAdapter.getItem(position).getName();
        final String topic = channelAdapter.getItem(position).getTopic();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !NotificationChannelManager.Companion.isNotificationEnabled(view.getContext(), name))
        {
            final Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, name);
            startActivity(intent);
        }
        else {
            findViewById(R.id.fcm_settings_single_line_check_me).setEnabled(true);
            // view is the clicked row, so this finds that row's own switch.
            final Checkable checkme = view.findViewById(R.id.fcm_settings_single_line_check_me);
            checkme.toggle();
            AppContextKt.getPushManager(getApplicationContext()).setPushSetting(name, checkme.isChecked(), topic);
            if (!hasEnabledChannel()) {
                masterCheck.setChecked(false);
                AppContextKt.getPushManager(getApplicationContext()).setPushSetting("settings_gcm_enabled", masterCheck.isChecked(), null);
            }
            channelAdapter.setItemsEnabled(masterCheck.isChecked());
        }
    }

    /**
     * Checks the stored per-channel settings, not the OS channel state. It returns true on the
     * first enabled channel and false for an empty list.
     */
    public final boolean hasEnabledChannel() {
        ArrayList<NotificationChannelPOJO> list = AppContextKt.getPushManager(getApplicationContext()).getChannels();
        for (NotificationChannelPOJO item : list) {
            if (AppContextKt.getPushManager(getApplicationContext()).isPushSettingEnabled(item.getName())) {
                return true;
            }
        }

        return false;
    }


    /**
     * A new adapter is built each time, so every row re-reads both its stored setting and its OS
     * channel state.
     */
    public final void loadPushState() {
        masterCheck.setChecked(AppContextKt.getPushManager(this).isPushSettingEnabled("settings_gcm_enabled"));
        channelAdapter = new ChannelAdapter(AppContextKt.getPushManager(this).getChannels());
        channelAdapter.setItemsEnabled(masterCheck.isChecked());
        listView.setAdapter(channelAdapter);
    }

    /**
     * Builds one row per NotificationChannelPOJO. The single enabled flag applies to all rows at
     * once.
     */
    public class ChannelAdapter extends BaseAdapter {

        public ArrayList<NotificationChannelPOJO> channels;
        public int primaryTextColor;
        public int disabledTextColor;
        public boolean enabled;

        public ChannelAdapter(ArrayList<NotificationChannelPOJO> channels) {
            this.channels = channels;
            enabled = true;
            // Both colours are resolved once, when the adapter is created.
            primaryTextColor = ContextCompat.getColor(PushSettingsActivity.this, R.color.text_color_primary_hc);
            disabledTextColor = ContextCompat.getColor(PushSettingsActivity.this, R.color.gray);
        }

        public int getDisabledTextColor() {
            return disabledTextColor;
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public NotificationChannelPOJO getItem(int position) {
            return this.channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("CutPasteId")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated and their views cached in a ViewHolder tag. Recycled rows
            // reuse the cached views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.fcm_settings_single_line, parent, false);
                holder.titleView = convertView.findViewById(R.id.fcm_settings_single_line_title);
                holder.summaryView = convertView.findViewById(R.id.fcm_settings_single_line_summary);
                holder.checkBox = convertView.findViewById(R.id.fcm_settings_single_line_check_me);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(getItem(position).getTitle());
            final String name = getItem(position).getName();
            // This local holds the OS channel state. The adapter-wide flag is read as
            // this.enabled.
            final boolean enabled = NotificationChannelManager.Companion.isNotificationEnabled(convertView.getContext(), name);
            if (!enabled) {
                holder.summaryView.setText(R.string.notification_channel_disabled);
                holder.summaryView.setVisibility(View.VISIBLE);
            } else {
                // An enabled channel with an empty description hides the summary line completely.
                if (getItem(position).getDescription().length() > 0) {
                    holder.summaryView.setText(getItem(position).getDescription());
                    holder.summaryView.setVisibility(View.VISIBLE);
                } else {
                    holder.summaryView.setVisibility(View.GONE);
                }
            }

            // The switch is checked only when the OS channel is on and the stored setting is on.
            // It is clickable only when the OS channel is on and the rows are enabled. For
            // example, OS on, stored on and rows disabled give a checked but greyed switch.
            holder.checkBox.setChecked(enabled && AppContextKt.getPushManager(getApplicationContext()).isPushSettingEnabled(name));
            holder.checkBox.setEnabled(enabled && this.enabled);
            // The title colour follows only the adapter-wide flag, not the OS channel state.
            holder.titleView.setTextColor(this.enabled ? primaryTextColor : disabledTextColor);
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each position. When the flag is
            // false, the rows do not respond to user clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return this.enabled;
        }

        /**
         * Calls notifyDataSetChanged so that visible rows are redrawn with the new flag.
         */
        public void setItemsEnabled(boolean enabled) {
            this.enabled = enabled;
            notifyDataSetChanged();
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView summaryView;
            public SwitchCompat checkBox;
        }
    }

}

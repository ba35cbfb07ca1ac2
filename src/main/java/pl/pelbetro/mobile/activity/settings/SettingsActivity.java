/*
 * Shows the main settings screen: each row shows a summary of a stored setting, and a click opens
 * a sub-screen, flips a preference or starts an external app. refreshAll rebuilds every summary on
 * onResume and on configuration changes, so changes made in sub-screens appear when the user
 * returns. preferences is assigned in onCreate and is then read by the update methods and the
 * switch listeners. onClick dispatches by view id, and the two switch listeners write straight to
 * SharedPreferences.
 */
package pl.pelbetro.mobile.activity.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import app.article.fragment.AlertLogFragment;
import app.util2.AppContextKt;
import app.util2.AppInfo;
import app.util2.BottomNavManager;
import app.util2.DarkModeHelper;
import app.util2.NotificationChannelManager;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.ServicesListActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.pojo.NotificationChannelPOJO;

@SuppressLint("NewApi")
public class SettingsActivity extends PelbetroActivity implements View.OnClickListener {

    public TextView pushStatusText;
    public TextView channelsText;
    public TextView darkModeText;
    public TextView fontSizeText;
    public TextView aboutText;
    public TextView onBoardingText;

    public SwitchCompat hdThumbsSwitch;
    public SwitchCompat onBoardingSwitch;

    /**
     * Shown when push is off or when the app lacks permission to post notifications.
     */
    public View pushWarningView;
    /**
     * The default SharedPreferences. It is null until onCreate assigns it.
     */
    public SharedPreferences preferences;

    @Override
    public String getActionBarTitle() {
        return getResources().getString(R.string.title_activity_settings);
    }

    @Override
    public void initLayoutVariables() {
        super.initLayoutVariables();
        pushStatusText = findViewById(R.id.pref_fcm_push_messages_desc);
        channelsText = findViewById(R.id.pref_bottom_nav_desc);
        darkModeText = findViewById(R.id.pref_dark_mode_desc);
        fontSizeText = findViewById(R.id.pref_fonts_desc);
        aboutText = findViewById(R.id.pref_about_desc);
        onBoardingText = findViewById(R.id.pref_on_boarding_desc);

        onBoardingSwitch = findViewById(R.id.pref_on_boarding_switch);
        // Both switch listeners save the new value as soon as the switch changes.
        onBoardingSwitch.setOnCheckedChangeListener(this::onOnBoardingChanged);
        hdThumbsSwitch = findViewById(R.id.pref_hd_thumbs_switch);
        hdThumbsSwitch.setOnCheckedChangeListener(this::onHdThumbsChanged);
        pushWarningView = findViewById(R.id.pref_fcm_push_messages_perm_warn);
    }

    public final void updateAboutText() {
        aboutText.setText(String.format(Locale.getDefault(), getResources().getString(R.string.pref_about_desc), AppInfo.Companion.getVersionOrDefault()));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.pref_bottom_nav_clickable:
                startActivity(new Intent(this, ServicesListActivity.class));
                break;
            case R.id.pref_fcm_push_messages_clickable:
                startActivity(new Intent(this, PushSettingsActivity.class));
                break;
            case R.id.pref_fonts_clickable:
                startActivity(new Intent(this, FontsActivity.class));
                break;
            case R.id.pref_hd_thumbs_clickable:
                // Toggling the switch fires onHdThumbsChanged, which saves the new value.
                hdThumbsSwitch.toggle();
                break;
            case R.id.pref_on_boarding_clickable:
                // The key is used exactly as spelled, with a default of true.
                // updateOnBoardingState then calls setChecked on the switch, which fires
                // onOnBoardingChanged and writes the same value again.
                boolean isEnabled = preferences.getBoolean("pref_on_borading", true);
                preferences.edit().putBoolean("pref_on_borading", !isEnabled).apply();
                updateOnBoardingState();
                break;
            case R.id.pref_dark_mode_clickable:
                showDarkModeMenu();
                break;
            case R.id.pref_contact_clickable: {
                // The short app id is added to the mail body below the device details, but only
                // when it has text.
                final String customerId = AppContextKt.getPushManager(getApplicationContext()).getShortAppId();

                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mobileapp.example"});
                // The body starts with three blank lines, followed by the app version and
                // revision, the Android release, and the device manufacturer and model.
                String deviceInfo = "\n\n\nAplikacja: " + AppInfo.Companion.getVersionOrDefault()
                        + " (" + AppInfo.Companion.getRevisionOrDefault() + ")" +
                        "\nAndroid: " + Build.VERSION.RELEASE +
                        "\nUrządzenie: " + Build.MANUFACTURER + " " + Build.MODEL;
                String customerIdLine = "";
                if(TextFormatter.INSTANCE.hasText(customerId)) {
                    customerIdLine += ("\n" + customerId);
                }
                intent.putExtra(Intent.EXTRA_TEXT, deviceInfo + customerIdLine);

                // If no app can handle a mailto intent, a toast is shown instead of the chooser.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.select_app)));
                } else {
                    ToastHelper.INSTANCE.showShortResource(this, R.string.select_app_no_mail_app);
                }
                break;
            }
            case R.id.pref_about_clickable:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.pref_rate_us_clickable:
                // Tries the store app's market scheme first. If nothing resolves it, the https
                // store page for this package is opened in a browser.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent openMarket = new Intent(Intent.ACTION_VIEW, uri);
                if (openMarket.resolveActivityInfo(getPackageManager(), 0) != null) {
                    startActivity(openMarket);
                } else {
                    Uri uriBrowser = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(new Intent(Intent.ACTION_VIEW, uriBrowser));
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the layout is set up and before the first onResume, where refreshAll
        // reads it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_settings);
        initLayoutVariables();
        initActionBar();
        AlertLogFragment.attachTo(findViewById(R.id.acitivty_settings_layout), getSupportFragmentManager());
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
    }

    /**
     * which is an index into the modes array from showDarkModeMenu: 0 turns dark mode on, 1 turns
     * it off and 2 follows the system. Any other index only dismisses the dialog.
     */
    private void onDarkModeSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0: DarkModeHelper.INSTANCE.applyDarkMode(AppCompatDelegate.MODE_NIGHT_YES, this); break;
            case 1: DarkModeHelper.INSTANCE.applyDarkMode(AppCompatDelegate.MODE_NIGHT_NO, this); break;
            case 2: DarkModeHelper.INSTANCE.applyDarkMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, this); break;
        }

        dialog.dismiss();
    }

    /**
     * Runs whether the dialog closed by a selection or by cancel, so the label always matches the
     * current mode.
     */
    private void onDarkModeDismissed(DialogInterface dialog) {
        updateDarkModeText();
    }

    /**
     * Each update is independent. An early return in updatePushSettingsState does not stop the
     * updates after it.
     */
    public final void refreshAll() {
        updatePushSettingsState();
        updateChannelsText();
        updateOnBoardingState();
        updateDarkModeText();
        updateFontSizeText();
        updateHdThumbsSwitch();
        updateAboutText();
    }

    public final void updateChannelsText() {
        // Joins the short titles of the non-primary bottom-nav slots in SparseArray key order. Ids
        // with no matching item are skipped. For example, non-primary items titled A and B give "A
        // / B", and no such items give an empty label.
        SparseArray<String> currentItems = BottomNavManager.getInstance(this).loadSlots();
        String currentText = "";
        for(int i=0;i<currentItems.size(); ++i) {
            String itemId = currentItems.valueAt(i);
            //skip basic channels
            if(BottomNavManager.primaryKeys.contains(itemId)) {
                continue;
            }
            BottomNavManager.BottomNavItem item = BottomNavManager.getInstance(this).findItem(itemId);
            if (item == null) {
                continue;
            }
            if (TextFormatter.INSTANCE.hasText(currentText)) {
                currentText += (" / " + item.getShortTitle());
            } else {
                currentText = item.getShortTitle();
            }
        }
        channelsText.setText(currentText);
    }

    public final void updateDarkModeText() {
        DarkModeHelper helper = DarkModeHelper.INSTANCE;
        boolean hasSystemDarkMode = helper.supportsSystemDarkMode();
        // The row is hidden when the system has no dark mode support, and its label is then left
        // unchanged.
        findViewById(R.id.pref_dark_mode_clickable).setVisibility(hasSystemDarkMode ? View.VISIBLE : View.GONE);

        if (!hasSystemDarkMode)
            return;
        String currentText = helper.modeLabel(getResources());
        darkModeText.setText(currentText);
    }

    public final void updateFontSizeText() {

        // The default size is 17, which uses the default-size template. Any other value, for
        // example 20, is formatted into the general template.
        int fontsize = preferences.getInt("pref_font_size", 17);
        String result = String.format(Locale.getDefault(), getResources().getString(fontsize == 17 ? R.string.pref_fonts_desc_def : R.string.pref_fonts_desc), fontsize);
        fontSizeText.setText(result);
    }

    public final void updateHdThumbsSwitch() {
        hdThumbsSwitch.setChecked(preferences.getBoolean("pref_hd_thumbs", true));
    }

    public final void updateOnBoardingState() {
        final boolean isOnBoardingEnbled = preferences.getBoolean("pref_on_borading", true);
        final int text = isOnBoardingEnbled ? R.string.enabled : R.string.disabled;
        onBoardingText.setText(getString(text));
        onBoardingSwitch.setChecked(isOnBoardingEnbled);
    }

    public final void updatePushSettingsState() {
        // A Play services error hides the push row completely. pushWarningView is then not
        // updated.
        if (AppContextKt.getPushManager(getApplicationContext()).isPlayServicesError()) {
            findViewById(R.id.pref_fcm_push_messages_clickable).setVisibility(View.GONE);
            return;
        }
        boolean pushState = AppContextKt.getPushManager(getApplicationContext()).isPushSettingEnabled("settings_gcm_enabled");
        if(pushState) {
            String summary = "";
            // Joins the short titles of channels stored as enabled that have a short title. For
            // example, enabled channels A and C give "A / C". An empty result shows the generic
            // enabled text.
            NotificationChannelPOJO[] items = AppContextKt.getPushManager(getApplicationContext()).getChannels().toArray(new NotificationChannelPOJO[0]);
            for (NotificationChannelPOJO item : items) {
                String name = item.getName();
                boolean state = AppContextKt.getPushManager(getApplicationContext()).isPushSettingEnabled(name);
                if (state && item.getTitleShort() != null) {
                    if (TextFormatter.INSTANCE.hasText(summary)) {
                        summary += " / " + item.getTitleShort();
                    } else {
                        summary += item.getTitleShort();
                    }
                }
            }
            if (summary.isEmpty()) {
                pushStatusText.setText(R.string.pref_gcm_push_enabled);
            } else {
                pushStatusText.setText(summary);
            }
        } else {
            pushStatusText.setText(R.string.pref_gcm_push_disabled);
        }
        // Visible when push is off or when the post permission is missing.
        pushWarningView.setVisibility(
                pushState && NotificationChannelManager.Companion.hasPostPermission(this)
                        ? View.GONE
                        : View.VISIBLE);
    }

    private void onOnBoardingChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.edit().putBoolean("pref_on_borading", isChecked).apply();
        updateOnBoardingState();
    }

    private void onHdThumbsChanged(CompoundButton buttonView, boolean isChecked) {
        preferences.edit().putBoolean("pref_hd_thumbs", isChecked).apply();
    }

    /**
     * The preselected choice follows the current night mode: follow-system selects 2, yes selects
     * 0, and any other mode selects 1.
     */
    private void showDarkModeMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
        String[] modes = new String[]{ getString(R.string.pref_dark_mode_on), getString(R.string.pref_dark_mode_off), getString(R.string.pref_dark_mode_system) };
        int currentSelection = 1;
        int mode = DarkModeHelper.INSTANCE.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            currentSelection = 2;
        } else if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            currentSelection = 0;
        }
        builder.setSingleChoiceItems(modes, currentSelection, this::onDarkModeSelected);
        builder.setOnDismissListener(this::onDarkModeDismissed);
        builder.show();
    }
}

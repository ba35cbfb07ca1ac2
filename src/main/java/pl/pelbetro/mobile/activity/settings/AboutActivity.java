/*
 * Shows the About screen: app title with version, a support e-mail link, a terms link, a store
 * link and, when present, the push app id. The title also opens a hidden server switch. Each tap
 * on the title stores its running tap count as the view's tag, and a long press opens the switch
 * dialog only when that tag is exactly 6. Once a dev host has been saved successfully, a single
 * tap opens the dialog at once. Choosing Dev probes the entered host in the background and saves
 * it only if the probe returns HTTP 200; choosing Prod clears the saved host.
 */
package pl.pelbetro.mobile.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import app.config.ServerConfig;
import app.config.UrlRouter;
import app.util2.AppContextKt;
import app.util2.AppInfo;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;

public class AboutActivity extends PelbetroActivity {

  /**
   * Push app id read in init; it is shown on screen and appended to support e-mails when it has
   * text.
   */
  public String appId = null;

  private void onDevSelected(final EditText text, final DialogInterface dialog, final int identifier) {
    // Lowercases the input and strips all whitespace, so " My Host " becomes "myhost", which is
    // then placed in the probe URL.
    final String hostName = text.getText().toString().toLowerCase(Locale.getDefault()).replaceAll("\\s+", "").trim();
    checkServerAndSwitch("https://"+hostName+".portal.example/webapi/v2/android/void", hostName);
  }

  /**
   * Runs the probe on an AsyncTask so the network call stays off the UI thread; the result is
   * handled on the UI thread in onPostExecute.
   */
  public final void checkServerAndSwitch(final String testUrl, final String hostName) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override public Boolean doInBackground(final Void... params) {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection)(new URL(testUrl).openConnection());
          connection.setRequestProperty("User-agent", AppInfo.Companion.getOrCreate(AboutActivity.this).getAgentString());
          connection.setRequestProperty("Vary", "X-Cache-Version");
          connection.setRequestProperty("X-Cache-Version", String.valueOf(AppInfo.Companion.getRevisionOrDefault()));
          connection.setRequestProperty("Connection", "close");
          // Only the connect phase is limited, to 2 seconds; reading the response code has no
          // timeout of its own.
          connection.setConnectTimeout(2000);
          connection.connect();

          // Any status other than 200, and any exception while connecting, counts as failure; the
          // connection is closed in every case.
          return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (final Exception e) {
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }

        return false;
      }

      @Override public void onPostExecute(final Boolean success) {
        // One toast is shown for success and a different one for failure.
        ToastHelper.INSTANCE.showShort(AboutActivity.this, success ? "Zrestartuj aplikację" : "Błąd połaczenia");

        if (success) {
          // Stores the dev host and records that a switch has happened, which later lets a single
          // title tap open this dialog.
          ServerConfig.saveDevHost(hostName, AboutActivity.this);
          PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).edit().putBoolean("devSwitchedEver", true).apply();
        }
      }
    }.execute();
  }

  private boolean onTitleLongClick(final View view) {
    if (view.getTag() == null || !(view.getTag() instanceof Integer)) {
      return false;
    }

    final int clicks = (Integer) view.getTag();

    // Exactly six counted taps are needed; a seventh tap makes the tag 7 and long presses then do
    // nothing.
    if (clicks != 6) {
      return false;
    }

    final RelativeLayout layout = new RelativeLayout(this);
    final EditText text = new AppCompatEditText(this);
    // 8 dp converted to pixels; the field gets twice that on the sides and once that above and
    // below.
    final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    text.setHint("dev");
    // Pre-fills the field with the previously saved dev host, if there is one.
    final String old = ServerConfig.loadDevHost(this);

    if (old != null) {
      text.setText(old);
    }

    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    layout.addView(text);
    // The layout params exist only after addView, which is why the margins are set after adding
    // the field.
    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)text.getLayoutParams();
    params.setMargins(padding*2, padding, padding*2, padding);
    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);
    builder.setTitle(R.string.app_name).setView(layout)
        .setPositiveButton("Dev", (di, i) -> onDevSelected(text, di, i))
        .setNegativeButton("Prod", (di, i) -> onProdSelected(di, i))
        .setCancelable(true);
    builder.show();
    return false;
  }

  private void onProdSelected(final DialogInterface di, final int i) {
    // Saving a null host switches back to the production server; like a dev switch, it takes
    // effect after a restart.
    ServerConfig.saveDevHost(null, AboutActivity.this);
    ToastHelper.INSTANCE.showShort(this, "Zrestartuj aplikację");
  }

  @Override
  public String getActionBarTitle() {
    return getResources().getString(R.string.title_activity_about);
  }

  public final class MailClickListener implements View.OnClickListener {
      @Override
      public void onClick(final View view) {
          final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

          // ACTION_SENDTO with a bare mailto: URI limits the chooser to e-mail apps.
          emailIntent.setData(Uri.parse("mailto:"));
          emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"aplikacje.android@portal.example"});
          // The body starts with blank lines for the user's message, followed by the app version
          // and revision, the Android release and the device maker and model.
          final String emailBody = "\n\n\nAplikacja: " + AppInfo.Companion.getVersionOrDefault() + " (" + AppInfo.Companion.getRevisionOrDefault() + ")\nAndroid: " + Build.VERSION.RELEASE + "\nUrządzenie: " + Build.MANUFACTURER + " " + Build.MODEL;
          emailIntent.putExtra(Intent.EXTRA_TEXT, TextFormatter.INSTANCE.hasText(appId) ? emailBody + "\n" + appId : emailBody);

          // When no app can handle the intent, a toast is shown instead of an empty chooser.
          if (emailIntent.resolveActivity(getPackageManager()) != null) {
              startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.select_app)));
          } else {
            ToastHelper.INSTANCE.showShortResource(AboutActivity.this, R.string.select_app_no_mail_app);
          }
      }
  }

  public final class TermsClickListener implements View.OnClickListener {
    @Override public void onClick(final View v) {
      // Opens the terms URL stored in preferences, or an empty string when none has been stored.
      UrlRouter.openLink(AboutActivity.this, PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).getString("terms_url", ""));
    }
  }

  public final class MarketClickListener implements View.OnClickListener {
    @Override public void onClick(final View v) {
      final String appPackageName = getPackageName();

      Uri uri = Uri.parse("market://details?id=" + appPackageName);
      Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

      // Tries the store app's market scheme first and falls back to the web page when no activity
      // resolves it.
      if (goToMarket.resolveActivityInfo(getPackageManager(), 0) != null) {
        startActivity(goToMarket);
      } else {
        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
        goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
      }
    }
  }

  public final void init() {
    final TextView title = findViewById(R.id.about_title);
    final TextView mailToTech = findViewById(R.id.about_mailtotech);
    final TextView privacy = findViewById(R.id.about_privacy);
    final View marketButton = findViewById(R.id.about_market_button);
    title.setText(title.getText()+" v"+AppInfo.Companion.getVersionOrDefault());
    // Click sounds are turned off, so the tap counting on the title makes no sound.
    title.setSoundEffectsEnabled(false);
    title.setOnClickListener(new View.OnClickListener() {
            public int tapCount = 0;

            @Override
            public void onClick(final View v) {
              // After any earlier successful switch, a single tap sets the tag to 6 and triggers
              // the long press directly, skipping the count.
              if (PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).getBoolean("devSwitchedEver", false)) {
                v.setTag(6);
                title.performLongClick();
              } else {
                v.setTag(++tapCount);
              }
            }
        });

    title.setOnLongClickListener(v -> onTitleLongClick(v));

    ((TextView)title).setLongClickable(true);
    ((TextView)title).setClickable(true);
    ((TextView)title).setEnabled(true);

    mailToTech.setOnClickListener(new MailClickListener());
    privacy.setOnClickListener(new TermsClickListener());
    marketButton.setOnClickListener(new MarketClickListener());
    privacy.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("terms_url", ""));
    appId = AppContextKt.getPushManager(getApplicationContext()).getStoredAppId();

    // The push id row appears only for a non-empty id and is selectable so it can be copied.
    if (appId != null && appId.length() > 0) {
      final TextView fcmTextView = findViewById(R.id.about_gcm);
      fcmTextView.setText(getString(R.string.about_fcm) + ": " + appId);
      fcmTextView.setVisibility(View.VISIBLE);
      fcmTextView.setTextIsSelectable(true);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set first, because initLayoutVariables and init look up views in it.
    setContentView(R.layout.activity_about);
    initLayoutVariables();
    initActionBar();
    init();
  }
}

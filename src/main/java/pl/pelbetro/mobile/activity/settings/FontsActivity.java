/*
 * Lets the user choose the article font size with a seek bar, showing a sample text and a
 * description of the current size. The size is kept in the default shared preferences as
 * pref_font_size, defaulting to 17, and the bar position equals the size minus 12, so position 0
 * is size 12 and the default sits at 5. Each change updates the preview and is saved straight
 * away; a restore button returns the size to 17.
 */
package pl.pelbetro.mobile.activity.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.Locale;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;

public class FontsActivity extends PelbetroActivity {

  public TextView descriptionView;
  public TextView sampleText;
  public SeekBar fontSizeSeekBar;
  public int fontSize;
  public SharedPreferences prefs;
  public Button restoreDefaultButton;

  @Override
  public String getActionBarTitle() {
    return getResources().getString(R.string.title_activity_settings_font);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fonts);
    init();
  }

  public final void init() {
    // The size is loaded before the views are found, and updatePreview runs last because it needs
    // both.
    loadFontSize();
    initLayoutVariables();
    initActionBar();
    bindListeners();
    updatePreview(true);
  }

  public final void loadFontSize() {
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    this.fontSize = prefs.getInt("pref_font_size", 17);
  }

  public final void updatePreview(final boolean updateSeekBar) {
    if (updateSeekBar) {
      // Maps the size to a bar position; for example, 17 becomes 5.
      fontSizeSeekBar.setProgress(fontSize-12);
    }

    sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    this.descriptionView.setText(String.format(Locale.getDefault(), getString(R.string.pref_fonts_desc), fontSize));
  }

  public final void bindListeners() {
    this.fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
          saveFontSize();
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          final int newFontSize = 12+progress;

          // Stops the loop when setProgress from updatePreview(true) reports a position equal to
          // the current size, so no redundant update or save happens.
          if (fontSize == newFontSize) {
            return;
          }

          fontSize = newFontSize;
          // Passes false because the bar already shows the new position during a drag.
          updatePreview(false);
          saveFontSize();
        }
      });

    restoreDefaultButton.setOnClickListener(view -> onRestoreDefault(view));
  }

  private void onRestoreDefault(final View view) {
    fontSize = 17;
    // setProgress here fires onProgressChanged, which returns early since fontSize is already 17,
    // so the explicit save that follows is what stores the default.
    updatePreview(true);
    saveFontSize();
  }

  public final void saveFontSize() {
    prefs.edit().putInt("pref_font_size", fontSize).apply();
  }

  @Override
  public void initLayoutVariables() {
    super.initLayoutVariables();
    this.descriptionView = findViewById(R.id.description);
    this.sampleText = findViewById(R.id.lorem_ipsum);
    this.fontSizeSeekBar = findViewById(R.id.fonts_size);
    this.restoreDefaultButton = findViewById(R.id.restore_default);
  }
}

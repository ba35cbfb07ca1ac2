/*
 * Adds a keep-screen-on toggle to the sport service screen. The toggle is shown only on
 * single-item URLs, its state is stored in the default shared preferences, and it is re-evaluated
 * when the menu is built and when a page starts or finishes.
 */
package pl.pelbetro.mobile.activity.webview;

import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;

public class SportWebActivity extends ServiceWebActivity {

    private static final String PREFS_AUTODIM = "liveAutodimStatus";
	
	private MenuItem autodimMenuItem = null;

	/**
	 * The icon is always updated. Keep-screen-on, the toast and the save happen only when the
	 * status differs from the container's current flag. A toast for switching off needs
	 * displayToast, so leaving a single-item page turns it off silently. autodimMenuItem must
	 * already be set.
	 */
	private void setAutodim(boolean status, boolean displayToast, boolean save) {
		autodimMenuItem.setIcon(status ? R.drawable.autodim_on : R.drawable.autodim_off);

		if (status != getContainer().getKeepScreenOn()) {
			if (displayToast || status) {
				ToastHelper.INSTANCE.showLongResource(this, status ? R.string.live_autodim_on : R.string.live_autodim_off);
			}

			getContainer().setKeepScreenOn(status);

			if (save) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(PREFS_AUTODIM, status).apply();
			}
		}
	}
	
	private void toggleAutodimActionVisibility(String url) {
		if (autodimMenuItem != null && url != null) {
			// A hidden item forces keep-screen-on off without saving, which keeps the stored
			// choice. A visible item reapplies the stored choice.
			boolean visible = isSingleItemUrl(url);
			
			autodimMenuItem.setVisible(visible);
			
			if (! autodimMenuItem.isVisible()) {
				setAutodim(false, false, false);
			} else {
				setAutodim(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(PREFS_AUTODIM, false), false, true);
			}
		}
	}

	@Override
	public int getMenuResId() {
		return R.menu.sport_live;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		autodimMenuItem = menu.findItem(R.id.action_autodim);
		toggleAutodimActionVisibility(url);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_autodim:
				// Toggles from the stored preference rather than the current screen flag, shows a
				// toast and saves the new value.
				setAutodim(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(PREFS_AUTODIM, false), true, true);
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPageFinished() {
		super.onPageFinished();
		toggleAutodimActionVisibility(url);
	}
	
	@Override
	public void onPageStarted(WebView view, String url) {
		super.onPageStarted(view, url);
		toggleAutodimActionVisibility(url);
	}
}

/*
 * Hosts a StoredFragment under an action bar search field and passes every query to the fragment's
 * restartLoader. The offline flag comes from saved state or, on a fresh start, from the
 * "offline_stored" intent extra. It is handed to the fragment and selects the title, and when set,
 * pressing home closes the screen. Query text is saved under the SearchView simple class name.
 * onCreate restores it before the menu exists, and onCreateOptionsMenu later puts it back into the
 * search field.
 */
package pl.pelbetro.mobile.activity;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import androidx.core.content.ContextCompat;

import app.util2.ConnectivityHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.fragment.StoredFragment;

public class StoredActivity extends PelbetroActivity implements SearchView.OnQueryTextListener {

	public StoredFragment storedFragment = null;
	public SearchView searchView = null;
	public MenuItem searchMenuItem = null;
	public View searchEditFrame = null;

	public boolean offline = false;

	/* SEARCH */
	public String query = null;

	@Override
	public boolean autoActivityTracking() {
		return false;
	}

	/********************************************************************************************
	 * SAVE INSTANCE
	 ********************************************************************************************/

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		/* STATE */
		outState.putBoolean("offline_stored", offline);
		// The menu, and so searchView, may not exist yet when state is saved, so the query is
		// stored only once the search view has been built.
		if (searchView != null)
			outState.putString(SearchView.class.getSimpleName(), searchView.getQuery().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		offline = savedInstanceState.getBoolean("offline_stored", offline);
		query = savedInstanceState.getString(SearchView.class.getSimpleName());

		if (query != null && query.isEmpty() && storedFragment != null)
			storedFragment.restartLoader(query);
	}

	/********************************************************************************************
	 * CREATE
	 ********************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stored);

		// Saved state takes precedence, so the intent extra is read only on a fresh start.
		if (savedInstanceState != null) {
			offline = savedInstanceState.getBoolean("offline_stored", offline);
			query = savedInstanceState.getString(SearchView.class.getSimpleName(), query);
		} else if (getIntent().hasExtra("offline_stored"))
			offline = getIntent().getBooleanExtra("offline_stored", offline);

		// Runs after setContentView because initLayoutVariables looks the fragment up in the
		// inflated layout.
		init();
	}

	public final void init() {
		initLayoutVariables();
		initActionBar();

		// On a fresh start query is still null here, so the loader is restarted with null.
		if (storedFragment != null)
			storedFragment.restartLoader(query);

		// In offline mode a home press runs finish and closes this screen.
		if (offline)
			setCustomHomePressRunnable(this::finish);
	}

	@Override
	public void initLayoutVariables() {
		super.initLayoutVariables();
		// The cast requires the layout to hold a StoredFragment under this id, and the next line
		// dereferences it without a null check.
		storedFragment = (StoredFragment) getSupportFragmentManager().findFragmentById(R.id.activity_stored_fragment);
		storedFragment.setOfflineStored(offline);
	}

	/* ACTION BAR */

	@Override
	public String getActionBarTitle() {
		// The offline title shows when the screen was opened offline (intent or saved state) or the
		// device has no network now; the flag itself keeps how the screen was opened.
		return getString(offline || !ConnectivityHelper.INSTANCE.isOnline(this) ? R.string.title_activity_stored_offline : R.string.title_activity_stored);
	}

	/********************************************************************************************
	 * DESTROY
	 ********************************************************************************************/

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onDestroy() {
		// The listener is only registered once the menu is built, so it is removed only when that
		// happened.
		if (searchEditFrame != null)
			searchEditFrame.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		super.onDestroy();
	}

	/********************************************************************************************
	 * SEARCH
	 ********************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stored, menu);

		searchMenuItem = menu.findItem(R.id.action_search);
		if (searchMenuItem != null)
			searchView = (SearchView) searchMenuItem.getActionView();
		if (searchView != null) {
			searchView.setOnQueryTextListener(this);
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				// The searchable info is looked up for this activity's component and passed even
				// when it is null.
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}

			// search_src_text is the appcompat id of the text field inside SearchView.
			TextView searchField = searchView.findViewById(R.id.search_src_text);
			if (searchField != null) {
				searchField.setTextColor(Color.WHITE);
				searchField.setHintTextColor(ContextCompat.getColor(this, R.color.white_semitransparent));
			}

			// The query comes from onCreate, for example after rotation. Submitting it through
			// setQuery also reaches the listener registered above.
			if (query != null) {
				searchView.setQuery(query, true);
				if (storedFragment != null)
					storedFragment.restartLoader(query);
			}

			searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
			if (searchEditFrame != null)
				searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}

		return super.onCreateOptionsMenu(menu);
	}

	// Hides the action bar icon and title while the search field is shown
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		// Starts at -1, which no visibility constant uses, so the first layout pass always applies
		// a state.
		private int lastVisibility = -1;

		@Override
		public void onGlobalLayout() {
			if (searchEditFrame == null)
				return;
			int vis = searchEditFrame.getVisibility();
			if (vis != lastVisibility) {
				// For example, when the frame is VISIBLE (search open), the icon and title become
				// GONE, and they return to VISIBLE when it hides.
				int iconVisibility = vis == View.VISIBLE ? View.GONE : View.VISIBLE;
				findViewById(R.id.actionbar_icon).setVisibility(iconVisibility);
				findViewById(R.id.actionbar_title).setVisibility(iconVisibility);
				lastVisibility = vis;
			}

		}
	};

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The field follows the text so that a rebuilt menu can restore it. Returning true marks
		// the event as handled.
		this.query = query;
		if (storedFragment != null)
			storedFragment.restartLoader(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		query = newText;
		if (storedFragment != null)
			storedFragment.restartLoader(newText);
		return true;
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open search, and a later press reaches the default
		// handling.
		if (searchMenuItem != null && searchView != null && (!searchView.isIconified() || searchMenuItem.isActionViewExpanded())) {
			searchMenuItem.collapseActionView();
			// Clearing with submit true calls onQueryTextChange with an empty string, which
			// reloads the fragment with no filter.
			searchView.setQuery("", true);
			searchView.setIconified(true);
			searchView.clearFocus();
		} else
			super.onBackPressed();
	}
}

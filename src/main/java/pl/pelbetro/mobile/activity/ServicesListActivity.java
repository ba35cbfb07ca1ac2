package pl.pelbetro.mobile.activity;

import android.os.Bundle;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.fragment.ServicesListFragment;
import pl.pelbetro.mobile.widgets.bottomnav.BottomNavigationView;

/**
 * Screen for arranging the bottom navigation (opened from the settings): ServicesListFragment
 * above the bottom navigation bar, starting in edit mode.
 */
public class ServicesListActivity extends PelbetroActivity implements BottomNavigationView.NavItemListener {

	public ServicesListFragment servicesListFragment = null;
	public BottomNavigationView bottomNavigation = null;

	@Override
	public String getActionBarTitle() {
		return getString(R.string.title_activity_services_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_services_list);
		initLayoutVariables();
		initActionBar();
		// The fragment's view exists once the layout is inflated, so edit mode can start here; it
		// also hands the bar its click listener.
		servicesListFragment.setEditMode(true);
	}

	@Override
	public void initLayoutVariables() {
		super.initLayoutVariables();
		bottomNavigation = findViewById(R.id.activity_services_list_bottom_navigation);
		bottomNavigation.setTrackingReference(getGATrackingInterface());
		servicesListFragment = (ServicesListFragment) getSupportFragmentManager().findFragmentById(R.id.activity_services_list_fragment);
	}

	public BottomNavigationView getBottomNavigation() {
		return bottomNavigation;
	}

	/**
	 * Outside edit mode a tap on the bar brings edit mode back.
	 */
	@Override
	public void onNavItemChanged(String navKey, String nearestUrl, boolean selectedNow) {
		servicesListFragment.setEditMode(true);
	}

	@Override
	public boolean onFragmentBackPressed() {
		// The first back press only leaves edit mode.
		return servicesListFragment != null && servicesListFragment.onBackPressed();
	}
}

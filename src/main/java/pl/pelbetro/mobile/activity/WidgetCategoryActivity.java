package pl.pelbetro.mobile.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.article.fragment.BaseFragment;
import app.config.UrlRouter;
import app.onboarding.BottomNavMoreOnboarding;
import app.util2.BottomNavManager;
import app.util2.RateUsDialogs;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.settings.PushSettingsActivity;
import pl.pelbetro.mobile.activity.settings.SettingsActivity;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.bottomnav.BottomNavigationView;

/**
 * The main screen: one tab fragment at a time above the bottom navigation. The main tab holds the
 * widget blocks, "last" the list of services, "push_list" the push history and every pinned
 * service a web view. Extras from the splash screen (push, forced URL, article, shortcut) are
 * opened on top of it.
 */
public class WidgetCategoryActivity extends PelbetroActivity implements BottomNavigationView.NavItemListener {

	private static final String STATE_CHECKED_TYPE = "checked_type";
	private static final String STATE_CHECKED_URL = "checked_url";
	private static final String REQ_FORCED_URL = "REQ_FORCED_URL";
	private static final String REQ_ARTICLE_ID = "articleId";

	public BottomNavigationView bottomNavigation = null;
	public String checkedType = "main";
	public String checkedUrl = null;

	/**
	 * Whether the current touch gesture started over the tab fragment and goes to its hook.
	 */
	private boolean forwardingTouch = false;

	@Override
	public String getActionBarTitle() {
		BottomNavManager.BottomNavItem item = BottomNavManager.getInstance(this).findItem(checkedType);
		return "main".equals(checkedType) || item == null ? getString(R.string.app_name) : item.getTitle();
	}

	@Override
	public boolean upArrowAvailable() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_category);
		initLayoutVariables();
		initActionBar();
		// The home icon is the push bell here; it opens the push settings.
		setCustomHomePressRunnable(() -> startActivity(new Intent(this, PushSettingsActivity.class)));

		if (savedInstanceState != null) {
			checkedType = savedInstanceState.getString(STATE_CHECKED_TYPE, "main");
			checkedUrl = savedInstanceState.getString(STATE_CHECKED_URL);
		}
		setShowOnlyLogoOnActionBar("main".equals(checkedType));
		bottomNavigation.selectType(checkedType);
		// After a recreation the fragment manager has already restored the tab's fragment.
		if (getCurrentFragment() == null) {
			showFragment(checkedType, checkedUrl);
		}
		if (savedInstanceState == null) {
			openLaunchExtras(getIntent());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openLaunchExtras(intent);
	}

	@Override
	public void initLayoutVariables() {
		super.initLayoutVariables();
		bottomNavigation = findViewById(R.id.activity_widget_category_bottom_navigation);
		bottomNavigation.setTrackingReference(getGATrackingInterface());
		bottomNavigation.setEditMode(false, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		bottomNavigation.refreshColors();
		RateUsDialogs.checkRateUs(this);
		if (RateUsDialogs.shouldShowWidgetRateUs(this)) {
			RateUsDialogs.createRateUsDialog(this, null);
		} else {
			BottomNavMoreOnboarding.show(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_CHECKED_TYPE, checkedType);
		outState.putString(STATE_CHECKED_URL, checkedUrl);
	}

	public BottomNavigationView getBottomNavigation() {
		return bottomNavigation;
	}

	public BaseFragment getCurrentFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_widget_category_fragment_container);
		return fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
	}

	/**
	 * Content scrolled in the current tab; the bottom navigation hides while scrolling down and
	 * comes back when scrolling up.
	 */
	public void onScroll(int scrollY, int oldScrollY) {
		bottomNavigation.onScrolled(scrollY, oldScrollY);
	}

	/**
	 * A bottom navigation item was picked. reload is true when its tab is already shown: the tab
	 * then scrolls back to the top.
	 */
	@Override
	public void onNavItemChanged(String type, String url, boolean reload) {
		if (type == null || "empty".equals(type)) {
			return;
		}
		switch (type) {
			case "alert":
				startActivity(new Intent(this, AlertActivity.class));
				return;
			case "settings":
				startActivity(new Intent(this, SettingsActivity.class));
				return;
			default:
				break;
		}
		if (url == null && !BottomNavManager.primaryKeys.contains(type) && !"push_list".equals(type)) {
			WebServicePOJO service = UrlRouter.getServiceByType(this, type);
			url = service != null ? service.getPrimaryBaseUrl() : null;
		}
		BaseFragment current = getCurrentFragment();
		if (reload && type.equals(checkedType) && current != null) {
			current.scrollToTop();
			return;
		}
		checkedType = type;
		checkedUrl = url;
		bottomNavigation.selectType(type);
		setShowOnlyLogoOnActionBar("main".equals(type));
		resolveActionBarTitle();
		showFragment(type, url);
	}

	public final void showFragment(String type, String url) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_widget_category_fragment_container, BottomNavManager.getInstance(this).createFragment(type, url))
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onFragmentBackPressed() {
		BaseFragment current = getCurrentFragment();
		return current != null && current.onBackPressed();
	}

	/**
	 * Touches that start over the tab fragment go to its hook with the toolbar's place on screen
	 * (the fragment lies right below the toolbar); what the hook leaves is dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		BaseFragment current = getCurrentFragment();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			forwardingTouch = current != null && current.getView() != null && isOverFragment(ev);
		}
		if (forwardingTouch && current != null) {
			int[] location = new int[2];
			getToolbar().getLocationOnScreen(location);
			if (current.onToolbarTouchEvent(ev, location)) {
				return true;
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				forwardingTouch = false;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isOverFragment(MotionEvent ev) {
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		Rect area = new Rect();
		if (!getCurrentFragment().getView().getGlobalVisibleRect(area) || !area.contains(x, y)) {
			return false;
		}
		Rect toolbar = new Rect();
		if (getToolbar().getGlobalVisibleRect(toolbar) && toolbar.contains(x, y)) {
			return false;
		}
		Rect navigation = new Rect();
		return !(bottomNavigation.isShown() && bottomNavigation.getGlobalVisibleRect(navigation) && navigation.contains(x, y));
	}

	/**
	 * Opens what the splash screen handed on: a push message, a forced URL or an article, and a
	 * shortcut's category or service. The extras are removed so a recreation does not repeat it.
	 */
	public final void openLaunchExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		Intent target = null;
		PushMessagePOJO push = extras.getParcelable(PushMessagePOJO.class.getSimpleName());
		if (push != null) {
			target = push.getIntentForType(this, true);
		} else if (extras.getString(REQ_FORCED_URL) != null) {
			target = UrlRouter.createIntentForUrl(this, extras.getString(REQ_FORCED_URL));
		} else if (extras.getInt(REQ_ARTICLE_ID, -1) >= 0) {
			target = new Intent(this, ArticleSingleActivity.class);
			target.putExtra(REQ_ARTICLE_ID, extras.getInt(REQ_ARTICLE_ID));
		}

		int categoryId = extras.getInt("SHORTCUT_NEWS_CATEGORY_ID", -1);
		String serviceType = extras.containsKey("searchv2") ? "search" : extras.getString("SHORTCUT_SERVICE_TYPE");
		if (target == null && categoryId >= 0) {
			// The category screen opens on the shortcut's category page.
			ArrayList<WidgetCategoryPOJO> categories = WidgetCategoryDAO.getAllNewsCategories(getContentResolver());
			target = new Intent(this, CategoryActivity.class);
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).getCategoryId() == categoryId) {
					target.putExtra(PAGE_RESULT, i);
				}
			}
		} else if (target == null && serviceType != null) {
			WebServicePOJO service = UrlRouter.getServiceByType(this, serviceType);
			if (BottomNavManager.getInstance(this).isInSlots(serviceType)) {
				onNavItemChanged(serviceType, service != null ? service.getPrimaryBaseUrl() : null, false);
			} else if (service != null) {
				target = ServiceWebActivity.createIntent(this, service, null);
			}
		}

		for (String key : new String[]{PushMessagePOJO.class.getSimpleName(), REQ_FORCED_URL, REQ_ARTICLE_ID,
				"SHORTCUT_NEWS_CATEGORY_ID", "SHORTCUT_SERVICE_TYPE", "searchv2"}) {
			intent.removeExtra(key);
		}
		if (target != null) {
			startActivity(target);
		}
	}
}

/*
 * Base activity that the app's screens extend. It wraps each subclass layout in a shared frame
 * with a toolbar, an app bar and a video area, and it manages the toolbar's title, icon,
 * transparency and scroll behaviour. It reacts to window insets so content can be drawn behind the
 * system bars, handles picture-in-picture and multi-window changes, and routes results from the
 * file chooser and the standalone YouTube player. It also downloads remote configuration, stores
 * it in the database and preferences, and then calls onConfigResponse. onCreate must run first,
 * because it inflates the frame and fills the view fields that the other methods read. Subclasses
 * supply the title, transparency, status bar colour and fullscreen eligibility through overridable
 * hooks.
 */
package pl.pelbetro.mobile.activity;

import android.annotation.SuppressLint;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.config.ServerConfig;
import app.config.UrlRouter;
import app.api.CanonicalUrlRequest;
import app.api.ConfigRequest;
import app.imageloader.ImageCacheManager;
import app.analytics.tracking.EventTracker;
import app.util2.AppContextKt;
import app.util2.AppInfo;
import app.util2.AppVersionChecker;
import app.util2.BottomNavManager;
import app.util2.DarkModeHelper;
import app.main.core.util.ForegroundTracker;
import app.util2.NotificationChannelManager;
import app.util2.ScreenInsets;
import app.util2.TaskUtils;
import app.util2.TextFormatter;
import app.util2.ToastHelper;
import app.util2.TrafficCheckScheduler;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Calendar;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.webview.CustomURLWebViewActivity;
import pl.pelbetro.mobile.model.QueryPostMethod;
import pl.pelbetro.mobile.model.db.DatabaseHelper;
import pl.pelbetro.mobile.model.db.dao.ReportTypeDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleDAO;
import pl.pelbetro.mobile.model.pojo.CanonicalUrlPOJO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePOJO;

/**
 * The activity is its own click, app bar offset and keyboard visibility listener. onCreate
 * registers the keyboard listener every time, but registers the offset listener only when the
 * action bar is not transparent.
 */
public abstract class PelbetroActivity extends AppCompatActivity
		implements View.OnClickListener,
		AppBarLayout.OnOffsetChangedListener,
		KeyboardVisibilityEventListener {

	public static final String PAGE_RESULT = "page_result";

	public static final String EXTRA_PUSH_SETTING_REMIND = "pushSettingRemind";

	/**
	 * Length of the toolbar background cross-fade in setActionBarTransparent, in milliseconds. The
	 * first call from onCreate passes isInitializing, so it uses a duration of 0 instead.
	 */
	private static final int ANIM_DURATION = 200;
	/**
	 * Request code sent with the standalone player intent. onActivityResult matches it to show
	 * player errors.
	 */
	public static final int REQ_START_STANDALONE_PLAYER = 7831;
	/**
	 * Request code for the service-missing error dialog that openYouTubePlayer shows when no
	 * activity can play the video.
	 */
	private static final int REQ_RESOLVE_SERVICE_MISSING = 7832;
	/**
	 * Request code whose result onActivityResult delivers to the pending Uri[] file chooser
	 * callback.
	 */
	public static final int REQ_FILE_CHOOSER = 7834;

	public static final int REQUEST_LOCATION_WEB = 7835;

	/**
	 * Action of the local broadcast that pipCloseBroadcastReceiver listens for. The receiver
	 * closes this activity only while it is in picture-in-picture mode.
	 */
	public static final String ACTION_BROADCAST_KILL_PIP_ACTIVITY = "kill_me";

	/**
	 * Current transparency state. setActionBarTransparent compares its argument against this so
	 * the transition runs only on a real change. Because it starts false, the first call with
	 * false does nothing.
	 */
	public boolean shouldBeTransparent = false;

	/**
	 * Becomes true only on API 24+ devices that report the picture-in-picture system feature.
	 * onCreate sets it.
	 */
	private boolean mayEnterPipMode = false;
	/**
	 * Set when onUserLeaveHint enters picture-in-picture. After that, onStop removes the task once
	 * the activity has left picture-in-picture, and finish brings the launcher task to the front.
	 */
	private boolean wasInPiPMode = false;

	private EventTracker gaTrackingInterface;

	/**
	 * When this is set, the toolbar home button runs it instead of doing up navigation.
	 */
	private Runnable customRunnableForHome = null;

	private FrameLayout container = null;
	private CoordinatorLayout coordinator = null;

	private AppBarLayout appBarLayout = null;
	private Toolbar toolbar = null;
	private TextView titleMain;

	/**
	 * Video area. onUserLeaveHint enters picture-in-picture only while this view is visible.
	 */
	private ViewGroup videoView;

	/**
	 * Cached theme actionBarSize in pixels; 0 means it has not been read yet.
	 * onConfigurationChanged resets it so the value is read again for the new configuration.
	 */
	private int toolbarHeight = 0;

	/**
	 * Static, so the status bar height found by one instance is reused by all later instances in
	 * the process.
	 */
	private static int statusBarHeight;

	/**
	 * Callbacks and path for a pending file chooser request. onActivityResult completes the Uri[]
	 * callback and then clears it.
	 */
	private ValueCallback<Uri> fileChooserValueCallbackUri = null;
	private ValueCallback fileChooserValueCallbackUriArray = null;
	private String fileChooserPath = null;

	/**
	 * Last mode reported for each kind of window change. The mode-change callbacks compare against
	 * these to drop repeated notifications.
	 */
	private boolean isInPictureInPictureMode = false;
	private boolean isInMultiWindowMode = false;

	/**
	 * Static flag that finish reads to choose its enter animation.
	 */
	private static boolean startedIndirectly;

	/**
	 * Bottom inset last passed to onInsetChanged. It is 0 when the layout is not fullscreen.
	 * Subclasses read it through getInsetBottom.
	 */
	private int bottomInset = 0;

	/**
	 * Prevents forceUpdateConfig from starting overlapping requests. It is set when a request is
	 * queued and cleared by the error, completion or cancellation path.
	 */
	private boolean updatingConfig = false;

	public boolean toolbarOnlyLogo;

	/**
	 * Closes the activity and removes its task when the kill broadcast arrives during
	 * picture-in-picture. An activity that is already finishing is left alone.
	 */
	private final BroadcastReceiver pipCloseBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// isInPictureInPictureMode needs API 24, so older versions ignore the broadcast.
			if (Build.VERSION.SDK_INT < 24) return;
			if (isInPictureInPictureMode() && !isFinishing()) {
				finishAndRemoveTask();
			}
		}
	};

	//region accessors
	private ValueCallback<Uri> getFileChooserValueCallbackUri() {
		return fileChooserValueCallbackUri;
	}

	public ValueCallback getFileChooserValueCallbackUriArray() {
		return fileChooserValueCallbackUriArray;
	}

	public String getFileChooserPath() {
		return fileChooserPath;
	}

	public final CoordinatorLayout getCoordinatorLayout() {
		return coordinator;
	}

	/**
	 * Logo-only mode is ignored while a dev host is stored. That keeps the regular logo, with its
	 * long-click that clears the dev host, on screen.
	 */
	public boolean showOnlyLogoOnActionBar() {
		return toolbarOnlyLogo && ServerConfig.loadDevHost(this) == null;
	}

	public final int getInsetBottom() {
		return bottomInset;
	}

	public final AppBarLayout getAppBar() {
		return appBarLayout;
	}

	public final Toolbar getToolbar() {
		return toolbar;
	}

	public final FrameLayout getContainer() {
		return container;
	}

	public ViewGroup getVideoViewLayout() {
		return videoView;
	}

	public static boolean getStartedIndirectly() {
		return startedIndirectly;
	}
	//endregion

	//region setters
	public static void setStartedIndirectly(boolean value) {
		startedIndirectly = value;
	}

	public void setFileChooserPath(String fileChooserPath) {
		this.fileChooserPath = fileChooserPath;
	}

	public void setFileChooserValueCallbackUri(ValueCallback<Uri> fileChooserValueCallbackUri) {
		this.fileChooserValueCallbackUri = fileChooserValueCallbackUri;
	}

	public void setFileChooserValueCallbackUriArray(ValueCallback<Uri[]> fileChooserValueCallbackUriArray) {
		this.fileChooserValueCallbackUriArray = fileChooserValueCallbackUriArray;
	}

	public void setShowOnlyLogoOnActionBar(boolean toolbarOnlyLogo) {
		this.toolbarOnlyLogo = toolbarOnlyLogo;
	}
	//endregion

	@Override
	public final void setContentView(int layoutResID) {
		// Subclass layouts are inflated into the content container of the shared frame, not set as
		// the whole window content. This needs container to have been set, which onCreate does.
		LayoutInflater.from(this).inflate(layoutResID, container, true);
	}

	public void initLayoutVariables()
	{

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// A null result means no installed activity handles the intent, so launching it would
		// throw ActivityNotFoundException. Activity.startActivity also goes through this method,
		// so plain launches get the same check.
		boolean canHandleIntent = intent.resolveActivityInfo(getPackageManager(), 0) != null;

		if (canHandleIntent) {
			super.startActivityForResult(intent, requestCode, options);
			overridePendingTransition(R.anim.fade_in_move_from_bottom, R.anim.no_anim);
		}
		else { // Check if it's google search intent and even if not, show an message
			// Unhandled web search intents fall back to a search URL built from the "query" extra.
			// For example, "a b" becomes q=a%20b.
			if (intent.getExtras() != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.WEB_SEARCH")) {
				String query = intent.getExtras().getString("query", null);
				if (query != null) {
					String url = "https://www.google.pl/search?q=" + Uri.encode(query);
					if (UrlRouter.isInternalUrl(url))
					{
						CustomURLWebViewActivity.openCustomTab(this, url);
					}
					else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					// Returning here skips the toast, because the search URL has already been
					// opened.
					return;
				}
			}
			// Any other intent that nothing can handle ends in a long toast.
			ToastHelper.INSTANCE.showLongResource(this, R.string.error_no_app_for_intent);
		}
	}

	@Override
	public void finish() {
		super.finish();

		// The enter animation depends on startedIndirectly; the exit animation is always the slide
		// down.
		overridePendingTransition(startedIndirectly ? R.anim.fade_in_move_from_bottom : R.anim.no_anim,
				R.anim.fade_out_move_to_bottom);

		// After a picture-in-picture session, closing the activity brings the launcher task to the
		// front, except on WidgetCategoryActivity.
		if (wasInPiPMode && !(this instanceof WidgetCategoryActivity)) {
			TaskUtils.INSTANCE.bringLauncherTaskToFront(this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_START_STANDALONE_PLAYER) {
			// Only failed results that carry data are examined. A result without data, such as a
			// plain cancellation, is ignored.
			if (resultCode != RESULT_OK && data != null) {
				YouTubeInitializationResult initializationResult = YouTubeStandalonePlayer.getReturnedInitializationResult(data);
				if (initializationResult.isUserRecoverableError()) {
					initializationResult.getErrorDialog(this, 0).show();
				} else {
					String message = String.format(getString(R.string.error_player), initializationResult.toString());
					ToastHelper.INSTANCE.showLong(this, message);
				}
			}
		} else if (requestCode == REQ_FILE_CHOOSER) {
			Uri[] results;
			if (resultCode == RESULT_OK) {
				// If no Uri[] callback is waiting, the successful result is dropped.
				if (getFileChooserValueCallbackUriArray() == null) {
					return;
				}
				// The picked file normally comes as the data string; otherwise the stored
				// fileChooserPath is used. If neither exists, or the user cancelled, null is
				// delivered so the waiting request still completes.
				String dataString = data == null ? null : data.getDataString();
				if (dataString != null) {
					results = new Uri[]{Uri.parse(dataString)};
				} else if (getFileChooserPath() != null) {
					results = new Uri[]{Uri.parse(getFileChooserPath())};
				} else {
					results = null;
				}
			} else {
				results = null;
			}
			if (getFileChooserValueCallbackUriArray() != null) {
				getFileChooserValueCallbackUriArray().onReceiveValue(results);
			}
			// The callback is cleared so a later result can't reach it a second time.
			setFileChooserValueCallbackUriArray(null);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The status bar colour is applied to the window before super.onCreate. A value of 0 from
		// getStatusBarColor keeps the theme default.
		if (getStatusBarColor() != 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getStatusBarColor());
		}
		super.onCreate(savedInstanceState);

		ServerConfig.loadDevHost(this);

		// super.setContentView is used because this class's override inflates into container,
		// which is not set yet.
		super.setContentView(R.layout.activity_pelbetro);
		if (Build.VERSION.SDK_INT >=  24) {
			mayEnterPipMode = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
		}
		// The application object is cast to EventTracker, so the application class must implement
		// it.
		gaTrackingInterface = (EventTracker) getApplication();
		container = findViewById(R.id.activity_pelbetro_content_container);
		coordinator = findViewById(R.id.activity_pelbetro_cooridnator_layout);
		videoView = findViewById(R.id.activity_pelbetro_video_layout);
		toolbar = findViewById(R.id.toolbar);
		appBarLayout = findViewById(R.id.appbar);

		setSupportActionBar(toolbar);
		// Passing true as isInitializing makes the transition instant. Since shouldBeTransparent
		// starts false, this call only acts for subclasses whose getActionBarTransparent returns
		// true.
		setActionBarTransparent(getActionBarTransparent(), true);

		// Action bar in transparent menu variant can't be auto-hideable
		if (!getActionBarTransparent()) {
			appBarLayout.addOnOffsetChangedListener(this);
		}

		// Listen for keyboard visibility changes
		KeyboardVisibilityEvent.setEventListener(this, this);

		// The receiver is unregistered in onDestroy.
		registerPiPCloseBroadcast();

		CookieSyncManager.createInstance(getApplicationContext());
		CookieSyncManager.getInstance().startSync();

		// Crash reports are tagged with the app's unique installation id.
		FirebaseCrashlytics.getInstance().setUserId(AppInfo.Companion.getOrCreate(this).getUniqueId());
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This runs after the subclass onCreate has finished, so hooks such as
		// matchFullscreenConditions can rely on subclass state.
		resolveFullScreen();
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pipCloseBroadcastReceiver);
		// The application context is passed in, so the reflected singleton no longer points at
		// this activity.
		releaseGestureBoostContext(getApplicationContext());
		super.onDestroy();
	}

	@Override
	@SuppressLint("NewApi")
	public void onStop() {
		// If the activity entered picture-in-picture and has since left it when stopped, the task
		// is removed. The NewApi suppression relies on mayEnterPipMode being true only on API 24+.
		if (mayEnterPipMode && wasInPiPMode && !isInPictureInPictureMode()) {
			finishAndRemoveTask();
		}
		super.onStop();
	}

	/**
	 * Sizes the navigation bar background view to the bottom inset and pads the coordinator on the
	 * other three sides. The bottom is not padded; the value is stored in bottomInset instead.
	 */
	public void onInsetChanged(int left, int top, int right, int bottom) {
		final View backgroundView = findViewById(R.id.navbar_background);
		View divider = findViewById(R.id.navbar_background_separator);
		backgroundView.getLayoutParams().height = bottom;

		// Light navigation bar background from Android O, unless the system night mode is active
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !DarkModeHelper.INSTANCE.isSystemNightActive(getResources())) {
			int newNavbarFlags = backgroundView.getSystemUiVisibility();
			// A bottom inset of 0 clears only the light-navigation flag and keeps the other flags.
			// Any other value replaces all the view's flags with just the light-navigation flag.
			newNavbarFlags = bottom == 0
					? newNavbarFlags & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
					: View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			backgroundView.setSystemUiVisibility(newNavbarFlags);
			backgroundView.setBackgroundColor(Color.parseColor("#ddffffff"));
			divider.setVisibility(View.VISIBLE);
		} else {
			backgroundView.setBackgroundColor(Color.parseColor("#bb000000"));
			divider.setVisibility(View.GONE);
		}

		coordinator.setPadding(left, top, right, 0);
		int statusbarColor = getStatusBarColor();
		// The coordinator background shows through the top padding. A status bar colour of 0 falls
		// back to black.
		coordinator.setBackgroundColor(statusbarColor == 0 ? Color.BLACK : statusbarColor);

		bottomInset = bottom;
	}

	/**
	 * Picks the toolbar navigation icon. enabledStatus is true when a push registration id exists
	 * or the push setting is disabled. With the default upArrowAvailable the up arrow always wins.
	 * Otherwise, the settings icon is chosen only when post permission is granted and
	 * enabledStatus is false, that is, when result is 1; all other cases get the bell icon.
	 */
	public int getActionBarIconRes()
	{
		boolean enabledStatus = AppContextKt.getPushManager(getApplicationContext()).hasRegId() || !AppContextKt.getPushManager(getApplicationContext()).isPushSettingEnabled("settings_gcm_enabled");


		int result = enabledStatus ? 0 : 1;

		if (upArrowAvailable()) {
			result = R.drawable.ic_home_as_up_white_48dp;
		} else if (
			NotificationChannelManager.Companion.hasPostPermission(this) &&
			result != 0
		) {
			result = R.drawable.ic_services_settings;
		} else {
			result = R.drawable.ic_bell_alert_white_24dp;
		}

		return result;
	}

	public boolean upArrowAvailable() {
		return true;
	}

	public void redrawHomeIcon()
	{
		int actionBarIconRes = getActionBarIconRes();
		// Resource ids are positive, so this check skips any zero result.
		if (actionBarIconRes > 0) {
			getToolbar().setNavigationIcon(actionBarIconRes);
			// Both the toolbar navigation icon and the home-as-up indicator are set, so they show
			// the same drawable.
			getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, actionBarIconRes));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The press is tracked before any handling, so it is recorded even when a custom
			// runnable consumes it.
			trackOnHomePressed();
			Runnable customRunnableForHome = this.customRunnableForHome;
			if (customRunnableForHome != null) {
				customRunnableForHome.run();
				return true;
			}
			if (upArrowAvailable()) {
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				if (upIntent != null) {
					// The parent comes from the manifest. If it would live in another task, a
					// fresh task stack is built; otherwise the existing parent is reused through
					// CLEAR_TOP.
					if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
						TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
					} else {
						upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						NavUtils.navigateUpTo(this, upIntent);
					}
				} else if (isTaskRoot() && !(this instanceof WidgetCategoryActivity)) {
					finish();
					startActivity(new Intent(this,
							WebServiceDAO.getAllServices(getContentResolver()).size() > 0 ? WidgetCategoryActivity.class
									: SplashscreenActivity.class));
				} else {
					finish();
				}
				// When upArrowAvailable returns false, home presses fall through to super.
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	//region toolbar controlling
	public void initActionBar() {
		// This needs the support action bar set up in onCreate. The transparent variant removes
		// the container's scrolling behaviour and the toolbar's scroll flags.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Transparent variant: no scroll behaviour
		if (getActionBarTransparent()) {
			((CoordinatorLayout.LayoutParams) container.getLayoutParams()).setBehavior(null);
			((AppBarLayout.LayoutParams) toolbar.getLayoutParams()).setScrollFlags(0);
		}
		// Toolbar scrolling starts disabled; subclasses can enable it later.
		resolveToolbarScrolling(false);
		redrawHomeIcon();
	}

	public void resolveToolbarScrolling(boolean enableScrolling) {
		// A transparent bar never scrolls. Otherwise the toolbar scrolls away, comes back on any
		// reverse scroll, and snaps to fully shown or hidden.
		enableScrolling = enableScrolling && !getActionBarTransparent();
		((AppBarLayout.LayoutParams) getToolbar().getLayoutParams()).setScrollFlags(
				enableScrolling ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
						| AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP : 0);
		// A layout pass is requested so the new scroll flags take effect.
		getToolbar().requestLayout();
	}

	@Override
	public void onOffsetChanged(final AppBarLayout appBarLayout, int verticalOffset) {
	}

	public boolean getActionBarTransparent() {
		return false;
	}

	/**
	 * The toolbar background must be a TransitionDrawable. startTransition fades to its second
	 * layer and reverseTransition fades back. The app bar is disabled while the bar is
	 * transparent.
	 */
	public void setActionBarTransparent(boolean shouldBeTransparent, boolean isInitializing) {
		if (this.shouldBeTransparent != shouldBeTransparent) {
			TransitionDrawable toolbarBackground = (TransitionDrawable) toolbar.getBackground();
			toolbarBackground.setCrossFadeEnabled(true);
			int duration = isInitializing ? 0 : ANIM_DURATION;
			if (shouldBeTransparent) {
				toolbarBackground.startTransition(duration);
			} else {
				toolbarBackground.reverseTransition(duration);
			}

			appBarLayout.setEnabled(!shouldBeTransparent);

			this.shouldBeTransparent = shouldBeTransparent;
		}
	}
    //endregion

    public abstract String getActionBarTitle();

	/**
	 * Subclasses return a colour here; 0 means the status bar keeps its theme colour and
	 * onInsetChanged uses black.
	 */
	public int getStatusBarColor() {
		return 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The cached toolbar height is dropped because actionBarSize can differ in the new
		// configuration. The title view is then rebuilt.
		toolbarHeight = 0;
		createActionBarCustomTitleSwitcher();
		resolveActionBarTitle();
		resolveFullScreen();
	}

	/**
	 * Rebuilds the custom title view, sets its text and hides the default title. The toolbar
	 * height is pinned to actionBarSize. After layout, the app bar height is set to the sum of its
	 * children's measured heights; for example, a single 56-pixel toolbar gives an app bar of 56.
	 */
	private void changeActionBarTitle(String title) {
		createActionBarCustomTitleSwitcher();

		titleMain.setText(title);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		for (int i = 0; i < getToolbar().getChildCount(); i++) {
			getToolbar().getLayoutParams().height = getToolbarHeightFromAttr();
		}
		getToolbar().requestLayout();
		// The post runs after the layout pass, so the measured heights read here are current.
		getToolbar().post(() -> {
			int toolbarHeight = 0;
			for (int i = 0; i < getAppBar().getChildCount(); i++) {
				toolbarHeight += getAppBar().getChildAt(i).getMeasuredHeight();
			}

			getAppBar().getLayoutParams().height = toolbarHeight;
			getAppBar().post(() -> getAppBar().requestLayout());
		});
	}

	/**
	 * Inflates a fresh title view on every call and replaces titleMain with it. In logo-only mode
	 * the title is hidden and the icon is constrained to the parent's end. Otherwise the regular
	 * logo is shown, and long-clicking it clears the stored dev host and shows a restart prompt.
	 */
	private void createActionBarCustomTitleSwitcher() {
		ConstraintLayout layout = (ConstraintLayout)LayoutInflater.from(this)
			.inflate(R.layout.actionbar_custom_title, null, false);
		titleMain = layout.findViewById(R.id.actionbar_title);

		ImageView icon = layout.findViewById(R.id.actionbar_icon);
		ImageView icon_shadow = layout.findViewById(R.id.actionbar_icon_shadow);
		ConstraintLayout.LayoutParams iconLayout = (ConstraintLayout.LayoutParams)icon.getLayoutParams();
		ActionBar.LayoutParams layoutParams;

		if (showOnlyLogoOnActionBar()) {
			// The icon shadow is shown only when a toolbar decor URL has been stored by
			// forceUpdateConfig.
			if ("".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("toolbar_decor_url", ""))) {
				icon_shadow.setVisibility(View.GONE);
			} else {
				icon_shadow.setVisibility(View.VISIBLE);
			}
			icon.setImageResource(R.drawable.splash_logo);
			titleMain.setVisibility(View.GONE);
			layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			iconLayout.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
		} else {
			icon.setImageResource(R.drawable.ic_toolbar_logo);
			// Clear dev host if long-clicked on logo
			icon.setOnLongClickListener((view) -> {
				ServerConfig.saveDevHost(null, this);
				ToastHelper.INSTANCE.showShort(this, "Zrestartuj aplikację");
				return true;
			});
			titleMain.setVisibility(View.VISIBLE);
			layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			layoutParams.leftMargin = -8;
			iconLayout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
		}

		icon.setLayoutParams(iconLayout);
		// The transparent variant hides the icon. Otherwise, when a decor URL is stored, the title
		// gets a 2 dp black shadow.
		if (getActionBarTransparent()) {
			layout.findViewById(R.id.actionbar_icon).setVisibility(View.GONE);
		} else if (!"".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("toolbar_decor_url", ""))) {
			float shadowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					2, getResources().getDisplayMetrics());
			titleMain.setShadowLayer(shadowSize, 0.0F, 0.0F, Color.BLACK);
		}

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(layout, layoutParams);
	}

	//region fullscreen
	public final boolean getFullscreenSupport() {
		 // Fullscreen is allowed only below API 30, only outside picture-in-picture and
		 // multi-window on API 24+, and only when the subclass opts in. For example, API 29 in
		 // multi-window gives false.
		 return Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
		 		 (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				 	|| !isInPictureInPictureMode() && !isInMultiWindowMode())
				 && matchFullscreenConditions();
	}

	/**
	 * Subclasses return true to ask for the layout to be drawn behind the system bars.
	 */
	public boolean matchFullscreenConditions() {
		return false;
	}

	public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
	}

	@Override
	public final void onVisibilityChanged(boolean isOpen) {
		onKeyboardVisibilityChanged(isOpen);
	}

	/**
	 * Brings FLAG_LAYOUT_NO_LIMITS in line with getFullscreenSupport, then passes either the
	 * screen insets or zeros to onInsetChanged. If insets can't be loaded, fullscreen is treated
	 * as unsupported, so insets is never null in the branch that reads it.
	 */
	private void resolveFullScreen() {
		int flags = getWindow().getAttributes().flags;
		boolean fullScreenSupport = getFullscreenSupport();
		// The current flag is checked so the window flag is added or cleared only when it actually
		// changes.
		boolean hasNoLimitsFlag = (flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0;

		// Without known insets the layout can't be drawn behind the system bars
		Rect insets = ScreenInsets.loadInsets(this);
		if (insets == null) {
			ScreenInsets.resetWindowFlags(getWindow());
			fullScreenSupport = false;
		}

		if (!fullScreenSupport) {
			if (hasNoLimitsFlag) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
		} else if (!hasNoLimitsFlag) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		if (fullScreenSupport) {
			onInsetChanged(insets.left, insets.top, insets.right, insets.bottom);
		} else {
			onInsetChanged(0, 0, 0, 0);
		}
	}
	//endregion

	public boolean onFragmentBackPressed() {
		// Subclasses return true to consume the back press so super doesn't handle it.
		return false;
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public void onBackPressed() {
		// VideoActivity.sendKillBroadcast is called on every back press, whether or not a fragment
		// consumes it.
		VideoActivity.sendKillBroadcast(this);
		if (!onFragmentBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The mode-change callbacks below report only while PelbetroApplication.isActivityResumed
		// returns true for this activity.
		PelbetroApplication.markScreenResumed(this);
		// The title view is rebuilt on every resume.
		resolveActionBarTitle();

		((PelbetroApplication) getApplication()).registerPushIfAvailable();
		ForegroundTracker.onActivityResumed(this);
		((PelbetroApplication) getApplication()).getNotificationChannelManager().attach(this);
	}

	public void resolveActionBarTitle() {
		changeActionBarTitle(getActionBarTitle());
	}

	@Override
	public void onPause() {
		super.onPause();
		PelbetroApplication.markScreenPaused();
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) {
			return;
		}
		// If no view has focus, nothing is hidden.
		hideKeyboard(view);
	}

	public void hideKeyboard(View view) {
		IBinder token = view.getWindowToken();
		// A view with no window token is not attached, so there is no keyboard window to hide.
		if (token == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		view.clearFocus();
		imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onClick(View v) {
		// Only the notify-us button is handled. Views must register this activity as their click
		// listener for it to be called.
		switch (v.getId()) {
			case R.id.fcm_cant_show_notify_us_button: {
				Intent intent = new Intent(this, AlertActivity.class);
				startActivity(intent);
				break;
			}
		}
	}

	public void openYouTubePlayer(String youtubeId) {
		// The intent uses the API key from ServerConfig, starts at 0 ms, plays automatically and
		// is not in lightbox mode. If no activity can open it, the service-missing dialog is shown
		// instead.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, ServerConfig.getMapsApiKey(), youtubeId, 0, true, false);
		if (!getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
		} else {
			YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(this, REQ_RESOLVE_SERVICE_MISSING).show();
		}
	}

	public void openFacebookPlayer(String url) {
		Uri facebookUri = Uri.parse(url);

		try {
			// When that package is installed and enabled, the link is wrapped in its app's
			// deep-link form. If the package is not found, the exception is ignored and the plain
			// web URL is kept.
			if (getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
				facebookUri = Uri.parse("fb://facewebmodal/f?href=" + url);
			}
		}
		catch (PackageManager.NameNotFoundException ignored) { }

		// Internal URLs always open in a custom tab with the original URL, ignoring the deep link.
		if (UrlRouter.isInternalUrl(url)) {
			CustomURLWebViewActivity.openCustomTab(this, url);
		} else {
			Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
			startActivity(facebookIntent);
		}
	}

	public void openNewArticle(int articleId) {
		Intent intent = new Intent(this, ArticleSingleActivity.class);
		intent.putExtra("articleId", articleId);
		startActivity(intent);
	}

	public final void openShareMenu(String title, String shareUrl) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// A subject is added only when the title has text; the URL is always the body.
		if (TextFormatter.INSTANCE.hasText(title)) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

		Intent chooser = Intent.createChooser(shareIntent, getResources().getText(R.string.select_app));
		startActivity(chooser);
	}

	public void openWebShareMenu(final String title, final String url) {
		final EventTracker application = (PelbetroApplication)getApplication();

		// Links on the mobile base URL are first resolved to their canonical URL. A non-empty
		// canonical URL is shared; an empty response or a request error shares the original URL.
		// Nothing happens if the activity is finishing by then.
		if (url.contains(ServerConfig.getMobileBaseUrl())) {
			CanonicalUrlRequest request = new CanonicalUrlRequest(url,
				(CanonicalUrlPOJO canonicalUrlResponse) -> {
					if (isFinishing()) {
						return;
					}

					String shareUrl = url;
					if (canonicalUrlResponse != null && TextFormatter.INSTANCE.hasText(canonicalUrlResponse.getUrl())) {
						shareUrl = canonicalUrlResponse.getUrl();
					}
					application.trackWebViewShare(shareUrl);
					openShareMenu(title, shareUrl);
				},
				(volleyError) -> {
					if (isFinishing()) {
						return;
					}
					application.trackWebViewShare(url);
					openShareMenu(title, url);
				});

			ImageCacheManager.getInstance(this).addRequest(request);
		} else {
			application.trackWebViewShare(url);
			openShareMenu(title, url);
		}
	}

	public long getLastUpdateConfigBeforeContent() {
		// Returns 0 when no config download has ever been recorded.
		return getSharedPreferences("configRequestLastDownloadPrefs", Context.MODE_PRIVATE)
			.getLong("configRequestLastDownloadTimeInMs", 0);
	}

	/**
	 * Returns true when more than 8 hours have passed or the day of the month has changed. For
	 * example, never updated (0) gives true. An update at 07:00 checked at 10:00 the same day
	 * gives false. An update at 23:00 checked at 00:30 the next day gives true because the day
	 * differs.
	 */
	public boolean shouldUpdateConfigBeforeContent() {
		int currentDayOfTheMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		long lastUpdateTimeMs = getLastUpdateConfigBeforeContent();
		Calendar lastUpdateTime = Calendar.getInstance();
		lastUpdateTime.setTimeInMillis(lastUpdateTimeMs);
		int lastUpdateDayOfTheMonth = lastUpdateTime.get(Calendar.DAY_OF_MONTH);

		// Conditions:
		// - last update of config was more than 8 hours ago
		// - app was never refreshed (or last refresh was on different day)
		return System.currentTimeMillis() - lastUpdateTimeMs > 8 * 3600 * 1000
			|| currentDayOfTheMonth != lastUpdateDayOfTheMonth;
	}

	public void trackOnHomePressed() {
		getGATrackingInterface().trackToolbarIconPressed(getScreenName(null), true);
	}

	/**
	 * Requests remote config, tagged with hmac when one is given. On success, feature flags, the
	 * traffic range and version info are saved on the main thread, and the remaining data is saved
	 * on a background task. onConfigResponse receives the config after that save, or null on a
	 * request error or cancellation.
	 */
	public void forceUpdateConfig(String hmac)
	{
		if (updatingConfig) return;

		Request<ConfigPOJO> request = new ConfigRequest(this,
			Request.Method.DEPRECATED_GET_OR_POST,
			(final ConfigPOJO config) -> {
				if (isFinishing()) return;

				PelbetroApplication application = (PelbetroApplication)getApplication();
				PelbetroApplication.saveFeatureFlags(config.getFeatureFlagsPOJO(), application);
				TrafficCheckScheduler.saveTrafficRange(this, config.getTrafficCheckerMinFreq(), config.getTrafficCheckerMaxFreq());
				AppVersionChecker.INSTANCE.saveVersionInfo(config.getAppVersionPOJO(), this);

				//region Save content collections to database
				AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
					@Override
					public Boolean doInBackground(Void... params) {
						// Old config lists are cleared before the new ones are written.
						DatabaseHelper.clearOldConfigLists(PelbetroActivity.this);
						if (config.getAdsConfig() != null) {
							config.getAdsConfig().savePrefs(PelbetroActivity.this);
						}
						ArticlePOJO article = config.getArticle();
						if (article != null) {
							ArticleDAO.save(getContentResolver(), article);
						}
						ReportTypeDAO.saveList(getContentResolver(), config.getReportTypeList());

						if (config.getAdditionalLinks() != null) {
							// commit writes synchronously, which is acceptable here because this
							// runs in the background task.
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
								.putString("toolbar_decor_url", config.getAdditionalLinks().getTopBarDecor())
								.putString("rules_url", config.getAdditionalLinks().getRules())
								.putString("terms_url", config.getAdditionalLinks().getTerms())
								.putLong("toolbar_decor_expire", config.getAdditionalLinks().getTopBarDecorExpire())
								.commit();
						}

						// Web services are saved only after the widget list saves successfully.
						// Only when both succeed are the router and bottom navigation updated and
						// true returned.
						if (WidgetCategoryDAO.saveList(getContentResolver(), config.getWidgetList())
								&& WebServiceDAO.saveList(getContentResolver(), config.getWebServicesList())) {
							UrlRouter.setServices(config.getWebServicesList());
							BottomNavManager.createInstance(PelbetroActivity.this, config.getWebServicesList());
							return true;
						} else {
							return false;
						}
					}

					@Override
					public void onPostExecute(Boolean result) {
						updatingConfig = false;
						if (isFinishing()) return;
						// The small cache and the download timestamp are updated only when saving
						// succeeded. onConfigResponse still gets the config either way.
						if (result) {
							// Update persistent storage
							ImageCacheManager.getInstance(PelbetroActivity.this).getSmallMemoryCache()
								.saveWebServices(PelbetroActivity.this, config.getWebServicesList());

							// Update config timestamp
							SharedPreferences prefs = getSharedPreferences("configRequestLastDownloadPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("configRequestLastDownloadTimeInMs", System.currentTimeMillis());
							editor.apply();
						}
						onConfigResponse(config);
					}

					@Override
					public void onCancelled() {
						updatingConfig = false;
						if (isFinishing()) return;
						onConfigResponse(null);
					}
				};

				saveTask.execute();
				//endregion
			},
			(VolleyError e) -> {
				updatingConfig = false;
				if (isFinishing()) return;
				onConfigResponse(null);
			});
		if (hmac != null) {
			request.setTag(hmac);
		}
		// The flag is set only after the request object is built, just before it is queued.
		updatingConfig = true;
		ImageCacheManager.getInstance(this).addRequest(request);

		// Track last opened
		String uid = AppContextKt.getPushManager(this.getApplicationContext()).getStoredAppId();
		if (TextFormatter.INSTANCE.hasText(uid)) {
			TrafficCheckScheduler trafficCheckScheduler = TrafficCheckScheduler.getInstance(((PelbetroApplication)(this.getApplication())));
			trafficCheckScheduler.addQuery(QueryPostMethod.Method.LAST_OPENED, true, new Pair<>("app_id", uid));
		}
	}

	/**
	 * Subclasses override this. A null argument means the request failed or saving was cancelled.
	 */
	public void onConfigResponse(ConfigPOJO config) {
		// No action by default
	}

	public EventTracker getGATrackingInterface() {
		return gaTrackingInterface;
	}

	public String getScreenName(Object firstNested) {
		// firstNested is ignored by default, and the simple class name is the screen name.
		return getClass().getSimpleName();
	}

	public boolean autoActivityTracking() {
		return true;
	}

	public final void setCustomHomePressRunnable(Runnable runnable) {
		customRunnableForHome = runnable;
	}

	public final boolean getMayEnterPipMode() {
		return mayEnterPipMode;
	}

	@Override
	public void onUserLeaveHint() {

		// Picture-in-picture is entered only when supported and the video area is visible;
		// otherwise the default handling runs. API 26+ uses default params and API 24–25 uses the
		// no-argument call.
		if (getMayEnterPipMode() && videoView.getVisibility() == View.VISIBLE) {
			wasInPiPMode = true;

			if (Build.VERSION.SDK_INT >= 26) {
				PictureInPictureParams.Builder args = new PictureInPictureParams.Builder();
				enterPictureInPictureMode(args.build());
			} else {
				enterPictureInPictureMode();
			}
		} else {
			super.onUserLeaveHint();
		}
	}

	@Override
	public final void onPictureInPictureModeChanged(boolean inPictureInPictureMode) {
		super.onPictureInPictureModeChanged(inPictureInPictureMode);
		// The framework's two-argument callback calls this one-argument version, so the equality
		// check keeps each change to a single report.
		if (isInPictureInPictureMode == inPictureInPictureMode) {
			return;
		}
		isInPictureInPictureMode = inPictureInPictureMode;
		if (PelbetroApplication.isActivityResumed(this)) {
			reportPictureInPictureModeChanged(inPictureInPictureMode);
		}
	}

	@Override
	public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// Repeated multi-window notifications with the same state are ignored, so each change is
		// reported once.
		if (this.isInMultiWindowMode == isInMultiWindowMode) {
			return;
		}
		this.isInMultiWindowMode = isInMultiWindowMode;
		if (PelbetroApplication.isActivityResumed(this)) {
			reportMultiWindowModeChanged(isInMultiWindowMode);
		}
	}

	@Override
	public final void onPictureInPictureModeChanged(boolean inPictureInPictureMode,
			Configuration config) {
		super.onPictureInPictureModeChanged(inPictureInPictureMode, config);
		if (isInPictureInPictureMode == inPictureInPictureMode) {
			return;
		}
		isInPictureInPictureMode = inPictureInPictureMode;
		if (PelbetroApplication.isActivityResumed(this)) {
			reportPictureInPictureModeChanged(inPictureInPictureMode);
		}
	}

	@Override
	public final void onMultiWindowModeChanged(boolean isInMultiWindowMode,
			Configuration config) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, config);
		if (this.isInMultiWindowMode == isInMultiWindowMode) {
			return;
		}
		this.isInMultiWindowMode = isInMultiWindowMode;
		if (PelbetroApplication.isActivityResumed(this)) {
			reportMultiWindowModeChanged(isInMultiWindowMode);
		}
	}

	public void reportPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		gaTrackingInterface.trackPictureInPictureModeChanged(getScreenName(null), isInPictureInPictureMode, null);
	}

	public void reportMultiWindowModeChanged(boolean isInMultiWindowMode) {
		gaTrackingInterface.trackMultiWindowModeChanged(getScreenName(null), isInMultiWindowMode, null);
	}

	public void setActionBarDecor(String barDecorUrl) {
		// Versions below API 23 are skipped; the per-layer size and gravity calls used below need
		// API 23.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}

		long currentTime = System.currentTimeMillis() / 1000;
		// With no stored expiry the current time is used, and since a time is not after itself,
		// the decor is not treated as expired.
		Timestamp expireDate = new Timestamp(PreferenceManager.getDefaultSharedPreferences(this).getLong("toolbar_decor_expire", currentTime));
		Timestamp timestampNow = new Timestamp(currentTime);

		int defaultColor = ContextCompat.getColor(this, R.color.tsi_blue);

		if (timestampNow.after(expireDate)) {
			getToolbar().setBackgroundColor(defaultColor);
			return;
		}

		boolean hasPortraitUrl = ScreenInsets.isPortrait(this);
		if (barDecorUrl != null) {
			ImageLoader loader = ImageCacheManager.getInstance(this).getMemoryLoader();
			loader.get(barDecorUrl, new ImageLoader.ImageListener() {
				@Override
				@SuppressLint("NewApi")
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// Volley's ImageLoader can call this first with a null bitmap when the image
					// is not cached. In that case the default colour shows until the real image
					// arrives.
					if (response == null || response.getBitmap() == null) {
						getToolbar().setBackgroundColor(defaultColor);
					} else {
						Bitmap bmp = response.getBitmap();
						int height = getToolbarHeightFromAttr();


						// The bitmap is scaled to the toolbar height and keeps its aspect ratio.
						// For example, 600x300 with a height of 150 gives a ratio of 2 and a
						// 300x150 result.
						float ratio = (float)bmp.getHeight() / height;
						bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() / ratio),
								height, false);
						Drawable[] layers = new Drawable[2];
						layers[0] = new ColorDrawable(defaultColor);
						layers[1] = new BitmapDrawable(getResources(), bmp);
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						// The image layer sits over a solid default-colour layer. It is
						// right-aligned in portrait and centred otherwise, with a right inset
						// equal to the toolbar height.
						layerDrawable.setLayerWidth(1, bmp.getWidth());
						layerDrawable.setLayerHeight(1, bmp.getHeight());
						layerDrawable.setLayerGravity(1, hasPortraitUrl
								? Gravity.RIGHT : Gravity.CENTER);
						layerDrawable.setLayerInsetRight(1, height);
						getToolbar().setBackground(layerDrawable);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					getToolbar().setBackgroundColor(defaultColor);
				}
			});
		} else {
			getToolbar().setBackgroundColor(defaultColor);
		}

		// Title shadow only with a bar decor in portrait on non-tablet layouts
		boolean showShadow = barDecorUrl != null && hasPortraitUrl
				&& !ScreenInsets.isTablet(this,  false);
		// A radius of 0 removes any shadow left from an earlier call.
		float shadowRadius = showShadow ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2, getResources().getDisplayMetrics()) : 0;
		titleMain.setShadowLayer(shadowRadius, 0.0F, 0.0F, Color.BLACK);
	}

	private void registerPiPCloseBroadcast() {
		// A LocalBroadcastManager registration only receives broadcasts sent inside this app
		// process.
		LocalBroadcastManager.getInstance(this).registerReceiver(pipCloseBroadcastReceiver,
				new IntentFilter(ACTION_BROADCAST_KILL_PIP_ACTIVITY));
	}

	public int getToolbarHeightFromAttr() {
		if (toolbarHeight <= 0) {
			int[] attrs = new int[]{R.attr.actionBarSize};
			// The TypedArray is recycled right after its one dimension is read. A value of 0 from
			// the theme leaves the cache empty, so the attribute is read again next time.
			TypedArray ta = getTheme().obtainStyledAttributes(attrs);
			toolbarHeight = (int) ta.getDimension(0, 0);
			ta.recycle();
		}
		return toolbarHeight;
	}

	// Replaces the context held by Huawei's GestureBoostManager singleton so it doesn't keep an activity alive
	public static void releaseGestureBoostContext(Context context) {
		// The manufacturer string is lowercased before matching, so the check ignores case.
		if (!Build.MANUFACTURER.toLowerCase().contains("huawei")) {
			return;
		}

		// Any reflection failure, such as a missing class or field, is ignored and nothing is
		// changed.
		try {
			Class<?> clazz = Class.forName("android.gestureboost.GestureBoostManager");

			Field instanceField = clazz.getDeclaredField("sGestureBoostManager");
			instanceField.setAccessible(true);
			Field contextField = clazz.getDeclaredField("mContext");
			contextField.setAccessible(true);

			Object manager = instanceField.get(null);
			// The context is replaced only when the singleton has already been created.
			if (manager != null) {
				contextField.set(manager, context);
			}
		} catch (Exception ignored) {}
	}

	public int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			// An identifier of 0 means the system dimension doesn't exist, so 25 dp converted to
			// pixels is used instead. A cached 0 counts as not yet looked up.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			} else  {
				statusBarHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						25, getResources().getDisplayMetrics());
			}
		}
		return statusBarHeight;
	}
}

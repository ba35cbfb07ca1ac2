/*
 * Builds and maintains launcher shortcuts that reopen the app at a news category, a web service or
 * search, and routes the intents those shortcuts deliver. A long press picks its path by platform.
 * In multi-window mode it starts a cross-app drag of a URL. Below API 26 it shows a confirm dialog
 * that sends the legacy install broadcast, and from API 26 it requests a pinned shortcut.
 * updateDynamicShortcuts picks a search, a category and a service shortcut from usage counts, and
 * syncPinnedShortcuts disables pins whose target is gone. The ids from categoryShortcutId and
 * serviceShortcutId are parsed back by isShortcutAvailable, so both sides must change together.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.config.ServerConfig;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.StatsDatabase;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleActivity;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;

/**
 * Instance methods use the held activity and shortcut manager; the static helpers take their
 * context explicitly and need no instance.
 */
public class ServiceUtils {

	/**
	 * PinIconCallback reads this field directly and checks it for null and finishing before use.
	 */
	public Activity activity;
	/**
	 * Looked up once in the constructor and shared with PinIconCallback; onCategoryLongPress and
	 * PinIconCallback check it for null before pinning.
	 */
	public final ShortcutManager shortcutManager;

	public ServiceUtils(Activity activity) {
		this.activity = activity;
		shortcutManager = activity.getSystemService(ShortcutManager.class);
	}

	/**
	 * Every branch returns true, so the long press is always consumed.
	 */
	private boolean onServiceLongPress(WebServicePOJO service, View v) {

		if (activity.isInMultiWindowMode()) {
			// In multi-window mode the primary base URL is offered as a text/uri-list drag that
			// other apps may read; the same URL also serves as the clip label.
			ClipData.Item item = new ClipData.Item(service.getPrimaryBaseUrl());
			String mim = service.getPrimaryBaseUrl();

			ClipData dragData = new ClipData(mim, new String[]{ClipDescription.MIMETYPE_TEXT_URILIST}, item);
			View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
			v.startDragAndDrop(dragData, myShadow, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
			return true;
		}
		// Services not marked pinnable only get an explanatory toast.
		if (!service.getPinnable()) {
			if (Build.VERSION.SDK_INT >= 25 && activity.isInMultiWindowMode())
				ToastHelper.INSTANCE.showLongResource(v.getContext(), R.string.drag_n_drop_cant_add);
			else
				ToastHelper.INSTANCE.showLongResource(v.getContext(), R.string.shortcut_cant_add);//not.... pinnable
			return true;
		}

		// Below API 26 there is no pin request, so the user confirms in a dialog that later sends
		// the install broadcast.
		if (Build.VERSION.SDK_INT < 26) {
			showAddServiceDialog(activity, service);
			return true;
		}
		// O + → silent pin (bez pytania o „dodaj utrwaloną")
		final String iconUrl = service.getIcon();
		// The icon is fetched asynchronously; PinIconCallback builds and requests the pinned
		// shortcut once the bitmap arrives.
		ImageCacheManager.getInstance(activity).getSmallMemoryLoader().get(iconUrl, new PinIconCallback(this, service));
		return true;
	}

	/**
	 * Adds some decoration to icon bitmap.
	 */
	public static Bitmap decorateIconBitmap(Context context, Bitmap bitmap) {
		// The background must be decoded mutable because the Canvas below draws onto it and that
		// same bitmap is returned.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inMutable = true;
		Bitmap base = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_bubble_empty, o);

		Canvas c = new Canvas(base);
		// Centers the icon horizontally: a 96 px bubble and a 64 px icon give an offset of 16. The
		// same value is used for the vertical offset, so vertical centering holds only when the
		// height difference equals the width difference.
		int borderTop = ((base.getWidth() - bitmap.getWidth()) / 2);

		Paint p = new Paint();
		int color = ContextCompat.getColor(context, R.color.tsi_blue);
		// SRC_IN keeps the icon's alpha but replaces its colour, so every opaque pixel is drawn in
		// solid tsi_blue.
		ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		p.setColorFilter(filter);

		c.drawBitmap(bitmap, borderTop, borderTop, p);

		return base;
	}

	/**
	 * Category 12 gives "category12"; isShortcutAvailable strips the prefix and parses the rest
	 * back to the number.
	 */
	public static String categoryShortcutId(int categoryId) {
		return "category" + categoryId;
	}

	/**
	 * Type "x" gives "webservicex"; isShortcutAvailable strips the prefix to look the service up
	 * again.
	 */
	public static String serviceShortcutId(String serviceType) {
		return "webservice" + serviceType;
	}

	/**
	 * Creates pinned shortcut intent for category.
	 */
	public static Intent createCategoryInstallIntent(Activity activity, WidgetCategoryPOJO category) {
		// Legacy launcher broadcast used below API 26; the launcher stores the nested intent and
		// fires it when the shortcut is tapped.
		Intent shortcutintent = new Intent();
		shortcutintent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createCategoryIntent(activity, category.getCategoryId(), categoryShortcutId(category.getCategoryId())));
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, category.getFullname());
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_shortcut_add));
		// The duplicate flag tells the launcher to accept another copy of an existing shortcut.
		shortcutintent.putExtra("duplicate", true);
		return shortcutintent;
	}

	/**
	 * Creates intent for opening app and navigating to given category.
	 * Used by shortcuts, not drag and drop.
	 */
	public static Intent createCategoryIntent(Context context, int categoryId, String shortcutId) {
		// handleShortcutIntent later reads back the action and extra set here from the launching
		// activity's intent.
		Intent i = new Intent(context, SplashscreenActivity.class);
		// CLEAR_TASK together with NEW_TASK discards any existing task, so a shortcut always
		// starts from a fresh splash screen.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.setAction("SHORTCUT_NEWS_CATEGORY_ID");
		i.putExtra("SHORTCUT_NEWS_CATEGORY_ID", categoryId);
		i.putExtra("shortcut_id", shortcutId);
		// The timestamp records when the intent was built; rebuildShortcut overwrites it on every
		// sync.
		i.putExtra("shortcut_timestamp", System.currentTimeMillis());
		return i;
	}

	/**
	 * Creates pinned shortcut intent for service.
	 */
	public static Intent createServiceInstallIntent(Activity activity, WebServicePOJO service, Bitmap iconBitmap) {
		Intent shortcutintent = new Intent();
		shortcutintent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// Uses the same shortcut id as the pinned and dynamic variants, so usage reports and
		// availability checks match.
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createServiceIntent(activity, service.getType(), serviceShortcutId(service.getType())));
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, service.getFullname());
		// The raw icon is tinted and placed on the bubble background before being handed to the
		// launcher.
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON, decorateIconBitmap(activity, iconBitmap));
		shortcutintent.putExtra("duplicate", true);
		return shortcutintent;
	}

	/**
	 * Creates intent for starting app and opening given webview service.
	 * Used by shortcuts, not drag and drop.
	 */
	public static Intent createServiceIntent(Context context, String serviceType, String shortcutId) {
		Intent i = new Intent(context, SplashscreenActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The action marks the shortcut kind and the extra of the same name carries the type;
		// handleShortcutIntent matches the action first, then reads the extra.
		i.setAction("SHORTCUT_SERVICE_TYPE");
		i.putExtra("SHORTCUT_SERVICE_TYPE", serviceType);
		i.putExtra("shortcut_id", shortcutId);
		i.putExtra("shortcut_timestamp", System.currentTimeMillis());
		return i;
	}

	public static void reportShortcutUsedIfSupported(Context context, String shortcutId) {
		// reportShortcutUsed exists only from API 25, so older devices skip the report.
		if (Build.VERSION.SDK_INT >= 25) {
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			if (shortcutManager != null) {
				reportShortcutUsed(shortcutManager, shortcutId);
			}
		}
	}

	/**
	 * Callers must check the API level themselves; this calls the platform method directly.
	 */
	public static void reportShortcutUsed(ShortcutManager shortcutManager, String shortcutId) {
		shortcutManager.reportShortcutUsed(shortcutId);
	}

	/**
	 * Synchronizes pinned shortcuts with the currently available categories and services.
	 */
	public static void refreshShortcuts(Context context) {
		// The manager is passed on without a null check, so this needs a device where
		// ShortcutManager exists.
		ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
		syncPinnedShortcuts(context, shortcutManager);
	}

	/**
	 * Disables pinned shortcuts whose category or service is no longer available
	 * and refreshes the timestamp of the remaining ones.
	 */
	public static void syncPinnedShortcuts(Context context, ShortcutManager shortcutManager) {
		// Lost ids are collected and disabled only after the loop, so the pinned list is not
		// changed while it is iterated.
		List<String> listLost = new ArrayList<>();
		List<ShortcutInfo> toUpdate = new ArrayList<>();
		for (ShortcutInfo si : shortcutManager.getPinnedShortcuts()) {
			String id = si.getId();
			// The alert shortcut is excluded from both disabling and refreshing.
			if (isAlertShortcut(id)) continue;
			// Pinned shortcuts can't be removed by the app, so ids whose category or service no
			// longer resolves are disabled instead.
			if (!isShortcutAvailable(context, id)) {
				listLost.add(id);
				continue;
			}

			Intent intent = si.getIntent();
			// Pinned shortcuts without an intent are neither refreshed nor disabled.
			if (intent != null) {
				toUpdate.add(rebuildShortcut(context, si));
			}
		}
		// Updates run before disables, and the update list is passed even when empty.
		shortcutManager.updateShortcuts(toUpdate);
		if (listLost.size() > 0) disableShortcuts(shortcutManager, listLost);
	}

	/**
	 * Confirming starts an icon download, and LegacyIconCallback installs the shortcut only once
	 * the bitmap arrives. The negative button just closes the dialog.
	 */
	public static void showAddServiceDialog(final Activity activity, final WebServicePOJO service) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog);
		dialogBuilder.setTitle(R.string.shortcut_dialog_add_title)
				.setMessage(String.format(activity.getResources().getString(R.string.shortcut_dialog_add_service_msg), service.getFullname()))
				.setPositiveButton(R.string.shortcut_dialog_add_btn_pos, (dialog, which) -> {
					final String iconUrl = service.getIcon();
					ImageCacheManager.getInstance(activity).getSmallMemoryLoader().get(iconUrl, new LegacyIconCallback(activity, service));
				})
				.setNegativeButton(R.string.shortcut_dialog_add_btn_neg, (dialog, which) -> {
				});
		dialogBuilder.show();
	}

	public static void showAddCategoryDialog(final Activity activity, final WidgetCategoryPOJO category) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog);
		dialogBuilder.setTitle(R.string.shortcut_dialog_add_title)
				.setMessage(String.format(activity.getResources().getString(R.string.shortcut_dialog_add_category_msg), category.getFullname()))
				.setPositiveButton(R.string.shortcut_dialog_add_btn_pos, (dialog, which) -> {
					// The activity may have finished while the dialog was open; then nothing is
					// installed.
					if (activity.isFinishing()) return;
					Intent install = createCategoryInstallIntent(activity, category);
					// Sends the legacy broadcast, records the category id with the tracker and
					// confirms with a toast; no answer from the launcher is awaited.
					activity.sendBroadcast(install);
					((EventTracker) activity.getApplication()).trackCategoryShortcutAdded(category.getCategoryId());
					ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_added);
				})
				.setNegativeButton(R.string.shortcut_dialog_add_btn_neg, (dialog, which) -> {
				});
		dialogBuilder.show();
	}

	public static ShortcutInfo rebuildShortcut(Context context, ShortcutInfo si) {
		Intent intent = si.getIntent();
		// ShortcutInfo.Builder requires an intent, so a shortcut without one is returned
		// unchanged.
		if (intent == null) return si;
		// Writes the fresh timestamp into the intent taken from si. The copy keeps id, labels and
		// rank and takes the current disabled message.
		intent.putExtra("shortcut_timestamp", System.currentTimeMillis());

		return new ShortcutInfo.Builder(context, si.getId())
				.setShortLabel(si.getShortLabel())
				.setLongLabel(si.getLongLabel())
				.setDisabledMessage(context.getString(R.string.shortcut_disabled))
				.setIntent(intent)
				.setRank(si.getRank())
				.build();
	}

	public static void disableShortcuts(ShortcutManager shortcutManager, List<String> listLost) {
		// The list passed in may be shortened. On failure "search" is removed and the rest is
		// tried once more. If there was no "search" entry, or the retry fails, the error is
		// dropped.
		try {
			shortcutManager.disableShortcuts(listLost);
		} catch (Exception e) {
			// retry without the "search" shortcut
			if (listLost.remove("search")) {
				try {
					shortcutManager.disableShortcuts(listLost);
				} catch (Exception e2) {
				}
			}
		}
	}

	public static void enableShortcuts(ShortcutManager shortcutManager, List<String> listLost) {
		shortcutManager.enableShortcuts(listLost);
	}

	/**
	 * Takes an intent and copies shortcut-specific keys to that intent.
	 */
	public static Intent handleShortcutIntent(final Activity activity, Intent intent, ShortcutManager shortcutManager) {
		// Reads the intent that started the activity; the parameter only receives the copied keys
		// and is returned.
		Intent originIntent = activity.getIntent();

		if ("SHORTCUT_NEWS_CATEGORY_ID".equals(originIntent.getAction())) {
			int categoryId = originIntent.getIntExtra("SHORTCUT_NEWS_CATEGORY_ID", -1);
			// -1 marks a missing extra; category ids from 0 upward are forwarded.
			if (categoryId >= 0) {
				intent.putExtra("SHORTCUT_NEWS_CATEGORY_ID", categoryId);
				// Removing the extra from the launching intent stops the same shortcut from being
				// handled twice if this runs again on that intent.
				originIntent.removeExtra("SHORTCUT_NEWS_CATEGORY_ID");
				if (Build.VERSION.SDK_INT >= 25 && shortcutManager != null) {
					reportShortcutUsed(shortcutManager, categoryShortcutId(categoryId));
				}
				((EventTracker) activity.getApplication()).trackCategoryShortcutPicked(categoryId);
			}
		} else if ("SHORTCUT_SERVICE_TYPE".equals(originIntent.getAction())) {
			String serviceType = originIntent.getStringExtra("SHORTCUT_SERVICE_TYPE");
			if (serviceType != null) {
				intent.putExtra("SHORTCUT_SERVICE_TYPE", serviceType);
				originIntent.removeExtra("SHORTCUT_SERVICE_TYPE");
				if (Build.VERSION.SDK_INT >= 25 && shortcutManager != null) {
					reportShortcutUsed(shortcutManager, serviceShortcutId(serviceType));
				}
				((EventTracker) activity.getApplication()).trackServiceShortcutPicked(serviceType);
			}
		} else if ("searchv2".equals(originIntent.getAction())) {
			// The search shortcut has no id extra to check, so a matching action alone forwards a
			// marker. Usage is reported under "searchv2" while the tracker gets "search".
			intent.putExtra("searchv2", "searchv2");
			originIntent.removeExtra("searchv2");
			if (Build.VERSION.SDK_INT >= 25 && shortcutManager != null) {
				reportShortcutUsed(shortcutManager, "searchv2");
			}
			((EventTracker) activity.getApplication()).trackServiceShortcutPicked("search");
		}
		// Returned unchanged when the launching action matches none of the three shortcut kinds.
		return intent;
	}

	public View.OnLongClickListener categoryLongClickListener(final WidgetCategoryPOJO wcm) {
		// Only news and latest_news categories can become shortcuts, the same rule
		// isShortcutAvailable applies; other categories get a null listener.
		boolean isWebview = wcm != null && ("news".equals(wcm.getType()) || "latest_news".equals(wcm.getType()));

		return isWebview ? v -> onCategoryLongPress(wcm, v) : null;
	}

	public View.OnLongClickListener serviceLongClickListener(final WebServicePOJO web) {
		if (web == null) return null;

		// Any non-null service gets a listener; onServiceLongPress checks pinnability.
		return v -> onServiceLongPress(web, v);
	}

	public static View.OnLongClickListener serviceLongClick(final Activity activity, final WebServicePOJO web) {
		if (web == null) {
			return null;
		}
		// Has no drag and drop: non-pinnable services get a toast-only listener, and the rest
		// always open the confirm dialog whatever the API level.
		if (!web.getPinnable()) return cantAddLongClick(activity);
		return (v) -> {
			ServiceUtils.showAddServiceDialog(activity, web);
			return true;
		};
	}

	public static View.OnLongClickListener cantAddLongClick(final Activity activity) {
		return v -> {
			// Multi-window users are told drag and drop can't add the item; others that a shortcut
			// can't be added.
			if (Build.VERSION.SDK_INT >= 25 && activity.isInMultiWindowMode())
				ToastHelper.INSTANCE.showLongResource(v.getContext(), R.string.drag_n_drop_cant_add);
			else
				ToastHelper.INSTANCE.showLongResource(v.getContext(), R.string.shortcut_cant_add);
			return true;
		};
	}

	public static View.OnLongClickListener newsCategoryLongClick(final Activity activity, final WidgetCategoryPOJO wcm) {
		boolean isWebview = wcm != null && ("news".equals(wcm.getType()) || "latest_news".equals(wcm.getType()));

		// Applies the news and latest_news rule as categoryLongClickListener, but always through
		// the dialog.
		return isWebview ? (v) -> {
			ServiceUtils.showAddCategoryDialog(activity, wcm);
			return true;
		} : null;
	}

	public static ShortcutInfo findPinnedShortcut(ShortcutManager shortcutManager, String id) {
		// Linear scan of the pinned list; returns null when no pinned shortcut has that id, and id
		// must be non-null.
		for (ShortcutInfo si : shortcutManager.getPinnedShortcuts()) {
			if (id.equals(si.getId())) return si;
		}
		return null;
	}

	public static boolean isAlertShortcut(String shortcutId) {
		return "alert".equals(shortcutId);
	}

	public static boolean isShortcutAvailable(Context context, String spotId) {
		if (spotId == null) return false;
		if ("searchv2".equals(spotId)) {
			// "searchv2" is available only while a service of type "search" can be routed.
			return UrlRouter.getServiceByType(context, "search") != null;
		} else if (spotId.startsWith("category")) {
			try {
				// "category12" parses to 12; a non-numeric suffix throws NumberFormatException and
				// ends in false.
				int catId = Integer.parseInt(spotId.replaceFirst("category", ""));
				WidgetCategoryPOJO wp = WidgetCategoryDAO.getWidgetCategoryById(context.getContentResolver(), catId);
				if (wp != null && ("news".equals(wp.getType()) || "latest_news".equals(wp.getType()))) {
					return true;
				}
				// Thrown so that a missing or non-news category shares the catch's false result.
				throw new Exception();
			} catch (Exception e) {
				return false;
			}
		} else if (spotId.startsWith("webservice")) {
			// Only the first occurrence of the prefix is stripped, so "webservicewebservicex"
			// looks up "webservicex".
			String servType = spotId.replaceFirst("webservice", "");
			return UrlRouter.getServiceByType(context, servType) != null;
		}
		// An id with any other prefix counts as unavailable.
		return false;
	}

	private boolean onCategoryLongPress(WidgetCategoryPOJO category, View v) {
		if (activity.isInMultiWindowMode()) {
			String url = category.getUrl();

			if (TextFormatter.INSTANCE.hasText(url)) {
				if (!url.startsWith("http"))
					url = "https://".concat(ServerConfig.getMobileBaseUrl()).concat(url);
				ClipData.Item item = new ClipData.Item(url);
				String mimeTypes[] = {ClipDescription.MIMETYPE_TEXT_URILIST};
				ClipData dragData = new ClipData(url, mimeTypes, item);
				View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);
				v.startDragAndDrop(dragData, myShadow, null, View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ);
			} else
				ToastHelper.INSTANCE.showLongResource(activity, R.string.drag_n_drop_cant_add);
			return true;
		}
		// Below API 26 the confirm dialog with the legacy broadcast is used.
		if (Build.VERSION.SDK_INT < 26) {
			showAddCategoryDialog(activity, category);
		} else {
			if (shortcutManager == null) {
				ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_cant_add);
				return true;
			}
			ShortcutInfo si = buildCategoryShortcutInfo(category);
			// siExisting is a snapshot taken before any enable call, so in the checks below its
			// isEnabled still reflects the earlier state.
			ShortcutInfo siExisting = findPinnedShortcut(shortcutManager, si.getId());
			if (siExisting != null && !siExisting.isEnabled()) {
				// A disabled pin for this id is re-enabled. Because of the snapshot, the pin
				// request is then skipped and the user is told the shortcut is already added.
				enableShortcut(siExisting.getId());
			}
			// If the freshly built info reports disabled, the id is enabled and the info rebuilt
			// once; if it is still disabled, nothing is requested.
			if (!si.isEnabled()) {
				enableShortcut(si.getId());
				si = buildCategoryShortcutInfo(category);
				if (!si.isEnabled()) {
					ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_already_added_disabled);
					si = null;
				}
			}

			// A pin is requested only with a usable info and no previously disabled pin; the
			// tracker then records the category id.
			if (si != null && (siExisting == null || siExisting.isEnabled())) {
				shortcutManager.requestPinShortcut(si, null);
				((EventTracker) activity.getApplication()).trackCategoryShortcutAdded(category.getCategoryId());
			} else {
				ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_already_added_disabled);
			}
		}
		return true;
	}

	/**
	 * Loads the service icon and adds a dynamic shortcut for the service.
	 * Falls back to the default service icon when loading fails.
	 */
	public final void loadIconAndAddShortcut(List<ShortcutInfo> dynamicShortcuts, WebServicePOJO service, int bubbleCount) {
		final String iconUrl = service.getIcon();
		// Volley may call onResponse first with a null bitmap while the image is not cached, so
		// only a call carrying a bitmap adds the shortcut; a failed load uses the default service
		// icon.
		ImageCacheManager.getInstance(activity).getSmallMemoryLoader().get(iconUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap defaultBitmap = response != null ? response.getBitmap() : null;
				if (defaultBitmap != null) {
					Bitmap bitmap = decorateIconBitmap(activity, defaultBitmap);
					addServiceShortcut(dynamicShortcuts, service, bubbleCount, Icon.createWithBitmap(bitmap));
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Icon icon = Icon.createWithResource(activity, R.drawable.ast_no_service_icon);
				addServiceShortcut(dynamicShortcuts, service, bubbleCount, icon);
			}
		});
	}

	public final ShortcutInfo buildCategoryShortcutInfo(WidgetCategoryPOJO category) {
		String id = categoryShortcutId(category.getCategoryId());
		// Uses the same id as the legacy intents and the dynamic shortcuts, so pinning a category
		// already shown as a dynamic shortcut targets the same entry.
		return new ShortcutInfo.Builder(activity, id)
				.setShortLabel(category.getShortnameOrFullname())
				.setLongLabel(category.getFullname())
				.setDisabledMessage(activity.getString(R.string.shortcut_disabled))
				.setIcon(Icon.createWithResource(activity, R.drawable.ic_shortcut_add))
				.setIntent(createCategoryIntent(activity, category.getCategoryId(), id))
				.build();
	}

	public final ShortcutInfo buildServiceShortcutInfo(WebServicePOJO service, Bitmap iconBitmap) {
		String id = serviceShortcutId(service.getType());
		// Each call decorates the bitmap afresh, so PinIconCallback's rebuild produces a second
		// decorated copy.
		return new ShortcutInfo.Builder(activity, id)
				.setShortLabel(service.getShortnameOrFullname())
				.setLongLabel(service.getFullname())
				.setDisabledMessage(activity.getString(R.string.shortcut_disabled))
				.setIcon(Icon.createWithBitmap(decorateIconBitmap(activity, iconBitmap)))
				.setIntent(createServiceIntent(activity, service.getType(), id))
				.build();
	}

	public final void addServiceShortcut(List<ShortcutInfo> dynamicShortcuts, WebServicePOJO service, int bubbleCount, Icon icon) {
		String id = serviceShortcutId(service.getType());
		Intent intent = createServiceIntent(activity, service.getType(), id);

		ShortcutInfo si = new ShortcutInfo.Builder(activity, id)
				.setShortLabel(service.getShortnameOrFullname())
				.setLongLabel(service.getFullname())
				.setDisabledMessage(activity.getString(R.string.shortcut_disabled))
				.setIcon(icon)
				.setIntent(intent)
				.setRank(bubbleCount)
				.build();
		// The caller's list is mutated: the service shortcut is appended after the entries already
		// collected, then the whole list replaces every dynamic shortcut.
		dynamicShortcuts.add(si);

		shortcutManager.setDynamicShortcuts(dynamicShortcuts);
		// Pins are synced after every dynamic update, so a pin whose target is gone is disabled
		// here too.
		syncPinnedShortcuts(activity, shortcutManager);
	}

	public void disableShortcut(String id) {
		disableShortcuts(shortcutManager, Collections.singletonList(id));
	}

	public void enableShortcut(String id) {
		enableShortcuts(shortcutManager, Collections.singletonList(id));
	}

	public Intent handleIncomingIntent(Intent intent) {
		// Wrapper that supplies this instance's activity and manager.
		return handleShortcutIntent(activity, intent, shortcutManager);
	}

	public void updateDynamicShortcuts(ArrayList<WidgetCategoryPOJO> categories, ArrayList<WebServicePOJO> services) {

		// The application's tracker supplies the open counts used to rank categories and services.
		StatsDatabase statsDatabase = ((PelbetroApplication) activity.getApplication()).getTracker();

		WebServicePOJO webServiceSearch = null;
		// Only the first service of type "search" is used.
		for (WebServicePOJO service : services) {
			if ("search".equals(service.getType())) {
				webServiceSearch = service;
				break;
			}
		}

		List<ShortcutInfo> dynamicShortcuts = new ArrayList<>();
		int bubbleCount = 0;

		// The search shortcut is added only if the service is pinnable and the manifest shortcuts
		// leave room under the per-activity limit; it takes rank 0.
		if (webServiceSearch != null && webServiceSearch.getPinnable() && shortcutManager.getManifestShortcuts().size() < shortcutManager.getMaxShortcutCountPerActivity()) {
			Intent intent = new Intent(activity, SplashscreenActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// handleShortcutIntent matches this action, and isShortcutAvailable maps it back to
			// the "search" service.
			intent.setAction("searchv2");
			intent.putExtra("shortcut_id", "searchv2");
			intent.putExtra("shortcut_timestamp", System.currentTimeMillis());

			ShortcutInfo si = new ShortcutInfo.Builder(activity, "searchv2")
					.setShortLabel(webServiceSearch.getShortnameOrFullname())
					.setLongLabel(webServiceSearch.getFullname())
					.setDisabledMessage(activity.getString(R.string.shortcut_disabled))
					.setIcon(Icon.createWithResource(activity, R.drawable.ic_shortcut_search))
					.setIntent(intent)
					.setRank(bubbleCount++)
					.build();
			dynamicShortcuts.add(si);

		}

		// if max shortcut count (manifest + dynamic shortcuts) not exceeded
		if ((shortcutManager.getManifestShortcuts().size() + dynamicShortcuts.size()) < shortcutManager.getMaxShortcutCountPerActivity()) {

			final int threshold = 5;// opened more than 5 times, not only once
			WidgetCategoryPOJO topCategory = null;
			int bestCount = 0;
			// The first news category is the default. A later one replaces it only with more than
			// 5 opens in 92 days and more than the best so far, so counts 3, 8, 7 pick the second.
			for (int i = 0; i < categories.size(); i++) {
				WidgetCategoryPOJO category = categories.get(i);
				if (!"news".equals(category.getType()) && !"latest_news".equals(category.getType()))
					continue;
				if (topCategory == null) {
					topCategory = category;
				}

				// Counts article opens recorded with this category id within the last 92 days.
				int countUsage = statsDatabase.getActivityOpenedCount(ArticleActivity.class.getSimpleName(),
						TimeUnit.DAYS.toMillis(92),
						String.valueOf(category.getCategoryId())
				);
				if (countUsage > bestCount && countUsage > threshold) {
					topCategory = category;
					bestCount = countUsage;
				}
			}

			if (topCategory != null) {
				String id = categoryShortcutId(topCategory.getCategoryId());
				Intent i = createCategoryIntent(activity, topCategory.getCategoryId(), id);

				ShortcutInfo si = new ShortcutInfo.Builder(activity, id)
						.setShortLabel(topCategory.getShortnameOrFullname())
						.setLongLabel(topCategory.getFullname())
						.setDisabledMessage(activity.getString(R.string.shortcut_disabled))
						.setIcon(Icon.createWithResource(activity, R.drawable.ic_shortcut_add))
						.setIntent(i)
						.setRank(bubbleCount++)
						.build();
				dynamicShortcuts.add(si);
			}
		}

		// if max shortcut count (manifest + dynamic shortcuts) not exceeded
		if ((shortcutManager.getManifestShortcuts().size() + dynamicShortcuts.size()) < shortcutManager.getMaxShortcutCountPerActivity()) {

			final int threshold = 5;// opened more than 5 times, not only once

			WebServicePOJO topService = null;

			int bestCount = 0;

			// Sorting a copy leaves the caller's list untouched, and the stable sort keeps input
			// order for equal bar indexes.
			ArrayList<WebServicePOJO> list = new ArrayList<>(services);
			Collections.sort(list, Comparator.comparingInt(WebServicePOJO::getBottomBarIndex));

			for (int i = 0; i < list.size(); i++) {
				WebServicePOJO service = list.get(i);
				// Hidden, non-pinnable and ads services are never chosen.
				if (!service.getVisible() || !service.getPinnable()) continue;
				if ("ads".equals(service.getType())) continue;

				Class<?> serviceActivityClass = ServiceWebActivity.getActivityClassForService(service);
				int countUsage = statsDatabase.getActivityOpenedCountWithParams(serviceActivityClass.getSimpleName(),
						TimeUnit.DAYS.toMillis(92),
						service.getBaseUrl()
				);

				// The first eligible service in bar order is the fallback. A later one wins only
				// with more than 5 opens and more than the best count, counted per base URL.
				if (countUsage > bestCount && countUsage > threshold) {
					topService = service;
					bestCount = countUsage;
				} else if (topService == null) {
					topService = service;
				}
			}
			if (topService != null) {
				WebServicePOJO service = topService;
				// The icon loads asynchronously, then addServiceShortcut sets the dynamic
				// shortcuts and syncs pins, so this returns without its own sync.
				loadIconAndAddShortcut(dynamicShortcuts, service, bubbleCount);
				return;
			}
		}
		// Without a service shortcut the collected list is applied here and the pins are synced.
		shortcutManager.setDynamicShortcuts(dynamicShortcuts);
		syncPinnedShortcuts(activity, shortcutManager);// cleanup stale pins
	}

	/**
	 * Name of the analytics event logged when a service is opened from a list.
	 */
	public static String getTrackingName(String serviceType) {
		return "Service__" + serviceType;
	}

	public static String getCategoryTrackingName(int categoryId) {
		return "Category__" + categoryId;
	}

	public static void sendTracking(Context context, String eventName) {
		((PelbetroApplication) context.getApplicationContext()).logEvent(eventName, new Bundle());
	}
}

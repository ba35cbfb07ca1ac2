/*
 * Finishes the API 26+ service long press once the icon download reports back. It builds a
 * pinned-shortcut request from the bitmap through the shared ServiceUtils instance and re-enables
 * a disabled pin of the same id where needed; below API 26 it sends the legacy install broadcast
 * instead. Success is recorded with the tracker by service type. A missing bitmap, a missing
 * manager or a failed load ends in the can't-add toast.
 */
package app.util2;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.os.Build;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.analytics.tracking.EventTracker;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

/**
 * Icon callback that adds a service shortcut once the icon has loaded:
 * a pinned shortcut on Android O+, a launcher install broadcast below it.
 */
class PinIconCallback implements ImageLoader.ImageListener {

	private final ServiceUtils serviceUtils;
	private final WebServicePOJO service;

	PinIconCallback(ServiceUtils serviceUtils, WebServicePOJO service) {
		this.serviceUtils = serviceUtils;
		this.service = service;
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
		// The activity may have finished during the download; then nothing is shown.
		if (serviceUtils.activity == null || serviceUtils.activity.isFinishing()) return;
		if (imageContainer == null || imageContainer.getBitmap() == null) {
			// An uncached icon first reports back immediately without a bitmap; the real response follows.
			if (isImmediate) return;
			ToastHelper.INSTANCE.showLongResource(serviceUtils.activity, R.string.shortcut_cant_add);
			return;
		}
		if (Build.VERSION.SDK_INT >= 26) {
			if (serviceUtils.shortcutManager == null) {
				ToastHelper.INSTANCE.showLongResource(serviceUtils.activity, R.string.shortcut_cant_add);
				return;
			}
			Bitmap iconBitmap = imageContainer.getBitmap();
			ShortcutInfo si = serviceUtils.buildServiceShortcutInfo(service, iconBitmap);
			// Same snapshot rule as onCategoryLongPress: a pin that was disabled is re-enabled but
			// not requested again, and the user gets the already-added toast.
			ShortcutInfo siExisting = ServiceUtils.findPinnedShortcut(serviceUtils.shortcutManager, si.getId());
			if (siExisting != null && !siExisting.isEnabled()) {
				serviceUtils.enableShortcut(siExisting.getId());
			}
			if (!si.isEnabled()) {
				serviceUtils.enableShortcut(si.getId());
				si = serviceUtils.buildServiceShortcutInfo(service, iconBitmap);
				if (!si.isEnabled()) {
					ToastHelper.INSTANCE.showLongResource(serviceUtils.activity, R.string.shortcut_already_added_disabled);
					si = null;
				}
			}

			if (si != null && (siExisting == null || siExisting.isEnabled())) {
				serviceUtils.shortcutManager.requestPinShortcut(si, null);
				((EventTracker) serviceUtils.activity.getApplication()).trackServiceShortcutAdded(service.getType());
			} else {
				ToastHelper.INSTANCE.showLongResource(serviceUtils.activity, R.string.shortcut_already_added_disabled);
			}
			return;
		}
		// Below API 26 this broadcast path matches LegacyIconCallback.
		Intent install = ServiceUtils.createServiceInstallIntent(serviceUtils.activity, service, imageContainer.getBitmap());
		serviceUtils.activity.sendBroadcast(install);
		((EventTracker) serviceUtils.activity.getApplication()).trackServiceShortcutAdded(service.getType());
		ToastHelper.INSTANCE.showLongResource(serviceUtils.activity, R.string.shortcut_added);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		ToastHelper.INSTANCE.showLongResource(serviceUtils.activity, R.string.shortcut_cant_add);
	}
}

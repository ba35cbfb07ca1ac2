/*
 * Completes the dialog-confirmed service shortcut. Once the icon bitmap arrives it sends the
 * launcher install broadcast with the decorated icon, records the service type with the tracker
 * and confirms with a toast. A missing bitmap or a failed load shows the can't-add toast instead.
 */
package app.util2;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import app.analytics.tracking.EventTracker;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

/**
 * Icon callback that installs a service shortcut through the launcher install broadcast.
 */
class LegacyIconCallback implements ImageLoader.ImageListener {

	private final Activity activity;
	private final WebServicePOJO service;

	LegacyIconCallback(Activity activity, WebServicePOJO service) {
		this.activity = activity;
		this.service = service;
	}

	@Override
	public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
		// Skips all work, toasts included, when the activity finished while the icon was loading.
		if (activity.isFinishing()) return;
		if (isImmediate && imageContainer != null && imageContainer.getBitmap() == null) return;
		if (imageContainer == null || imageContainer.getBitmap() == null) {
			ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_cant_add);
			return;
		}
		Intent install = ServiceUtils.createServiceInstallIntent(activity, service, imageContainer.getBitmap());
		activity.sendBroadcast(install);
		((EventTracker) activity.getApplication()).trackServiceShortcutAdded(service.getType());
		ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_added);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		ToastHelper.INSTANCE.showLongResource(activity, R.string.shortcut_cant_add);
	}
}

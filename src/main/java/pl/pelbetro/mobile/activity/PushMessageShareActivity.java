package pl.pelbetro.mobile.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.pelbetro.mobile.R;

/**
 * Target of a push notification's Share action: closes the notification and opens the system
 * share sheet with the message's link. It shows nothing itself.
 */
public class PushMessageShareActivity extends Activity {

	private static final String EXTRA_SHARE_URL = "share_url";
	private static final String EXTRA_NOTIFICATION_ID = "notification_id";

	/**
	 * The notification id is also the request code, so each notification keeps its own link.
	 */
	public static PendingIntent createShareIntent(Context context, String shareUrl, int notificationId) {
		Intent intent = new Intent(context, PushMessageShareActivity.class);
		intent.putExtra(EXTRA_SHARE_URL, shareUrl);
		intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
		return PendingIntent.getActivity(context, notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));

		final String shareUrl = intent.getStringExtra(EXTRA_SHARE_URL);
		if (shareUrl != null) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareUrl);
			startActivity(Intent.createChooser(share, getString(R.string.share)));
		}
		finish();
	}
}

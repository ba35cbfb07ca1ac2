package pl.pelbetro.mobile.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.webkit.GeolocationPermissions;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Locale;

import app.analytics.tracking.EventTracker;
import app.assist.LocationProvider;
import app.assist.VoiceInputController;
import app.assist.WeakLocationCallback;
import app.assist.WeakLocationListener;

import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.integration.service.TtsService;
import pl.pelbetro.mobile.model.TtsArticle;

/**
 * Base of the screens that use services outside the app: the position fix (Google's fused
 * provider, or the platform's LocationManager without Play services), voice input through the
 * system recogniser, the camera and geolocation permissions of web pages, and the read-aloud
 * service, whose broadcasts reach the speech layout hooks while the screen is in front.
 */
public abstract class ExternalServicesActivity extends PelbetroActivity
		implements LocationProvider, VoiceInputController, LocationListener, android.location.LocationListener,
		GpsStatus.Listener {

	public static final int REQ_VOICE_INPUT = 7833;
	public static final int REQ_LOCATION_PERMISSION = 7836;
	public static final int REQ_CAMERA_PERMISSION = 7837;

	private static final long LOCATION_INTERVAL = 5000;

	// spoken phrases that ask for results near the user
	private static final String[] NEAR_COMMANDS = {"w pobliżu", "w okolicy", "niedaleko", "blisko"};

	private boolean gpsRequested = false;
	private boolean locationUpdatesActive = false;
	private double latitudeCurrent, longitudeCurrent, latitudeInitial, longitudeInitial;
	private float accuracyCurrent, accuracyInitial;

	private FusedLocationProviderClient fusedLocationClient = null;
	private WeakLocationCallback locationCallback = null;
	private WeakLocationListener platformLocationListener = null;
	private AlertDialog enableGPSDialog = null;

	private EditText voiceInputTarget = null;
	private boolean voiceInputReplaces = false;

	private String webGeolocationOrigin = null;
	private GeolocationPermissions.Callback webGeolocationCallback = null;

	private int speechSettingsArticleId = -1;

	private final BroadcastReceiver speechReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onSpeechAction(intent);
		}
	};

	//region location
	/**
	 * Screens that offer location return true; only they ask for a fix.
	 */
	public boolean enableLocationFeature() {
		return false;
	}

	public boolean hasGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
	}

	public boolean locationProviderExists() {
		return enableLocationFeature() && hasGPS();
	}

	public boolean isGoogleApiConnected() {
		return fusedLocationClient != null;
	}

	public boolean isLocationProviderEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	public boolean isPermissionGrantedAndLocationProviderEnabled() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& isLocationProviderEnabled();
	}

	@Override
	public boolean getGPSRequested() {
		return gpsRequested;
	}

	/**
	 * Asks for the permission, then for the location setting, before fixes are requested; the flag
	 * holds the demand meanwhile. The hooks run before the flag changes, so a switch that toggles
	 * the flag from its own change listener ends on the same state.
	 */
	@Override
	public void setGPSRequested(boolean demand) {
		if (!demand) {
			gpsRequested = true;
			onLocationDisabled();
			stopLocationUpdates();
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION_PERMISSION);
		} else if (!isLocationProviderEnabled() && (enableGPSDialog == null || !enableGPSDialog.isShowing())
				&& (enableGPSDialog = prepareEnableGPSDialog()) != null) {
			// the dialog's buttons call this again or turn location off
		} else {
			gpsRequested = false;
			onLocationEnabled();
			startLocationUpdates();
		}
		gpsRequested = demand;
	}

	@SuppressLint("MissingPermission")
	public final void startLocationUpdates() {
		if (locationUpdatesActive) {
			return;
		}
		if (fusedLocationClient != null) {
			if (locationCallback == null) {
				locationCallback = new WeakLocationCallback(this, this);
			}
			fusedLocationClient.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL).build(),
					locationCallback, Looper.getMainLooper());
		} else {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				return;
			}
			if (platformLocationListener == null) {
				platformLocationListener = new WeakLocationListener(this);
			}
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, platformLocationListener);
				}
			}
		}
		locationUpdatesActive = true;
	}

	public final void stopLocationUpdates() {
		if (!locationUpdatesActive) {
			return;
		}
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		} else {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				locationManager.removeUpdates(platformLocationListener);
			}
		}
		locationUpdatesActive = false;
	}

	/**
	 * The first fix is also kept as the initial one, the place where the screen was used.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		latitudeCurrent = location.getLatitude();
		longitudeCurrent = location.getLongitude();
		accuracyCurrent = location.getAccuracy();
		if (latitudeInitial == 0 && longitudeInitial == 0) {
			latitudeInitial = latitudeCurrent;
			longitudeInitial = longitudeCurrent;
			accuracyInitial = accuracyCurrent;
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// fixes arrive through onLocationChanged; availability changes need nothing more here
	}

	@Override
	public float getAccuracyCurrent() {
		return accuracyCurrent;
	}

	@Override
	public double getLatitudeCurrent() {
		return latitudeCurrent;
	}

	@Override
	public double getLongitudeCurrent() {
		return longitudeCurrent;
	}

	public float getAccuracyInitial() {
		return accuracyInitial;
	}

	public double getLatitudeInitial() {
		return latitudeInitial;
	}

	public double getLongitudeInitial() {
		return longitudeInitial;
	}

	@Override
	public void showGPSNotReadyDialog() {
		prepareGPSNotReadyDialog();
	}

	public void openLocationSettings() {
		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public abstract void onLocationEnabled();

	public abstract void onLocationDisabled();

	/**
	 * Returns the dialog it has shown, or null when the screen shows none.
	 */
	public abstract AlertDialog prepareEnableGPSDialog();

	public abstract AlertDialog prepareGPSNotReadyDialog();
	//endregion

	//region voice input
	@Override
	public boolean isVoiceServiceAvailable() {
		return !getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/**
	 * A field that runs its text as a command (autoExecute) gets the spoken text in place of its
	 * own; other fields get it appended, as dictation.
	 */
	@Override
	public boolean startListeningFor(EditText editText, String hint, boolean autoExecute) {
		if (!isVoiceServiceAvailable()) {
			return false;
		}
		voiceInputTarget = editText;
		voiceInputReplaces = autoExecute;

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pl-PL");
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, hint);
		startActivityForResult(intent, REQ_VOICE_INPUT);
		return true;
	}

	/**
	 * Puts the best match into the field that asked for it; returns false when nothing was put.
	 */
	public boolean onNewVoiceMatches(String newText) {
		if (voiceInputTarget == null || newText == null || newText.trim().isEmpty()) {
			return false;
		}
		String current = voiceInputTarget.getText().toString().trim();
		voiceInputTarget.setText(voiceInputReplaces || current.isEmpty() ? newText : current + " " + newText);
		voiceInputTarget.setSelection(voiceInputTarget.getText().length());
		return true;
	}

	public static boolean checkVoiceMatchContainsNearCommand(String matches) {
		if (matches == null) {
			return false;
		}
		String text = matches.toLowerCase(Locale.forLanguageTag("pl"));
		for (String command : NEAR_COMMANDS) {
			if (text.contains(command)) {
				return true;
			}
		}
		return false;
	}
	//endregion

	//region web pages
	public boolean checkCameraPerm() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	public void openCameraPermDialog() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
	}

	/**
	 * Keeps a page's geolocation request until the permission answer comes back.
	 */
	public void injectWebViewCallback(String origin, GeolocationPermissions.Callback callback) {
		webGeolocationOrigin = origin;
		webGeolocationCallback = callback;
	}
	//endregion

	//region read aloud
	/**
	 * Offers the system speech settings when no usable speech engine is there; once the engine works
	 * on return, onArticleToSpeechEnabled is called for the article.
	 */
	public final void showSpeechSettingsDialog(final int articleId) {
		final EventTracker tracker = getGATrackingInterface();
		tracker.trackSpeechSettingsDialog(articleId, EventTracker.PermissionDialogResult.DIALOG_SHOWN);
		new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog)
				.setTitle(R.string.speak_settings_dialog_title)
				.setMessage(R.string.speak_settings_dialog_text)
				.setPositiveButton(R.string.speak_settings_dialog_positive, (dialog, which) -> {
					tracker.trackSpeechSettingsDialog(articleId, EventTracker.PermissionDialogResult.DIALOG_PASS_TO_SETTINGS);
					speechSettingsArticleId = articleId;
					startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
				})
				.setNegativeButton(R.string.speak_settings_dialog_negative, (dialog, which) ->
						tracker.trackSpeechSettingsDialog(articleId, EventTracker.PermissionDialogResult.DIALOG_CANCELLED))
				.show();
	}

	/**
	 * Hook: the speech layout shows the article being read, while it is read (active) or paused;
	 * autoplay is set when reading has just been started for it.
	 */
	public void showArticleToSpeechLayout(TtsArticle article, boolean active, boolean autoplay) {
	}

	/**
	 * Hook: reading stopped, or the user dismissed the speech layout.
	 */
	public void hideArticleToSpeechLayout(boolean triggeredByGesture) {
	}

	/**
	 * Hook: the speech engine works again for the article the user wanted to hear.
	 */
	public void onArticleToSpeechEnabled(int articleId) {
	}

	/**
	 * The read-aloud notification was tapped while this screen was in front.
	 */
	public void onSpeechNotificationClick(int articleId) {
		openNewArticle(articleId);
	}

	public final void onSpeechAction(Intent intent) {
		// the service forgets its clients when it starts, so this screen signs in again
		registerSpeechClient();
		String action = intent.getAction();
		TtsArticle article = TtsService.getCurrentArticle();
		if ("action_open_article".equals(action)) {
			onSpeechNotificationClick(intent.getIntExtra("extra_art_id", -1));
		} else if ("action_stop_speaking".equals(action)) {
			hideArticleToSpeechLayout(false);
		} else if (article != null) {
			showArticleToSpeechLayout(article, !"action_pause_speaking".equals(action), false);
		}
	}

	public final void registerSpeechClient() {
		TtsService.removeClient(toString());
		TtsService.addClient(toString());
	}
	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (enableLocationFeature()
				&& GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gpsRequested && isPermissionGrantedAndLocationProviderEnabled()) {
			setGPSRequested(true);
		}

		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"action_open_article", "action_stop_speaking", "action_pause_speaking",
				"action_resume_speaking", "action_prev_paragraph", "action_next_paragraph"}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(speechReceiver, filter);
		registerSpeechClient();

		if (speechSettingsArticleId >= 0) {
			final int articleId = speechSettingsArticleId;
			speechSettingsArticleId = -1;
			PelbetroApplication.initTextToSpeech(getApplicationContext(), () -> {
				if (PelbetroApplication.isTtsAvailable() && !isFinishing()) {
					onArticleToSpeechEnabled(articleId);
				}
			});
		}
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(speechReceiver);
		TtsService.removeClient(toString());
		stopLocationUpdates();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_VOICE_INPUT) {
			ArrayList<String> matches = resultCode == RESULT_OK && data != null
					? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
			if (matches != null && !matches.isEmpty()) {
				onNewVoiceMatches(matches.get(0));
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if (requestCode == REQUEST_LOCATION_WEB) {
			// the page was refused for now; a grant lets it have the position
			if (webGeolocationCallback != null && granted) {
				webGeolocationCallback.invoke(webGeolocationOrigin, true, false);
			}
			webGeolocationCallback = null;
			webGeolocationOrigin = null;
		} else if (requestCode == REQ_LOCATION_PERMISSION) {
			setGPSRequested(granted);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}

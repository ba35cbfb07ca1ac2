/*
 * Runs a web search screen: a search bar sits above a WebView inherited from ServiceWebActivity,
 * and a list of search hints lies over the page. initArgs reads the query and an optional location
 * from the launching intent. initLayoutVariables builds the bar and then the hint list, and that
 * order matters because the hint list uses the adapter that initHeader creates. A search goes from
 * performSearch, which checks the input, to runSearch, which stores the query, then to buildUrl,
 * which turns it into a path segment plus optional coordinates, and finally to loadPage. The GPS
 * indicator toggles whether location is requested, and a Handler makes it blink until a position
 * exists.
 */
package pl.pelbetro.mobile.activity.webview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import app.adapter.SearchHintAdapter;
import app.config.UrlRouter;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.ExternalServicesActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.widgets.web.ObservableWebView;

/**
 * Web search results with a search bar, search hints and an optional location filter.
 */
public class SearchResultActivity extends ServiceWebActivity implements ObservableWebView.ScrollListener {

    /**
     * Intent extra keys read by initArgs: the query, whether location is wanted, and the accuracy,
     * latitude and longitude to use.
     */
    public static final String EXTRA_REQ_SEARCH = "searchText";
    public static final String EXTRA_REQ_GPS_ENABLED = "searchGpsEnabled";
    public static final String EXTRA_REQ_ACC = "searchAcc";
    public static final String EXTRA_REQ_LAT = "searchLat";
    public static final String EXTRA_REQ_LNG = "searchLng";

    private String searchText = "";
    /**
     * Set in onCreate before super.onCreate runs; while true, initArgs returns at once and
     * onCreate sends no screen report.
     */
    private boolean instanceRestored = false;

    private View header;
    /**
     * Stays null until initHeader runs; the delayed runnable in onResume checks for null before
     * touching it.
     */
    private AppCompatAutoCompleteTextView search = null;
    private ListView hintListView;
    private ImageView gpsIndicator;

    /**
     * The adapter's own watcher; it is detached around text set by code so that such text does not
     * refill the hint list.
     */
    private TextWatcher queryTextWatcher = null;
    private SearchHintAdapter adapter;

    /**
     * Created only when hasGPS() is true, so it stays null without GPS; onPause checks for that.
     */
    private Handler gpsBlinker;

    // set by initArgs, applied in buildUrl
    private Location tempLocation = null;

    /**
     * Needs adapter to be set already, so initHeader must run first.
     */
    private void initCovering() {
        final ViewGroup containerCovering = getContainerCovering();
        hintListView = new ListView(containerCovering.getContext());
        hintListView.setDividerHeight(0);
        hintListView.setDivider(new ColorDrawable(Color.TRANSPARENT));

        containerCovering.setVisibility(View.VISIBLE);
        containerCovering.removeAllViews();
        containerCovering.addView(hintListView);
        hintListView.setAdapter(adapter);
        hintListView.setOnItemClickListener((parent, view, position, id) -> {
            final SearchHintAdapter.SearchHint item = adapter.getItem(position);
            // The watcher is removed while the chosen hint's name is written into the bar, then
            // added back so typing feeds the hints again.
            search.removeTextChangedListener(queryTextWatcher);
            search.setText(item.name);
            search.addTextChangedListener(queryTextWatcher);
            // A hint opens a map only when both coordinates are non-zero. For example, latitude
            // 52.2 with longitude 0.0 falls through to a normal text search.
            if (item.longitude != 0.0 && item.latitude != 0.0) {
                hideKeyboard();
                // Builds a maps query of the form loc:latitude,longitude with the hint name in
                // brackets as the label.
                final String fullUrl = "https://maps.google.com/maps?q=loc:" + item.latitude + "," + item.longitude + " (" + item.name + ")";
                final Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
                startActivity(mapsIntent);
            } else {
                performSearch();
            }
        });
    }

    /**
     * Make custom search bar visible.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initHeader() {

        // Conditional customization section
        final ViewGroup containerAbove = getContainerAbove();
        // Inflated with attachToRoot false, so it can be added by hand after the container has
        // been emptied.
        header = getLayoutInflater().inflate(R.layout.search_bar, containerAbove, false);

        containerAbove.setVisibility(View.VISIBLE);
        containerAbove.removeAllViews();
        containerAbove.addView(header);

        // search bar initialization
        search = header.findViewById(R.id.activity_search_edittext);
        search.setText(searchText);
        search.setOnFocusChangeListener((v, hasFocus) -> {
            // The keyboard is shown on focus only when no push message is attached; any loss of
            // focus hides it.
            if (hasFocus && this.getPushMessagePOJO() == null) {
                showKeyboard();
            } else {
                hideKeyboard(v);
            }
        });

        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });

        // search bar touch listener, index 2 is the right compound drawable
        search.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The x position where the right compound drawable starts. For example, a right
                // edge of 1000 and a drawable width of 120 give 880. A tap at 900 hits the
                // drawable, and because 900 is less than 1000 − 60 = 940 it falls in the left
                // half, which starts voice input when that is available.
                final int rightDistanceOffset = search.getRight() - search.getCompoundDrawables()[2].getBounds().width();

                if (event.getRawX() >= rightDistanceOffset) {
                    search.playSoundEffect(SoundEffectConstants.CLICK);
                    if (isVoiceServiceAvailable() && event.getRawX() < search.getRight() - search.getCompoundDrawables()[2].getBounds().width() / 2) {
                        startListeningFor(search, getResources().getString(R.string.search_voice_recognition_hint), true);
                    } else {
                        // Taps on the right half, or anywhere on the drawable when voice is
                        // unavailable, clear the query and move focus to the bar.
                        search.setText("");
                        if (!search.hasFocus()) search.requestFocus();
                    }
                    return true;
                }
                // A tap elsewhere in the bar runs the hint watcher again on the current text, so
                // hints come back. Returning false lets the normal cursor handling go on.
                queryTextWatcher.afterTextChanged(search.getText());
            }
            return false;
        });

        // custom drawable padding for search bar
        final Drawable drawableTextRight = ContextCompat.getDrawable(this, R.drawable.ic_search);
        // With no voice service, the right drawable is only the search icon, so the whole drawable
        // clears the text when tapped.
        if (!isVoiceServiceAvailable()) {
            search.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableTextRight, null);
        } else {
            final int desiredWidth = drawableTextRight.getIntrinsicWidth();

            final Drawable drawableClear = ContextCompat.getDrawable(this, R.drawable.icon_voice_input);

            final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawableTextRight, drawableClear});
            // LayerDrawable adds insets to its intrinsic size, so both layers make it 3w wide. The
            // search icon sits in the right third and the voice icon in the left third; with w =
            // 48 the drawable is 144 wide. The touch listener splits this width in half.
            layerDrawable.setLayerInset(0, 2 * desiredWidth, 0, 0, 0);
            layerDrawable.setLayerInset(1, 0, 0, 2 * desiredWidth, 0);
            search.setCompoundDrawablesWithIntrinsicBounds(null, null, layerDrawable, null);
        }

        // initCovering and the touch listener both rely on the adapter and watcher being created
        // here.
        adapter = new SearchHintAdapter(containerAbove.getContext(), false);
        queryTextWatcher = adapter.getTextWatcher();

        // The bar's autocomplete threshold: at least 3 typed characters before its own filtering
        // applies.
        search.setThreshold(3);
        search.addTextChangedListener(queryTextWatcher);
    }

    // show keyboard (type -> keyboard edit text view -> requestFocus)
    private void showKeyboard() {
        // showSoftInput acts on the view that has focus, so focus is requested before the call and
        // again after it.
        search.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        }
        search.requestFocus();
    }

    /**
     * Basic query filter/error checker.
     *
     * @return false on too short query or when location isn't ready yet.
     */
    private boolean performSearch() {
        final String query = search.getText().toString();
        // Queries of fewer than 2 characters are refused with a toast. "a" is rejected, while "ab"
        // goes on.
        if (query.length() < 2) {
            ToastHelper.INSTANCE.showShortResource(this, R.string.search_edittext_toast_too_short);
            return false;
        }

        // gps location isn't ready yet, ask user to wait
        if (getGPSRequested() && getLatitudeCurrent() == 0 && getLongitudeCurrent() == 0) {
            this.showGPSNotReadyDialog();
            return false;
        }

        hideKeyboard();
        // Old hints are cleared so the overlay does not cover the new results.
        adapter.clear();
        runSearch(query);
        return true;
    }

    /**
     * Prepare WebView url and perform search.
     */
    private void runSearch(String query) {
        // searchText is the only input buildUrl reads for the query, so it has to be stored before
        // buildUrl runs; a null query becomes empty.
        searchText = query;
        if (searchText == null) {
            searchText = "";
        }
        hideKeyboard();
        buildUrl();
        loadPage();
    }

    @Override
    public void showArticleToSpeechLayout(final TtsArticle article, boolean animated, boolean show) {
    }

    @Override
    public boolean enableLocationFeature() {
        return true;
    }

    @Override
    public void buildUrl() {
        // For example, a base URL B with the query "50% off/now" becomes B + "50%25 off%2Fnow/".
        // With location requested and a fix of 52.1 and 21.0, "?x=52.1&y=21.0" is added, so x
        // carries latitude and y carries longitude. An empty query loads the plain base URL with
        // no coordinates.
        if (TextFormatter.INSTANCE.hasText(searchText)) {
            // Any percent sign is escaped, in the base URL and in the query, so an already-decoded
            // query keeps a literal "%". The characters that would end the path segment ("/", "\",
            // "?", "#") are escaped too; other text stays as typed and the WebView encodes it.
            url = getWebService().getPrimaryBaseUrl().replace("%", "%25").concat(searchText.replace("%", "%25").replace("/", "%2F").replace("\\", "%5C").replace("?", "%3F").replace("#", "%23") + "/");
            // A location passed in the intent is applied once and switches on location requests;
            // it is then cleared, so later builds use the live position.
            if (tempLocation != null) {
                onLocationChanged(tempLocation);
                setGPSRequested(true);
                tempLocation = null;
            }
            // Coordinates are added when either one is non-zero, whereas performSearch blocks only
            // when both are zero.
            if (getGPSRequested() && (getLatitudeCurrent() != 0 || getLongitudeCurrent() != 0)) {
                url = url.concat("?x=" + getLatitudeCurrent() + "&y=" + getLongitudeCurrent());
            }
        } else {
            url = getWebService().getPrimaryBaseUrl();
        }
    }

    @Override
    public String getActionBarTitle() {
        return this.getString(R.string.title_activity_search_result);
    }

    @Override
    public void initArgs(Bundle savedInstanceState) {

        // After a restore, the saved state is kept and intent extras are not read again.
        if (instanceRestored) {
            return;
        }

        // Whether a forced URL is present is checked before super.initArgs runs.
        final boolean forcedUrl = getIntent().getExtras() != null && getIntent().getExtras().containsKey("REQ_FORCED_URL");
        super.initArgs(savedInstanceState);

        if (getIntent().getExtras() != null) {
            searchText = getIntent().getExtras().getString(EXTRA_REQ_SEARCH);
            getIntent().getExtras().remove(EXTRA_REQ_SEARCH);
            if (searchText == null) {
                searchText = "";
            }

            if (forcedUrl) { // query is built from the forced url
                // Gets the query back from url as it stands after super.initArgs. Every known base
                // URL is removed, the text is cut at the first "/", and the result is URL-decoded,
                // which also turns "+" into a space. For example, B + "caf%C3%A9/" becomes "café".
                String queryTempFromArgument = url;
                if (queryTempFromArgument != null) {
                    for (String baseUrl : getWebService().getBaseUrl()) {
                        queryTempFromArgument = queryTempFromArgument.replace(baseUrl, "");
                    }
                    if (queryTempFromArgument.contains("/")) {
                        queryTempFromArgument = queryTempFromArgument.split("/")[0];
                    }
                    if (TextFormatter.INSTANCE.hasText(queryTempFromArgument)) {
                        try {
                            queryTempFromArgument = URLDecoder.decode(queryTempFromArgument, "UTF-8");
                            searchText = queryTempFromArgument;
                        } catch (UnsupportedEncodingException e) {
                            // If decoding fails, the raw segment is used only when it holds no
                            // "%", so escaped text is never shown as the query.
                            if (!queryTempFromArgument.contains("%")) {
                                searchText = queryTempFromArgument;
                            }
                        }
                    }
                }
            }
            // Each missing extra falls back to the current GPS request state or the current
            // coordinates and accuracy. The built Location waits in tempLocation until buildUrl
            // uses it.
            if (getIntent().getBooleanExtra(EXTRA_REQ_GPS_ENABLED, getGPSRequested())) {
                tempLocation = new Location("");
                tempLocation.setLatitude(getIntent().getDoubleExtra(EXTRA_REQ_LAT, getLatitudeCurrent()));
                tempLocation.setLongitude(getIntent().getDoubleExtra(EXTRA_REQ_LNG, getLongitudeCurrent()));
                tempLocation.setAccuracy(getIntent().getFloatExtra(EXTRA_REQ_ACC, getAccuracyCurrent()));
            }
            // When asked to, records whether this activity is the root of its task.
            if (getIntent().getExtras().getBoolean("resolve_task_root", false)) {
                PelbetroActivity.setStartedIndirectly(isTaskRoot());
            }
        }
    }

    @Override
    public void initLayoutVariables() {
        // initHeader must come first because the GPS indicator is looked up inside its header
        // view.
        super.initLayoutVariables();

        initHeader();
        initCovering();

        gpsIndicator = header.findViewById(R.id.activity_search_gps_indicator);
        final View nearText = findViewById(R.id.activity_search_near_text);

        // Without GPS, the indicator and the "near" text are hidden rather than removed, so the
        // layout keeps its shape. With GPS, both toggle location requests.
        if (!hasGPS()) {
            gpsIndicator.setVisibility(View.INVISIBLE);
            nearText.setVisibility(View.INVISIBLE);
        } else {
            final View.OnClickListener onGpsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGPSRequested(!getGPSRequested());
                }
            };
            gpsIndicator.setOnClickListener(onGpsClickListener);
            nearText.setOnClickListener(onGpsClickListener);
            gpsBlinker = new Handler();
        }
    }

    @Override
    public void loadPage() {
        super.loadPage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same toggle as the listener set in initLayoutVariables, plus the search button,
            // which runs the checked search path.
            case R.id.activity_search_gps_indicator:
            case R.id.activity_search_near_text:
                setGPSRequested(!getGPSRequested());
                break;
            case R.id.activity_search_button:
                performSearch();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setClients();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate so that the restore guard in initArgs already holds.
        // The screen is reported only on a fresh start.
        if (savedInstanceState != null) {
            instanceRestored = true;
        }
        super.onCreate(savedInstanceState);
        if (!instanceRestored) {
            reportScreen();
        }
    }

    @Override
    public void onLocationDisabled() {
        // Stops any pending blink and shows the steady inactive icon.
        gpsBlinker.removeCallbacksAndMessages(null);
        gpsIndicator.setImageResource(R.drawable.icon_location_white);
        gpsIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLocationEnabled() {
        // Restarts blinking one second later with the active icon; the blinker then decides
        // whether to keep blinking.
        gpsBlinker.removeCallbacksAndMessages(null);
        gpsBlinker.postDelayed(blinker, 1000);
        gpsIndicator.setImageResource(R.drawable.icon_location_white_active);
        gpsIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onNewVoiceMatches(String matches) {
        // The hint watcher is detached while the superclass handles the matches, so any text
        // change made meanwhile does not trigger hints.
        search.removeTextChangedListener(queryTextWatcher);
        boolean parsed = super.onNewVoiceMatches(matches);
        if (parsed) {
            boolean nearCommand = ExternalServicesActivity.checkVoiceMatchContainsNearCommand(matches);

            // For a "near" command, location is switched on after 500 ms if it is off. The search
            // runs another 500 ms later, and only if permission is granted and a provider is
            // enabled. Both delayed steps do nothing once the activity is finishing.
            if (nearCommand) {
                final Runnable validate = () -> {
                    if (isFinishing()) {
                        return;
                    }
                    if (isPermissionGrantedAndLocationProviderEnabled()) {
                        performSearch();
                    }
                };
                if (!getGPSRequested()) {
                    getContainer().postDelayed(() -> {
                        if (isFinishing()) {
                            return;
                        }
                        setGPSRequested(true);
                        getContainer().postDelayed(validate, 500);
                    }, 500);
                } else {
                    getContainer().postDelayed(validate, 500);
                }
            }
            if (!nearCommand) {
                performSearch();
            }
        }
        search.addTextChangedListener(queryTextWatcher);
        return parsed;
    }

    /**
     * Remove all callbacks.
     */
    @Override
    public void onPause() {
        // Pending blink callbacks are dropped so the blinker does not keep posting while paused.
        if (gpsBlinker != null) {
            gpsBlinker.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show keyboard with own workaround sequence
        if (!TextFormatter.INSTANCE.hasText(searchText) && this.getPushMessagePOJO() == null) {
            // Removing focus is needed, otherwise it's not possible to request it again.
            search.clearFocus();
            showKeyboard();
            // Simulate a tap on the search bar, then move the cursor to the end.
            search.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (search == null) {
                        return;
                    }
                    // Sends a synthetic tap at (0, 0), then puts the cursor after the last
                    // character.
                    search.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    search.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    search.setSelection(search.getText().length());
                }
            }, 200);
        }
    }

    /**
     * Clear search hints and hide keyboard.
     */
    @Override
    public void onScroll(int scrollY, int oldScrollY) {
        // Scrolling the page closes the hint overlay and the keyboard before the superclass
        // handles the scroll.
        if (adapter.getCount() > 0) {
            adapter.clear();
        }

        if (search.hasFocus()) {
            hideKeyboard(search);
        }

        super.onScroll(scrollY, oldScrollY);
    }

    @Override
    public AlertDialog prepareEnableGPSDialog() {
        // Cancelable dialog. Its positive button turns on location when the Google API client is
        // connected and otherwise opens the system location settings; its negative button turns
        // location off.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);

        builder.setTitle(R.string.search_dialog_enable_gps_title)
                .setMessage(R.string.search_dialog_enable_gps_text)
                .setCancelable(true)
                .setPositiveButton(R.string.search_dialog_enable_gps_positive,
                        (dialog, id) -> {
                            if (isGoogleApiConnected()) {
                                setGPSRequested(true);
                            } else {
                                openLocationSettings();
                            }
                        })
                .setNegativeButton(R.string.show_dialog_about_push_messages_later,
                        (dialog, id) -> setGPSRequested(false));
        return builder.show();
    }

    @Override
    public AlertDialog prepareGPSNotReadyDialog() {
        // Cannot be dismissed without a button. "Go on" turns off location and calls runSearch
        // directly, so the query is not checked for length again and no coordinates are added. The
        // other button just closes the dialog, leaving the search pending.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog);

        builder.setTitle(R.string.search_dialog_enable_gps_title)
                .setMessage(R.string.search_dialog_gps_not_ready_text)
                .setCancelable(false)
                .setPositiveButton(R.string.search_dialog_gps_not_ready_positive,
                        (dialog, id) -> {
                            setGPSRequested(false);
                            adapter.clear();
                            runSearch(search.getText().toString());
                        })
                .setNegativeButton(R.string.search_dialog_gps_not_ready_negative,
                        (dialog, id) -> {
                        });
        return builder.show();
    }

    // handle GPS indicator
    private final Runnable blinker = new Runnable() {
        @Override
        public void run() {
            // While location is requested and both coordinates are 0, visibility flips every 750
            // ms. Once a fix arrives, the icon stays visible and no more blinks are posted. If
            // location is not requested, the icon shows as inactive and blinking stops.
            if (getGPSRequested()) {
                if (getLatitudeCurrent() == 0 && getLongitudeCurrent() == 0) {
                    gpsIndicator.setVisibility(gpsIndicator.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
                    gpsBlinker.postDelayed(this, 750);
                } else {
                    gpsIndicator.setVisibility(View.VISIBLE);
                }
            } else {
                gpsIndicator.setVisibility(View.VISIBLE);
                gpsIndicator.setImageResource(R.drawable.icon_location_white);
            }
        }
    };

    @Override
    public void reportScreen(String url) {
        // External URLs are recorded as "blank" instead of their real address.
        if (UrlRouter.isExternalUrl(url)) {
            url = "blank";
        }
        getGATrackingInterface().recordWebPageOpened(this, url);
    }

    @Override
    public boolean reportScreen() {
        // When the superclass does not report the screen, it is recorded here with a null URL.
        // This method returns true whatever happens.
        if (!super.reportScreen()) {
            reportScreen(null);
        }
        return true;
    }

    @Override
    public boolean isExtended() {
        return true;
    }
}

/*
 * A search bar widget built from an autocomplete text field, a list of hints and a bottom panel
 * holding a GPS toggle, a near-me label and a search button. Focusing the field attaches the
 * bottom panel and fades in the field background, while losing focus fades it out and removes the
 * panel after a delay. Submitting trims the query, checks its length and GPS readiness, then opens
 * a web activity with the query and optional coordinates and sends tracking. Scroll callbacks
 * slide the whole bar, and applyScrollDelta holds its input until the shared static searchHeight
 * is known. A Handler blinks the GPS indicator until a location fix arrives.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.adapter.SearchHintAdapter;
import app.animation.FabAnimations;
import app.analytics.tracking.EventTracker;
import app.assist.LocationProvider;
import app.assist.VoiceInputController;
import app.config.UrlRouter;
import app.util2.DarkModeHelper;
import app.util2.ServiceUtils;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.widgets.bounded.BoundedFrameLayout;
import pl.pelbetro.mobile.widgets.textview.BackpressCloseableAutoCompleteTextView;

public class SearchView extends BoundedFrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Shared by animateShow and animateHide for their 200 ms slides.
	 */
	public final static Interpolator interpolator = new LinearInterpolator();
	public BackpressCloseableAutoCompleteTextView searchEditText;
	public ViewGroup bottomPanel;
	public ViewGroup container;
	public TransitionDrawable transitionDrawable = null;
	public SearchHintAdapter hintAdapter;
	public TextWatcher textWatcher = null;
	public EventTracker tracker = null;
	/**
	 * Static, so every instance reads and writes the same value; -1 means no height yet, which
	 * makes applyScrollDelta store its arguments in the pending pair instead of acting.
	 */
	public static int searchHeight = -1;
	/**
	 * Signed scroll total used by handleScroll since the last change of direction: positive means
	 * scrolling down, negative means up.
	 */
	public int scrollY = 0;
	/**
	 * Used by applyScrollDelta: it sums only the deltas that push toward toggling the bar, and it
	 * is reset to 0 on each toggle.
	 */
	public int scrollAccumulator = 0;
	public boolean hidden = false;
	/**
	 * A deferred applyScrollDelta call, where -1 in either field means none is pending.
	 */
	public int pendingScrollStart = -1;
	public int pendingScrollEnd = -1;
	public boolean forceShow = false;
	public View nearText;
	public ImageView gpsIndicator;
	public LocationProvider locationProvider = null;
	/**
	 * showAnimating and hideAnimating let each animation's cancel handler start the opposite slide
	 * only when that slide is not already flagged.
	 */
	public boolean showAnimating;
	public boolean hideAnimating;
	public boolean upscrollShow = true;
	public Handler handler;
	public VoiceInputController voiceRecognizer = null;

	private void removeBottomPanel() {
		container.removeView(bottomPanel);
	}

	/**
	 * Kept as one instance so showBottomPanel can cancel, through removeCallbacks, the exact
	 * removal that hideBottomPanel posted.
	 */
	private final Runnable removeBottomPanelRunnable = this::removeBottomPanel;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first real height is stored here, so a scroll deferred while searchHeight was -1 is
		// replayed now, once.
		searchHeight = h;
		if (pendingScrollStart >= 0 && pendingScrollEnd >= 0) {
			applyScrollDelta(pendingScrollStart, pendingScrollEnd);
			pendingScrollStart = pendingScrollEnd = -1;
		}
	}

	public SearchView(Context context) {
		super(context);
		initView();
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public void setVoiceRecognizer(VoiceInputController recognizer)
	{
		// When the voice service is unavailable the recognizer is ignored and voiceRecognizer
		// keeps its previous value; otherwise the icon is redrawn to add the microphone.
		boolean available = recognizer.isVoiceServiceAvailable();
		if(!available) return;
		voiceRecognizer = recognizer;
		updateClearIcon(searchEditText.getText().length());
	}

	@SuppressLint("ClickableViewAccessibility") public final void initView() {
		// Inflated without attaching (false), then added with addView near the end, after all
		// listeners are wired.
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.widget_search_layout, this, false);
		bottomPanel = rootView.findViewById(R.id.widget_search_bottom);
		container = rootView.findViewById(R.id.widget_search_container);
		// Animates adding and removing the bottom panel; its APPEARING and DISAPPEARING durations
		// also drive the delays in showBottomPanel and hideBottomPanel.
		container.setLayoutTransition(new LayoutTransition());
		// The panel is made VISIBLE before it is detached, so it shows as soon as showBottomPanel
		// re-adds it on focus.
		bottomPanel.setVisibility(VISIBLE);
		container.removeView(bottomPanel);
		nearText = bottomPanel.findViewById(R.id.widget_search_near_text);
		gpsIndicator = bottomPanel.findViewById(R.id.widget_search_gps_indicator);
		gpsIndicator.setOnClickListener(this);
		nearText.setOnClickListener(this);
		handler = new Handler();

		bottomPanel.findViewById(R.id.widget_search_button).setOnClickListener(this);
		searchEditText = rootView.findViewById(R.id.widget_search_edittext);
		searchEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
		// Layer 0 is transparent and layer 1 is the field's own background, so startTransition
		// fades the background in and reverseTransition fades it back out.
		TransitionDrawable editDrawable = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), searchEditText.getBackground()});
		transitionDrawable = editDrawable;
		transitionDrawable.setCrossFadeEnabled(true);
		ViewCompat.setBackground(searchEditText, editDrawable);

		final ListView hintListView = rootView.findViewById(R.id.widget_search_hint_listview);
		hintAdapter = new SearchHintAdapter(getContext(), true);
		searchEditText.setThreshold(3);
		hintListView.setAdapter(hintAdapter);
		hintListView.setOnItemClickListener(this);
		// Kept in a field so onItemClick can detach it while setting text, and notifyTextChanged
		// can call it directly.
		textWatcher = hintAdapter.getTextWatcher();
		searchEditText.addTextChangedListener(textWatcher);
		searchEditText.addTextChangedListener(new TextWatcher() {
			private int previousLength = getEditText(SearchView.this).getText().length();

			@Override
			public void afterTextChanged(Editable s) {
				int l = s.length();
				// The icon is redrawn only when crossing between empty and non-empty. Typing "a"
				// into an empty field (previous 0, l 1) swaps the magnifier for the clear icon;
				// then "ab" (previous 1, l 2) redraws nothing; deleting back to 0 redraws.
				if (l <= 0 || previousLength <= 0) {
					refreshClearIcon(SearchView.this, s.length());
				}
				previousLength = l;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		updateClearIcon(searchEditText.getText().length());

		searchEditText.setOnTouchListener((v, e) -> onEditTouch(v, e));
		searchEditText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(v, hasFocus));

		rootView.setSoundEffectsEnabled(false);
		rootView.setOnClickListener(v -> onRootClick(v));

		addView(rootView);

		// Usually unmeasured here, so the shared height is then left for onSizeChanged. A non-negative value lets
		// deferred scrolls run, and the pending pair is then reset to 0.
		if (getMeasuredHeight() > 0) searchHeight = getMeasuredHeight();
		if (pendingScrollStart >= 0 && pendingScrollEnd >= 0) {
			applyScrollDelta(pendingScrollStart, pendingScrollEnd);
			pendingScrollStart = pendingScrollEnd = 0;
		}
	}

	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The event is null for plain IME actions, so it is checked before reading the key code;
		// returning true consumes the action.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			submitAndHide(false);
			return true;
		}
		return false;
	}

	private boolean onEditTouch(View v, MotionEvent event) {
		// A release counts as an icon tap when its raw x reaches into the width of the right
		// compound drawable, which updateClearIcon always sets. With the right edge at 1000 and
		// the drawable 90 wide, x from 910 to 954 starts voice input and x from 955 clears the
		// text.
		if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width())) {
			searchEditText.playSoundEffect(android.view.SoundEffectConstants.CLICK);
			// with voice input, the left half of the right-hand icon starts listening, the rest clears the text
			if(voiceRecognizer != null && event.getRawX() < searchEditText.getRight() - searchEditText.getCompoundDrawables()[2].getBounds().width()/2)
			{
				voiceRecognizer.startListeningFor(searchEditText, getResources().getString(R.string.search_voice_recognition_hint), true);
			}
			else
			{
				searchEditText.setText("");
				showKeyboard();
			}
			return true;
		}
		return false;
	}

	private void onEditFocusChange(View v, boolean hasFocus) {
		// A panel that is still attached but invisible, with its removal pending, counts as
		// hidden, so a quick refocus shows it again.
		if (hasFocus && (bottomPanel.getParent() == null || bottomPanel.getVisibility() != VISIBLE)) {
			showBottomPanel();
		} else if (!hasFocus && bottomPanel.getParent() != null) {
			hideBottomPanel();
		}
	}

	private void onRootClick(View v) {
		showKeyboard();
	}

	/**
	 * Static accessors like this one are used by the anonymous listeners in this class.
	 */
	public static BackpressCloseableAutoCompleteTextView getEditText(SearchView searchView) {
		return searchView.searchEditText;
	}

	public static void refreshClearIcon(SearchView searchView, int length) {
		searchView.updateClearIcon(length);
	}

	public static boolean isHideAnimating(SearchView view) {
		return view.hideAnimating;
	}

	public static boolean setHideAnimating(SearchView view, boolean animating) {
		return view.hideAnimating = animating;
	}

	public static boolean isShowAnimating(SearchView view) {
		return view.showAnimating;
	}

	public static boolean setShowAnimating(SearchView view, boolean animating) {
		return view.showAnimating = animating;
	}

	public static void showViewStatic(SearchView view, View childView) {
		view.animateShow(childView);
	}

	public static void hideViewStatic(SearchView view, View childView) {
		view.animateHide(childView);
	}

	public final void updateClearIcon(int length) {
		// The magnifier is shown for empty text and the clear icon otherwise.
		Drawable d = ContextCompat.getDrawable(getContext(), length == 0 ? R.drawable.ic_search_magnifier : R.drawable.ic_search_clear);

		if (voiceRecognizer == null) {
			searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			return;
		}

		// padding for the icons in the layered drawable
		int pad = d.getIntrinsicWidth();

		Drawable micDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mic);
		if(DarkModeHelper.INSTANCE.isSystemNightActive(getResources()) && micDrawable != null)
		{
			// mutate() gives these drawables their own state, so the night-mode tint does not
			// spread to other users of the same resources.
			micDrawable.mutate().setTint(getResources().getColor(R.color.search_view_icon_tint));
			d.mutate().setTint(getResources().getColor(R.color.search_view_icon_tint));
		}

		Drawable[] layers = new Drawable[2];
		layers[0] = d;
		layers[1] = micDrawable;

		LayerDrawable layerDrawable = new LayerDrawable(layers);
		layerDrawable.setLayerInset(0, pad*2, pad, 0, pad);
		layerDrawable.setLayerInset(1, 0, pad, pad*2, pad);
		searchEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, layerDrawable, null);
	}

	public final void setChildrenVisibility(ViewGroup viewGroup, int visibility) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			viewGroup.getChildAt(i).setVisibility(visibility);
		}
	}

	/**
	 * Slides the view back to translationY 0. If the slide is cancelled while no hide is flagged,
	 * it starts a hide. animateHide sets hideAnimating before it starts, so a cancel that arrives
	 * while that flag is set starts nothing.
	 */
	public final void animateShow(View view) {
		showAnimating = true;
		view.animate().translationY(0).setInterpolator(interpolator).setDuration(200).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setShowAnimating(SearchView.this, false);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				setShowAnimating(SearchView.this, false);
				if (!isHideAnimating(SearchView.this)) {
					hideViewStatic(SearchView.this, view);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();
	}

	public final void animateHide(View view) {
		hideAnimating = true;
		// Slides the view up by its own height and sets it GONE only when the slide ends, so a
		// cancelled hide leaves it visible.
		view.animate().translationY(-view.getHeight()).setInterpolator(interpolator).setDuration(200).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setHideAnimating(SearchView.this, false);
				view.setVisibility(GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				setHideAnimating(SearchView.this, false);
				if (!isShowAnimating(SearchView.this)) {
					showViewStatic(SearchView.this, view);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();
	}

	public final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Clearing focus first runs onEditFocusChange, which hides the bottom panel if it is
		// attached; 2 is InputMethodManager.HIDE_NOT_ALWAYS.
		searchEditText.clearFocus();
		if (imm != null) {
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 2);
		}
	}

	public final void showKeyboard() {
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Reruns the adapter's watcher on the current text so the hints refill once the panel has
	 * appeared; it is skipped if the view has left the window.
	 */
	private void notifyTextChanged() {
		if (ViewCompat.isAttachedToWindow(this)) {
			textWatcher.afterTextChanged(searchEditText.getText());
		}
	}

	public final void hideBottomPanel() {
		// The panel and its children go invisible at once, but the panel is detached only after
		// twice the disappearing duration. The background fades out over one duration, the hints
		// are emptied, and every pending handler message, including the GPS blink loop, is
		// dropped.
		long duration = container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING);
		setChildrenVisibility(bottomPanel, INVISIBLE);
		container.postOnAnimationDelayed(removeBottomPanelRunnable, 2 * duration);
		bottomPanel.setVisibility(INVISIBLE);
		transitionDrawable.reverseTransition((int) duration);
		hintAdapter.clear();
		hintAdapter.notifyDataSetChanged();
		if(handler != null)
		{
			handler.removeCallbacksAndMessages(null);
		}
	}

	public final void showBottomPanel() {
		// Cancels a pending removal so the panel stays. It is re-added at index 1 only if
		// detached, and the hints are refreshed after the appearing duration.
		container.removeCallbacks(removeBottomPanelRunnable);
		bottomPanel.setVisibility(VISIBLE);
		setChildrenVisibility(bottomPanel, VISIBLE);
		long duration = container.getLayoutTransition().getDuration(LayoutTransition.APPEARING);
		container.postOnAnimationDelayed(this::notifyTextChanged, duration);
		if (bottomPanel.getParent() == null) container.addView(bottomPanel, 1);
		transitionDrawable.startTransition((int) duration);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.widget_search_button:
				submitAndHide(false);
				break;
			case R.id.widget_search_near_text:
			case R.id.widget_search_gps_indicator:
				if(locationProvider != null) {
					// Either the near-me label or the GPS indicator toggles the GPS request;
					// without a location provider both do nothing.
					locationProvider.setGPSRequested(!locationProvider.getGPSRequested());
				}
				break;
		}
	}

	public final void submitAndHide(boolean fromAutocomplete) {
		// The keyboard is hidden only when an activity was launched, so a rejected query leaves
		// the user typing.
		if (submitSearch(fromAutocomplete)) {
			hideKeyboard();
		}
	}

	public boolean submitSearch(boolean fromAutocomplete)
	{
		String searchString = searchEditText.getText().toString().trim();
		// Too short after trimming: " a " becomes "a", length 1, so a toast is shown and false is
		// returned.
		if (searchString.length() < 2) {
			ToastHelper.INSTANCE.showShortResource(getContext(), R.string.search_edittext_toast_too_short);
			return false;
		}

		boolean useGPS = false;
		if (locationProvider != null) {
			// Latitude and longitude both 0 are taken as no fix yet, so a GPS search waits behind
			// a dialog instead of sending (0,0).
			if(locationProvider.getGPSRequested() && locationProvider.getLatitudeCurrent() == 0 && locationProvider.getLongitudeCurrent() == 0) {
				locationProvider.showGPSNotReadyDialog();
				return false;
			}
			if(locationProvider.getGPSRequested()) {
				useGPS = true;
			}
		}

		// No configured "search" service means nothing is launched and false is returned, with no
		// toast.
		WebServicePOJO webService = UrlRouter.getServiceByType(getContext(), "search");
		if (webService != null) {
			Intent subActivityIntent = ServiceWebActivity.createIntent(getContext(), webService, null);
			subActivityIntent.putExtra("searchText", searchString);
			subActivityIntent.putExtra("searchGpsEnabled", useGPS);
			if(useGPS)
			{
				subActivityIntent.putExtra("searchLat", locationProvider.getLatitudeCurrent());
				subActivityIntent.putExtra("searchLng", locationProvider.getLongitudeCurrent());
				subActivityIntent.putExtra("searchAcc", locationProvider.getAccuracyCurrent());
			}
			getContext().startActivity(subActivityIntent);
			String eventName = ServiceUtils.getTrackingName("search");
			ServiceUtils.sendTracking(getContext(), eventName);
			if (tracker != null) {
				tracker.trackSearch(searchString.length(), fromAutocomplete, useGPS);
			}
			return true;
		}
		return false;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SearchHintAdapter.SearchHint item = hintAdapter.getItem(position);
		hideKeyboard();
		hintAdapter.clear();

		// A hint with both coordinates nonzero opens a map URL. Any other hint is put into the
		// field with the adapter's watcher detached, so no new hint query runs, and then submitted
		// as coming from autocomplete; that result is ignored because the keyboard is already
		// hidden.
		if (item.longitude != 0 && item.latitude != 0) {
			String uri = "https://maps.google.com/maps?q=loc:" + item.latitude + "," + item.longitude + " (" + item.name + ")";
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			getContext().startActivity(mapIntent);
		} else {
			searchEditText.removeTextChangedListener(textWatcher);
			searchEditText.setText(item.name);
			searchEditText.addTextChangedListener(textWatcher);
			submitSearch(true);
		}
	}

	public final void animateTranslation(int translation, long duration) {
		animate().translationY(translation).setInterpolator(new LinearInterpolator()).setDuration(duration).setListener(FabAnimations.createShowOnStartListener(this));
	}

	public final void animateHideBar() {
		// Slides the bar up by the shared searchHeight, so it depends on onSizeChanged having set
		// that height.
		animate().translationY(-searchHeight).setInterpolator(new LinearInterpolator()).setDuration(200).setListener(FabAnimations.createHideOnEndListener(this));
	}

	public final void restoreBar() {
		animateTranslation(0, 200);
	}

	public String getText()
	{
		return searchEditText.getText().toString();
	}

	public final void applyScrollDelta(int oldScroll, int newScroll) {
		if(searchHeight < 0)
		{
			this.pendingScrollStart = oldScroll;
			this.pendingScrollEnd = newScroll;
			return;
		}

		// Within the bar's height from the top, a hidden bar is snapped instantly (duration 0) to
		// -newScroll so it moves with the content.
		if (newScroll <= searchHeight) {
			if(hidden) {
				animateTranslation(-newScroll, 0);
			}
			hidden = false;
		} else {
			// With searchHeight 100 and the bar shown, scrolling 300→310 adds -10, and the next
			// call hides the bar. Scrolling back 310→305 while hidden adds +5, and the next call
			// restores it. Each toggle acts on the call after the one that added to the
			// accumulator.
			if (scrollAccumulator > 1 && hidden) {
				restoreBar();
				hidden = false;
				scrollAccumulator = 0;
			} else if (scrollAccumulator < -1 && !hidden) {
				animateHideBar();
				hidden = true;
				scrollAccumulator = 0;
			}
		}

		int delta = oldScroll - newScroll;

		// Only deltas that point toward a toggle are summed: downward (negative) while shown and
		// upward (positive) while hidden.
		if ((hidden && delta > 0) || (!hidden && delta < 0)) {
			scrollAccumulator += delta;
		}
	}

	private void setForceShow(boolean forceShow) {
		this.forceShow = forceShow;
		// Besides storing the flag, this starts the show slide at once.
		animateShow(this);
	}

	private void setUpscrollShow(boolean upscrollShow) {
		this.upscrollShow = upscrollShow;
	}

	public void handleScroll(int scrollY, int oldScrollY) {
		// A change of direction restarts the running total at 0. Unless the bar is forced or
		// already set to show on upward scroll, the running slide is also cancelled.
		if((scrollY - oldScrollY > 0 && this.scrollY < 0) || (scrollY - oldScrollY < 0 && this.scrollY > 0))
		{
			if(!upscrollShow && !forceShow) animate().cancel();
			this.scrollY = 0;
		}
		this.scrollY = this.scrollY + (scrollY - oldScrollY);
		// Scrolling 0→20 leaves the total at 20 and this false, so the bar hides. Then 20→15
		// reverses direction, the total becomes -5 and this true, so the bar shows. Being at or
		// above the top (scrollY ≤ 0) also counts.
		setUpscrollShow(this.scrollY < 0 || scrollY <= 0);
		if(upscrollShow || forceShow) {
			if(!showAnimating)
			{
				animateShow(this);
			}
		} else {
			if(this.scrollY > 0 && !hideAnimating) {
				animateHide(this);
			} else if(this.scrollY < 0 && !showAnimating) {
				animateShow(this);
			}
		}

		// Any scroll while the field has focus dismisses the keyboard, which also clears focus and
		// so hides the bottom panel.
		if(searchEditText.hasFocus()) {
			hideKeyboard();
		}
	}

	public boolean clearFocusIfNeeded() {
		boolean cleared = false;
		boolean needsFocusCleared = searchEditText.hasFocus();
		boolean hasBottomPanel = bottomPanel.getParent() != null;
		if(hasBottomPanel || needsFocusCleared) {
			searchEditText.clearFocus();
			cleared = true;
		}
		// True exactly when there was focus or an attached panel to dismiss, because cleared is
		// set only in that case.
		return cleared || hasBottomPanel || needsFocusCleared;
	}

	public void setTracker(EventTracker tracker) {
		this.tracker = tracker;
	}

	public void setLocationProvider(LocationProvider locationProvider) {
		this.locationProvider = locationProvider;
		// INVISIBLE rather than GONE, so the panel layout keeps its space when there is no
		// provider.
		gpsIndicator.setVisibility(locationProvider == null ? View.INVISIBLE : View.VISIBLE);
		nearText.setVisibility(locationProvider == null ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * While GPS is requested and no fix exists, it toggles the indicator's visibility every 750
	 * ms. Once a fix arrives it shows the indicator steadily with its current icon. If GPS is no
	 * longer requested it shows the on icon and stops.
	 */
	public final Runnable gpsRetryRunnable = new Runnable() {
		@Override
		public void run() {
			if(locationProvider != null && locationProvider.getGPSRequested()) {
				if(locationProvider.getLatitudeCurrent() != 0 || locationProvider.getLongitudeCurrent() != 0) {
					gpsIndicator.setVisibility(View.VISIBLE);
				} else {
					// blink the indicator until a location fix arrives
					gpsIndicator.setVisibility(gpsIndicator.getVisibility() != View.INVISIBLE ? View.INVISIBLE : View.VISIBLE);
					handler.postDelayed(gpsRetryRunnable, 750);
				}
			} else {
				gpsIndicator.setVisibility(View.VISIBLE);
				gpsIndicator.setImageResource(R.drawable.ic_gps_on);
			}
		}
	};

	public void resetGpsIndicator() {
		// Dropping all handler messages first ensures at most one blink loop runs at a time.
		handler.removeCallbacksAndMessages(null);
		gpsIndicator.setImageResource(R.drawable.ic_gps_on);
		gpsIndicator.setVisibility(View.VISIBLE);
	}

	public void showGpsSearchingIndicator() {
		handler.removeCallbacksAndMessages(null);
		// The first check comes after 1000 ms, showing the off icon until then.
		handler.postDelayed(gpsRetryRunnable, 1000);
		gpsIndicator.setImageResource(R.drawable.ic_gps_off);
		gpsIndicator.setVisibility(View.VISIBLE);
	}
}

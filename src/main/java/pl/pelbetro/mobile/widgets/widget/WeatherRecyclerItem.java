/*
 * Shows a weather forecast for one widget category as a horizontal row of day entries. loadData
 * fetches the list with a five-second blocking wait, saves it through WeatherDAO and keeps it in
 * items. onCursorLoaded rebuilds items from the stored rows and calls populateItems, which
 * inflates one entry per day with thin separators between them. onCreateView must run before
 * binding because it sets the inflater, the views and the spacing values the other methods use. A
 * scale-and-fade entry animation runs once per instance when the widget scrolls into view. If the
 * content frame is not visible yet, the animation is deferred to onPostBind.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.config.ServerConfig;
import app.config.UrlRouter;
import app.core.database.AsyncDatabaseReader;
import app.widget.request.WeatherRequest;
import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.ServiceUtils;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.WeatherDAO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.widget.WeatherPOJO;
import pl.pelbetro.mobile.widgets.WidgetCategoryFastScrollView;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

public class WeatherRecyclerItem extends WidgetCategoryRecyclerItem {
    public TextView titleView;
    public TextView moreView;

    public LinearLayout contentLayout;
    public View contentFrame;

    /**
     * Null until data is loaded; getDisplayCount and hasContent both treat null as empty.
     */
    public WeatherPOJO.List items = null;
    public int spacing;
    public int spacingColor;
    public LayoutInflater inflater;

    public View topBar;
    /**
     * animationStarted blocks any further trigger from scrolling, while animationPending tells
     * onPostBind to run animateIn later.
     */
    public boolean animationStarted = false;
    public boolean animationPending = false;

    public WeatherRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }

    /**
     * Reports the same "weather" selection with the service type as onItemClick.
     */
    private void onTopBarClick(WebServicePOJO pojo, View v) {
        getWidgetOnClickListener().onSelectionChanged(v, "weather", getWidgetCategory().getCategoryId(), pojo.getType());
    }

    private void onItemClick(WebServicePOJO pojo, View v) {
        if (getWidgetOnClickListener() != null)
            getWidgetOnClickListener().onSelectionChanged(v, "weather", getWidgetCategory().getCategoryId(), pojo.getType());
    }

    /**
     * Unlike a click, a long press passes the service's primary base URL.
     */
    private boolean onItemLongClick(WebServicePOJO pojo, View v) {
        return getWidgetOnClickListener().onLongPressed(v, "weather", getWidgetCategory().getCategoryId(), pojo.getPrimaryBaseUrl());
    }

    @Override
    public void loadDeferred(Handler handler, boolean contentChanged) {
        // Only when tryLoadCached(false) returns false is a refresh posted to the handler instead
        // of being run inline.
        if (!tryLoadCached(false))
            handler.post(this::refresh);
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        RequestFuture<WeatherPOJO.List> responseFuture = RequestFuture.newFuture();
        Request<WeatherPOJO.List> request = new WeatherRequest(responseFuture, responseFuture);
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);

        try {
            WeatherPOJO.List response = responseFuture.get(5, TimeUnit.SECONDS);
            boolean success = WeatherDAO.saveList(getContext().getContentResolver(), response,
                    getWidgetCategory().getCategoryId());
            // items is replaced only after a successful save, so a failed fetch keeps the previous
            // list on screen.
            if (success)
                items = response;
            return new Pair<>(success, success);
        } catch (Exception e) {
            return new Pair<>(Boolean.FALSE, Boolean.FALSE);
        }
    }

    @Override
    public int getDisplayCount() {
        return items == null ? 0 : super.getDisplayCount();
    }

    @Override
    public void bindHeader() {
        // Upper-cased with the device's default locale.
        titleView.setText(getWidgetCategory().getFullname().toUpperCase(Locale.getDefault()));

        if (DarkModeHelper.INSTANCE.isSystemNightActive(getResources()))
            titleView.setTextColor(Color.WHITE);
        else {
            // Any exception from Color.parseColor, such as a malformed or missing colour string,
            // falls back to the tsi_blue colour.
            try {
                titleView.setTextColor(Color.parseColor(getWidgetCategory().getColor()));
            } catch (final Exception e) {
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.tsi_blue));
            }
        }

        if (getWidgetCategory().getUrl() != null && getWidgetCategory().getUrl().length() > 0) {
            String link = getWidgetCategory().getUrl();
            if (!link.startsWith("http")) {
                link = "https://" + ServerConfig.getMobileBaseUrl() + link;
            }
            WebServicePOJO pojo = UrlRouter.findServiceByUrl(getContext(), link);
            if (pojo != null) {
                moreView.setVisibility(VISIBLE);
                topBar.setOnClickListener(v -> onTopBarClick(pojo, v));
            } else {
                // INVISIBLE keeps the space of the "more" view in the layout while hiding it.
                moreView.setVisibility(INVISIBLE);
            }
        } else {
            moreView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // Null and already-closed cursors are ignored. An empty cursor leaves items unchanged but
        // is still closed below, because this method owns the cursor it receives.
        if (cursor == null) return;

        if (cursor.isClosed()) return;

        if (cursor.getCount() > 0) {
            if (items == null)
                items = new WeatherPOJO.List();
            else
                items.clear();

            // Reading starts from the cursor's current position, normally before the first row,
            // and the existing list is reused after clear().
            while (cursor.moveToNext()) {
                items.add(WeatherDAO.parseCursorToPOJO(cursor));
            }
            populateItems();
        }

        cursor.close();
    }

    public final void populateItems() {
        // Without items there is nothing to draw, and the previous views stay in place.
        if (!hasContent()) {
            return;
        }

        contentLayout.removeAllViews();
        int count = items.size();

        for (int i = 0; i < count; i++) {
            final WeatherPOJO pojo = items.get(i);

            View item = inflater.inflate(R.layout.weather_item_layout, contentLayout, false);

            final FadeInNetworkImageView icon = item.findViewById(R.id.weather_item_icon);
            ImageLoader loader = ImageCacheManager.getInstance(getContext()).getMemoryLoader();

            // Cached bitmaps that arrive immediately go through setImageBitmapSuper, and later
            // ones through setImageBitmap. An immediate callback without a bitmap is skipped while
            // the real load continues. Errors leave the icon unchanged.
            loader.get(pojo.getIcon(), new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (isImmediate && response.getBitmap() == null) return;

                    if (response.getBitmap() != null) {
                        if (isImmediate) {
                            icon.setImageBitmapSuper(response.getBitmap());
                        } else {
                            icon.setImageBitmap(response.getBitmap());
                        }
                    }
                }
            });

            icon.setContentDescription(pojo.getDescription());

            TextView tempMin = item.findViewById(R.id.weather_item_temp_min);
            tempMin.setText(pojo.getTempMin() + "°C");

            TextView tempMax = item.findViewById(R.id.weather_item_temp_max);
            tempMax.setText(pojo.getTempMax() + "°C");

            TextView text = item.findViewById(R.id.weather_item_title);
            text.setText(pojo.getPolishDay());

            contentLayout.addView(item);

            // Separators go only between entries, so 3 days give 5 children: item, line, item,
            // line, item.
            if (i + 1 < count)
                contentLayout.addView(getSpacingLine());
        }

        onPostBind();
    }

    private View getSpacingLine() {
        View view = new View(getContext());
        // One pixel wide and full height, inset vertically by spacing (8dp) at both ends.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = params.bottomMargin = spacing;
        view.setLayoutParams(params);
        view.setBackgroundColor(spacingColor);
        return view;
    }

    @Override
    public void onPostBind() {
        super.onPostBind();
        // Runs the animation that onScrollViewScrolled deferred because the container was not
        // visible then.
        if (animationPending) {
            animateIn();
        }
    }

    public final void animateIn() {
        // Starts fully transparent at 80% scale and animates to full size and opacity over 300 ms.
        // Both flags are updated so it does not run again.
        getContainerView().setAlpha(0.0f);
        getContainerView().setScaleX(0.8f);
        getContainerView().setScaleY(0.8f);

        getContainerView().animate().setDuration(300).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).start();
        animationStarted = true;
        animationPending = false;
    }

    @Override
    public void onScrollViewScrolled(WidgetCategoryFastScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Animate once when the widget scrolls into view; defer if the content is not visible yet
        if (!animationStarted && isVisibleOnScreen() && scrollView.getScrollY() + scrollView.getHeight() >= getTop()) {
            // Setting both flags stops later scroll events from re-triggering the animation while
            // it waits for onPostBind.
            if (getContainerView().getVisibility() != VISIBLE) {
                animationPending = true;
                animationStarted = true;
            } else {
                animateIn();
            }
        }
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        return new AsyncDatabaseReader(this, PelbetroContract.Weather.CONTENT_URI, PelbetroContract.Weather.PROJECTION_ALL,
                "category_id=?", new String[]{String.valueOf(getWidgetCategory().getCategoryId())}, null);
    }

    @Override
    public View getContainerView() {
        return contentFrame;
    }

    @Override
    public boolean hasContent() {
        return items != null && items.size() > 0;
    }

    @Override
    public View onCreateView() {
        inflater = LayoutInflater.from(getContext());
        // Eight dp in pixels, used as the top and bottom margin of each separator line.
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        spacingColor = ContextCompat.getColor(getContext(), R.color.white_semitransparent);
        View mainView = inflater.inflate(R.layout.widget_weather_layout, this, true);
        topBar = mainView.findViewById(R.id.widget_weather_topbar);
        titleView = mainView.findViewById(R.id.widget_weather_title);
        moreView = mainView.findViewById(R.id.widget_weather_more);

        contentLayout = mainView.findViewById(R.id.widget_weather_content);
        contentFrame = mainView.findViewById(R.id.widget_weather_content_frame);
        WebServicePOJO pojo = UrlRouter.getServiceByType(getPelbetroActivity(), "weather");
        if (pojo != null) {
            contentFrame.setOnClickListener(v -> onItemClick(pojo, v));
            // The long-press behaviour depends on the platform: a custom handler in multi-window
            // mode on API 24+, an instance-based ServiceUtils listener on API 25+, and the static
            // variant below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getPelbetroActivity().isInMultiWindowMode()) {
                contentFrame.setOnLongClickListener(v -> onItemLongClick(pojo, v));
            } else if (Build.VERSION.SDK_INT >= 25) {
                contentFrame.setOnLongClickListener(new ServiceUtils(getPelbetroActivity()).serviceLongClickListener(pojo));
            } else {
                contentFrame.setOnLongClickListener(ServiceUtils.serviceLongClick(getPelbetroActivity(), pojo));
            }
        }
        return mainView;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved; the data is restored from the database through the cursor instead.
        return null;
    }

    @Override
    public void resetData() {

    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_weather;
    }

    @Override
    public int getMinHeightInDp() {
        return 180;
    }

    @Override
    public int getUpdateDelay() {
        return 1800;
    }
}

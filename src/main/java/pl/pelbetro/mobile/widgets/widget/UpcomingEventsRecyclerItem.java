/*
 * Shows the upcoming events of one widget category. loadData fetches the list on the calling
 * thread, waiting up to five seconds, and saves it through UpcomingEventDAO under the category id.
 * getAsyncDatabaseReader then reads those same rows back into the cursor adapter. When the
 * category options hold a non-null "url_map", setWidgetCategory adds a map image and a button
 * below the list, and onScrollViewScrolled shifts that image for a parallax effect.
 * setWidgetCategory and bindHeader both call into adapter, so it must be assigned before either
 * runs.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import app.adapter.row.BoundCursorAdapter;
import app.adapter.row.UpcomingEventsAdapter;
import app.config.UrlRouter;
import app.core.database.AsyncDatabaseReader;
import app.assist.ViewEventListener;
import app.api.AppRequest;
import app.widget.request.UpcomingEventsRequest;
import app.imageloader.ImageCacheManager;
import app.util2.ConnectivityHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.widget.UpcomingEventDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.model.pojo.widget.UpcomingEventPOJO;
import pl.pelbetro.mobile.widgets.WidgetCategoryFastScrollView;

public class UpcomingEventsRecyclerItem extends CursorRecyclerItem {

    /**
     * Holds the map ImageView once one is added; it stays null when no map URL is configured, and
     * that turns the parallax code in onScrollViewScrolled off.
     */
    public View mapView = null;

    public UpcomingEventsRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
    }


    /**
     * Both flags come from the same save result. The pair is true only when the response arrives
     * within five seconds and UpcomingEventDAO.saveList succeeds. Any exception, including a
     * timeout, an interruption or a request error wrapped in ExecutionException, yields (false,
     * false). The call blocks the calling thread for the whole wait.
     */
    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        RequestFuture<UpcomingEventPOJO.List> responseFuture = RequestFuture.newFuture();
        Request<UpcomingEventPOJO.List> request = createLoader(responseFuture);
        // Tagging with requestTag groups this request with others under the same tag for Volley's
        // cancel-by-tag.
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);

        try {
            // The future is both the success and the error listener (see createLoader), so a
            // failed request surfaces here as an exception rather than a null response.
            UpcomingEventPOJO.List response = responseFuture.get(5, TimeUnit.SECONDS);
            boolean success = UpcomingEventDAO.saveList(getContext().getContentResolver(), response,
                    getWidgetCategory().getCategoryId());
            return new Pair<>(success, success);
        } catch (Exception e) {
            return new Pair<>(Boolean.FALSE, Boolean.FALSE);
        }
    }

    @Override
    public int getDisplayCount() {
        return super.getDisplayCount();
    }

    @Override
    public void bindHeader() {
        super.bindHeader();
        // Runs after the base header binding so the adapter knows which category its rows belong
        // to.
        adapter.setCategoryId(getWidgetCategory().getCategoryId());
    }

    @Override
    public BoundCursorAdapter createAdapter(RecyclerView recyclerView) {
        UpcomingEventsAdapter adapter = new UpcomingEventsAdapter(getContext(), null, recyclerView, getWidgetOnClickListener());
        // The adapter is limited to 5 items when the header is shown and gets -1 otherwise.
        recyclerView.setAdapter(adapter.withItemLimit(showsHeader() ? 5 : -1));
        return adapter;
    }

    public AppRequest createLoader(RequestFuture<UpcomingEventPOJO.List> responseFuture) {
        // The same future is passed twice, as the response listener and as the error listener.
        return new UpcomingEventsRequest(responseFuture, responseFuture);
    }

    @Override
    public AsyncDatabaseReader getAsyncDatabaseReader() {
        // Selects only this category's rows, the same category id that loadData saves under,
        // sorted ascending by the orderr column.
        return new AsyncDatabaseReader(this, PelbetroContract.UpcomingEvents.CONTENT_URI,
                PelbetroContract.UpcomingEvents.PROJECTION_ALL, "category_id=?",
                new String[]{String.valueOf(getWidgetCategory().getCategoryId())}, "orderr ASC");
    }

    @Override
    public int getErrorStringRes() {
        return R.string.load_error_upcoming_events;
    }

    @Override
    public int getMinHeightInDp() {
        return 80;
    }

    @Override
    public int getUpdateDelay() {
        return 600;
    }

    @Override
    public boolean hasContent() {
        // A null cursor and an empty cursor both count as having no content.
        return adapter.getCursor() != null && adapter.getCursor().getCount() > 0;
    }
    @Override
    public void setWidgetCategory(WidgetCategoryPOJO widgetCategory, ViewEventListener viewEventListener) {
        super.setWidgetCategory(widgetCategory, viewEventListener);
        adapter.setCallback(viewEventListener);

        if (widgetCategory.getOptions() != null) {
            JsonParser parser = new JsonParser();
            // The options string must be a JSON object; Gson's getAsJsonObject throws for any
            // other JSON value.
            JsonObject optionsObject = parser.parse(widgetCategory.getOptions()).getAsJsonObject();
            String url = null;

            // An explicit JSON null for url_map is treated the same as a missing key.
            if (optionsObject.has("url_map") && !optionsObject.get("url_map").isJsonNull())
                url = optionsObject.get("url_map").getAsString();

            if (url != null && belowContainer != null) {
                Resources r = containerView.getResources();
                // The base size is 250dp in pixels. For example, at density 2.0 height is 500, so
                // belowContainer becomes 250px tall and the image 400px. That leaves 150px of
                // extra image for the parallax to move through.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
                belowContainer.getLayoutParams().height = height / 2;
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height * 4 / 5);
                ImageView mapImage = new ImageView(belowContainer.getContext());
                mapImage.setLayoutParams(layoutParams);
                mapImage.setAdjustViewBounds(true);
                mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mapImage.setImageResource(R.drawable.image_map);
                belowContainer.addView(mapImage);
                mapView = mapImage;

                // Ten dp in pixels; at density 2.0 it is 20, giving a 6px icon gap (padding/3) and
                // 40px button padding on every side.
                int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,r.getDisplayMetrics());
                // Wrapping the context applies BlueButtonStyle as the theme of the button created
                // from it.
                Context baseContext = new ContextThemeWrapper(belowContainer.getContext(),R.style.BlueButtonStyle);
                AppCompatButton moreButton = new AppCompatButton(baseContext);

                FrameLayout.LayoutParams moreLayoutparams =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                moreLayoutparams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
                moreButton.setLayoutParams(moreLayoutparams);
                moreButton.setTextColor(Color.WHITE);
                moreButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                moreButton.setText(belowContainer.getContext().getString(R.string.upcoming_events_custom_map_button));
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_map);
                if (drawable != null) {
                    // mutate() keeps the white tint from reaching other users of the same drawable
                    // resource.
                    drawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    moreButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    moreButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map, 0, 0, 0);
                }
                moreButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(moreButton.getContext(), R.drawable.button_more_elevation_state_list_anim));
                moreButton.setSupportAllCaps(false);
                moreButton.setCompoundDrawablePadding(padding/3);
                moreButton.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
                belowContainer.addView(moreButton);
                // When the router finds no intent for the URL, neither the button nor the image
                // gets a click listener.
                final Intent mapIntent = UrlRouter.createIntentForUrl(moreButton.getContext(), url);
                if (mapIntent != null) {
                    final int ctaId = widgetCategory.getCategoryId();
                    final String blockType = widgetCategory.getType();
                    // url is reassigned above, so it is not effectively final and needs a final
                    // copy to be captured by the lambda.
                    final String urlCopy = url;
                    View.OnClickListener listener =
                            view -> startTrackedIntent(mapIntent, ctaId, blockType, urlCopy, view);

                    moreButton.setOnClickListener(listener);
                    mapImage.setOnClickListener(listener);
                }

                // The margin is adjusted only when the container uses margin layout params. A
                // fixed positive height is used at once; otherwise the measured height is awaited.
                if (containerView != null && containerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    if (containerView.getLayoutParams().height > 0) {
                        setProperMarginForNewsLoadErrorLayout(containerView.getLayoutParams().height);
                    } else {
                        // Wait for the first layout pass to know the container height
                        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int height = containerView.getMeasuredHeight();
                                if (height > 0) {
                                    // The listener is removed only after a positive height is
                                    // seen, so zero-height passes keep it waiting and the margin
                                    // is applied once.
                                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    applyMeasuredMargin(UpcomingEventsRecyclerItem.this, height);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Starts the activity first, then reports the click only when a tracking interface is present.
     */
    private void startTrackedIntent(Intent intent, int widgetCategoryId, String widgetCategoryType, String url, View v) {
        v.getContext().startActivity(intent);
        if (getTrackingInterface() != null)
            getTrackingInterface().trackWidgetLinkClick(widgetCategoryId, widgetCategoryType, url);

    }

    /**
     * Static entry point that the anonymous layout listener uses to reach the private margin
     * method.
     */
    public static void applyMeasuredMargin(UpcomingEventsRecyclerItem item, int height) {
        item.setProperMarginForNewsLoadErrorLayout(height);
    }

    /**
     * Sets the bottom margin to half of how much this item is taller than the container, clamped
     * at zero. For example, a 600px item with a 400px container gives 100, and a 300px item gives
     * 0.
     */
    private void setProperMarginForNewsLoadErrorLayout(int containerHeight) {
        int selfHeight = getMeasuredHeight();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                containerView.getLayoutParams();
        int margin = Math.max(0, selfHeight - containerHeight) / 2;
        params.bottomMargin = margin;
    }

    @Override
    public void onScrollViewScrolled(WidgetCategoryFastScrollView scrollView, int x, int y, int oldx, int oldy) {
        super.onScrollViewScrolled(scrollView, x, y, oldx, oldy);
        if (mapView != null) {
            // Parallax movement of the map image while its area passes through the screen
            int scrollHeight = scrollView.getHeight();
            // scrollTotal is how far the view has scrolled since the top of belowContainer reached
            // the bottom edge of the scroll view. The effect covers a further scrollHeight plus
            // the container height.
            float scrollTotal = y - (getTop() + belowContainer.getTop() - scrollHeight);
            int additionalHeight = scrollHeight + belowContainer.getLayoutParams().height;
            if (scrollTotal > 0 && scrollTotal < additionalHeight) {
                // Example: scrollHeight 1000, container 250 and image 400 give a range of 1250 and
                // diffHeight 150. At scrollTotal 625 the image moves up 75px, and outside the
                // range the last translation is kept.
                float diffHeight = mapView.getLayoutParams().height - belowContainer.getLayoutParams().height;
                float passedPercent = (scrollTotal / additionalHeight);
                float pixelsToMove = -(diffHeight * passedPercent);
                mapView.setTranslationY(pixelsToMove);
            }
        }
    }
}

/*
 * Shows one ad banner per widget: it fetches the banner over the network, stores it, and shows it
 * in a single banner view inside the base class's content column. The widget category's options
 * set the banner size and choose between two request classes. The loadRequired and refreshPending
 * flags link loading, page-load callbacks, attachment and refresh, so the banner views know when
 * to load again. Child banner views are resumed on attach, paused when state is saved and released
 * when the item is hidden.
 */
package pl.pelbetro.mobile.widgets.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.util.Pair;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import app.util2.ConnectivityHelper;
import app.assist.ViewEventListener;
import app.imageloader.ImageCacheManager;
import app.net.request.banner.AdBannerJsonRequest;
import app.net.request.banner.AdBannerXmlRequest;

import pl.pelbetro.mobile.model.db.dao.widget.AdBannerDAO;
import pl.pelbetro.mobile.model.pojo.AdBannerPOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.ads.AdBannerWidget;

public class AdWidgetRecyclerItem extends ContentOnlyResizableRecyclerItem<AdBannerPOJO> {
    /**
     * Set from the options' "type" entry in setWidgetCategory. loadData uses it to choose which of
     * the two banner request classes to build.
     */
    public boolean xmlRpcType;
    /**
     * Banner size taken from the options. -1 means unset, and createItemView applies width and
     * height only when both are positive.
     */
    public int width;
    public int height;
    /**
     * Set by refreshWidgets when the hide is deferred. onAttached consumes it by hiding the ads
     * and clearing the flag.
     */
    public boolean refreshPending;
    /**
     * Handed to each banner view on bind. It is set at every load and whenever a refresh finds no
     * valid banner, and cleared by onPageLoaded.
     */
    public boolean loadRequired;

    public AdWidgetRecyclerItem(Context context, ConnectivityHelper.NetworkChangeListener networkChangeListener) {
        super(context, networkChangeListener);
        this.xmlRpcType = false;
        this.width = -1;
        this.height = -1;
        this.refreshPending = false;
        this.loadRequired = true;
    }

    @Override
    public Pair<Boolean, Boolean> loadData(Handler handler) {
        // Set before the request, so any banner bound after this load is told to load its page
        // again.
        this.loadRequired = true;
        RequestFuture<AdBannerPOJO> future = RequestFuture.newFuture();
        Request<AdBannerPOJO> request = this.xmlRpcType ? new AdBannerJsonRequest(getWidgetCategory().getUrl(), future, future) : new AdBannerXmlRequest(getWidgetCategory().getUrl(), future, future);
        request.setTag(requestTag);
        ImageCacheManager.getInstance(getContext()).addRequest(request);
        try {
            AdBannerPOJO previousBanner = getContent();
            // Blocks the calling thread for up to 5 seconds. A timeout, request error or
            // interruption ends in the catch and reports (false, false).
            AdBannerPOJO banner = future.get(5L, TimeUnit.SECONDS);
            if (AdBannerDAO.saveAdBanner(getContext().getContentResolver(), banner)) {
                setContent(banner);
                // The pair is (stored, changed). A null previous banner with a new one gives
                // (TRUE, TRUE), and a banner equal to the previous one gives (TRUE, FALSE).
                boolean unchanged = previousBanner != null ? previousBanner.equals(banner) : banner == null;
                return new Pair<>(Boolean.TRUE, !unchanged);
            }
            // A failed save keeps the old content and reports neither success nor change.
            Boolean bool = Boolean.FALSE;
            return new Pair<>(bool, bool);
        } catch (Exception unused) {
            Boolean bool2 = Boolean.FALSE;
            return new Pair<>(bool2, bool2);
        }
    }

    @Override
    public View createItemView(int position, LayoutInflater inflater, boolean isLastRow) {
        AdBannerWidget adBannerWidget = new AdBannerWidget(getContext());
        // Content is dereferenced without a null check. Rows are built only from the item count,
        // which is positive only when content exists and passes verify.
        if (this.height > 0 && this.width > 0) {
            getContent().setWidth(this.width);
            getContent().setHeight(this.height);
        }
        adBannerWidget.setTrackingInterface(getTrackingInterface());
        adBannerWidget.bindBanner(getPelbetroActivity(), getContent(), this.loadRequired);
        return adBannerWidget;
    }

    @Override
    public int getItemCount() {
        // -1 means nothing is loaded yet, which the base class treats as nothing to show. 0 means
        // a banner exists but fails verify.
        if (getContent() == null) {
            return -1;
        }
        return getContent().verify() ? 1 : 0;
    }

    @Override
    public int getUpdateDelay() {
        return 3600;
    }

    @Override
    public boolean bindWidgets() {
        int childCount = getContentView().getChildCount();
        // Returning false when there are no rows makes the base class collapse and rebuild the
        // column instead of rebinding.
        if (childCount == 0) {
            return false;
        }
        for (int i = 0; i < childCount; i++) {
            ((AdBannerWidget) getContentView().getChildAt(i)).showAd(getPelbetroActivity(), getContent());
        }
        return true;
    }

    /**
     * With no valid banner, the next bind reloads; otherwise hide the ads now when hideNow is
     * true, or defer until the item is attached again.
     */
    public void refreshWidgets(boolean hideNow) {
        if (getContent() == null || !getContent().verify()) {
            this.loadRequired = true;
        } else if (hideNow) {
            for (int i = 0; i < getContentView().getChildCount(); i++) {
                ((AdBannerWidget) getContentView().getChildAt(i)).onAdHidden();
            }
        } else {
            this.refreshPending = true;
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        for (int i = 0; i < getContentView().getChildCount(); i++) {
            ((AdBannerWidget) getContentView().getChildAt(i)).resumeWebView();
        }
        // A pending refresh runs only after the banner web views have been resumed.
        if (this.refreshPending) {
            refreshWidgets(true);
            this.refreshPending = false;
        }
    }

    @Override
    public Parcelable saveState() {
        for (int i = 0; i < getContentView().getChildCount(); i++) {
            ((AdBannerWidget) getContentView().getChildAt(i)).pauseWebView();
        }
        return super.saveState();
    }

    @Override
    public void onHide() {
        super.onHide();
        for (int i = 0; i < getContentView().getChildCount(); i++) {
            ((AdBannerWidget) getContentView().getChildAt(i)).releaseWebView();
        }
    }

    @Override
    public void onPageLoaded(boolean loaded) {
        super.onPageLoaded(loaded);
        // Cleared whatever the value of loaded, so the next bind does not ask the banner to load
        // again.
        this.loadRequired = false;
    }

    @Override
    public void setWidgetCategory(WidgetCategoryPOJO widgetCategoryPOJO, ViewEventListener viewEventListener) {
        super.setWidgetCategory(widgetCategoryPOJO, viewEventListener);
        if (widgetCategoryPOJO.getOptions() != null) {
            JsonObject options = new JsonParser().parse(widgetCategoryPOJO.getOptions()).getAsJsonObject();
            if (options != null) {
                // Size is taken only when both keys exist, so one missing key leaves the previous
                // values. For example, {"width":300,"height":250} sets 300 by 250.
                if (options.has("height") && options.has("width")) {
                    this.width = options.get("width").getAsInt();
                    this.height = options.get("height").getAsInt();
                }
                // A missing key, a JSON null, or any value other than the exact string "xmlrpc"
                // clears the flag.
                this.xmlRpcType = options.has("type") && !options.get("type").isJsonNull() && "xmlrpc".equals(options.get("type").getAsString());
            }
        }
    }
}

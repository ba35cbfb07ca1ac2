package app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import app.api.SearchHintRequest;
import app.imageloader.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import pl.pelbetro.mobile.R;

/**
 * @brief Adapter for search hints.
 */

public class SearchHintAdapter extends ArrayAdapter<SearchHintAdapter.SearchHint> implements Filterable {


    /**
     * Replaced as a whole rather than changed in place. getCount and getItem read this list, not
     * the ArrayAdapter's own storage.
     */
    public List<SearchHint> items;
    public String searchedQuery = "";

    /**
     * This attribute holds URL parameter user is being searching for, illustratory the last
     * difference between pending and searched query, pending query ought to hold a query
     * user just invoked by making a request to the server, otherwise searched query holds
     * this param once user had received a valid response. Next request is to be emitted after
     * the response has been received otherwise it is denied.
     *
     * @link app.api.SearchHintRequest
     */
    public String pendingQuery = "";
    public final ImageCacheManager imageCacheManager;
    public boolean highlightFirstItem;

    /**
     * Static, so every new adapter overwrites these values for all instances.
     */
    public static String mapRedirectSuffix;
    public static int grayColor;


    public SearchHintAdapter(Context context, boolean highlightFirstItem) {
        super(context, R.layout.list_item_autocomplete, R.id.list_item_autocomplete_textview);
        this.highlightFirstItem = highlightFirstItem;
        items = new ArrayList<>();
        imageCacheManager = ImageCacheManager.getInstance(context);

        mapRedirectSuffix = " (" + context.getResources().getString(R.string.search_autocomplete_map_redirect_suffix) + ")";
        grayColor = ContextCompat.getColor(context, R.color.text_gray);
    }

    @Override
    public void clear() {
        // Both queries are reset so the next query is neither skipped as a repeat nor treated as a
        // continuation.
        items = new ArrayList<>();
        pendingQuery = "";
        searchedQuery = "";
        super.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Custom {@link android.widget.Filter}
     */
    @Override
    public Filter getFilter() {

        // Cancel every ongoing request for search hint on every Filter invocation.
        imageCacheManager.cancelRequest("search_hint");

        // Every getFilter call cancels requests tagged "search_hint". afterTextChanged calls it on
        // each edit, so each keystroke cancels the previous request.
        return new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                List<SearchHint> results = items;

                /**
                 * The rules for applying the whole filter op are following:
                 * 1. Screw this filter whenever the query is less than 3 chars
                 * 2. Screw this filter once the items list has already set-up and the user is still
                 *      typing particular query, which is exactly how the previous query starts with
                 * 3. Once the pendingQuery match the query that has been already searched for then it would be
                 *      a waste to retrieve the identical data
                 */

                if(charSequence != null && charSequence.length() >= 3) {

                    // True only when the last result was empty, both queries are non-empty, and
                    // the new text extends the last searched query. For example, if "gda" returned
                    // nothing, "gdan" is not requested.
                    boolean continuingSearch = items.size() == 0
                            && charSequence.toString().startsWith(searchedQuery)
                            && searchedQuery.length() > 0
                            && pendingQuery.length() > 0;

                    /**
                     * The part of the if statement below prevents from setting the same request
                     * as the last one and older request being responded angainst the last query
                     * separately
                     */
                    if (!pendingQuery.contentEquals(charSequence) && !continuingSearch) {
                        // Set before the blocking call, so the same text arriving again is not
                        // sent a second time.
                        pendingQuery = charSequence.toString();

                        String query = pendingQuery;

                        try {
                            // get() blocks the filtering thread until the response arrives or the
                            // request is cancelled. On any exception, items and searchedQuery keep
                            // their previous values.
                            RequestFuture<ArrayList<SearchHint>> future = RequestFuture.newFuture();
                            Request<ArrayList<SearchHint>> request = new SearchHintRequest(query, future, future);
                            request.setTag("search_hint");
                            future.setRequest(request);
                            imageCacheManager.addRequest(request);
                            while (!future.isDone()) {
                                try {
                                    future.get(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
                                } catch (TimeoutException ignored) {
                                }
                            }
                            // A cancelled request throws TimeoutException here (get() without a
                            // timeout would throw an AssertionError instead).
                            results = future.get(0, TimeUnit.MILLISECONDS);
                            searchedQuery = query;
                        } catch (Exception e) {
                        }
                    }
                    filterResults.values = results;
                } else {
                    // Text shorter than 3 chars, or null, empties the list.
                    results = new ArrayList<>();
                    filterResults.values = results;
                }

                filterResults.count = results.size();

                // Overwritten with the current text whatever the outcome, so the same text is not
                // requested again even after a failed request.
                pendingQuery = charSequence == null ? "" : charSequence.toString();

                return filterResults;
            }

            @Override
            public void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Zero results invalidate the list instead of just changing it.
                if (filterResults != null && filterResults.values != null) {
                    items = (List<SearchHint>) filterResults.values;
                }
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        };
    }

    /**
     * Retrieves the current item data using requested position point
     *
     * @param position
     * @return
     */
    @Override
    public SearchHint getItem(int position) {
        // position must be below items.size().
        return items.get(position);
    }

    public TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text under 3 chars is passed as null, which performFiltering treats as empty.
                getFilter().filter(editable.length() < 3 ? null : editable);
            }
        };
    }

    /**
     * Constructs view for item. Hints with coordinates get the map redirect suffix.
     *
     * @param position
     * @param convertView
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = super.getView(position, null, parent);
        }

        TextView tv = convertView.findViewById(R.id.list_item_autocomplete_textview);

        // Backgrounds are set only when highlightFirstItem is false. Otherwise a recycled row
        // keeps the background it had.
        if(!highlightFirstItem) {
            if (position == 0) {
                tv.setBackgroundResource(R.color.search_view_background);
            } else {
                tv.setBackgroundResource(R.drawable.autocomplete_hint_list_background);
            }
        }

        SearchHint item = getItem(position);

        if(item != null) {
            // A hint counts as located only if both coordinates are non-zero, so a point lying
            // exactly on zero latitude or zero longitude gets no suffix.
            if(item.latitude != 0 && item.longitude != 0) {
                Spannable spannable = new SpannableString(item.name + mapRedirectSuffix);
                // The first span colours the whole text. The second one re-colours only the
                // suffix, from item.name.length() to the end.
                spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.search_view_additional_text)), 0, item.name.length() + mapRedirectSuffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(grayColor), item.name.length(), item.name.length() + mapRedirectSuffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannable);
            } else {
                Spannable spannable = new SpannableString(item.name);
                spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.search_view_additional_text)), 0, item.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannable);
            }
        }

        return convertView;
    }

    /**
     * @brief Container class for search hints. It holds string value, coordinates respectively. Basically
     * it is supposed to hold information brought by search hint request.
     */
    public static class SearchHint {

        public final String name;
        /**
         * 0 means no coordinate was supplied.
         */
        public double latitude = 0;
        public double longitude = 0;

        public SearchHint(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

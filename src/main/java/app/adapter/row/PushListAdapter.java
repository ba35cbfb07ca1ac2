/*
 * Binds push messages read from a cursor into cards and appends one footer row after the last
 * message. Binding a row within two of the end asks the listener for more messages while online
 * and under 150 rows. The footer shows a spinner while loading is possible, an error text
 * otherwise, or an end-of-list text from 150 rows on. Categories come from categoriesById, filled
 * in the constructor from the push manager's channels; read state comes from the message flag
 * together with the tracker's openedPushIds. The connectivity callbacks keep canLoadMore in step
 * with the network and redraw the footer.
 */
package app.adapter.row;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.FabAnimations;
import app.util2.AppContextKt;
import app.util2.ConnectivityHelper;
import app.util2.DarkModeHelper;
import app.util2.NotificationChannelManager;
import app.util2.TextFormatter;

import androidx.collection.SparseArrayCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.db.dao.PushMessageDAO;
import pl.pelbetro.mobile.model.pojo.NotificationChannelPOJO;
import pl.pelbetro.mobile.model.pojo.PushMessagePOJO;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.textview.HighlightEmptyStringTextView;

public class PushListAdapter extends BaseCursorAdapter<PushListAdapter.PushViewHolder> implements ConnectivityHelper.NetworkChangeListener{

    /**
     * Static, so each new adapter overwrites it with the lorem ipsum string; placeholder rows use
     * it as their title.
     */
    public static String placeholderText;
    public ArrayList<Integer> openedPushIds;

    /**
     * One notification channel: title is shown on the category chip, name is handed to the click
     * listener as the action, and value is its key in categoriesById.
     */
    public class CategoryItem{
        public String title;
        public String name;
        public int value;
    }

    public interface PushListListener{
        /**
         * Push item clicked
         * @param position
         * @param pojo
         * @param action name of the message's first category, or null
         */
        void onPushClicked(int position, PushMessagePOJO pojo, String action);
        /**
         * Scrolled to bottom
         */
        void onLoadMore();
    }
    public boolean canLoadMore;
    public LayoutInflater inflater;
    public PushListListener listener = null;
    public int unreadColor, readColor;
    public boolean highlightReadItems;
    /**
     * Keyed by channel value; put replaces, so a duplicate value keeps the channel added last.
     */
    public SparseArrayCompat<CategoryItem> categoriesById = new SparseArrayCompat<>();

    public PushListAdapter(PelbetroActivity context, RecyclerView recyclerView, Cursor cursor) {
        super(context, recyclerView, cursor);
        this.loadOpenedIds(context);
        inflater=LayoutInflater.from(context);

        placeholderText = context.getResources().getString(R.string.lorem_ipsum);

        canLoadMore = this.isConnected();
        unreadColor = ContextCompat.getColor(context, R.color.tsi_blue);
        readColor = ContextCompat.getColor(context, R.color.push_list_item_opened);
        // Read styling is applied only when notifications may be posted and the push manager's
        // Play services status equals 0; otherwise every message renders as unread.
        this.highlightReadItems = NotificationChannelManager.Companion.hasPostPermission(context) && AppContextKt.getPushManager(context.getApplicationContext()).getPlayServicesStatus() == 0;
        this.setEmptyItemCount(8);

        List<NotificationChannelPOJO> categories = AppContextKt.getPushManager(context.getApplicationContext()).getChannels();
        Iterator<NotificationChannelPOJO> it = categories.iterator();
        while (it.hasNext()) {// add categories to sparsearray
            NotificationChannelPOJO category = it.next();

            CategoryItem item = new CategoryItem();
            item.title = category.getTitle();
            item.name = category.getName();
            item.value = category.getValue();

            categoriesById.put(category.getValue(), item);
        }

    }

    /**
     * Forwards a click on a push item to the listener
     * @param cursorPosition
     * @param message
     * @param view
     */
    private void dispatchClick(int cursorPosition, PushMessagePOJO message, @Nullable String action, View view){
        if(listener != null){
            listener.onPushClicked(cursorPosition, message, action);
        }
    }

    /**
     * Compares two bound holders by what they show: same view type, title text, date text and read
     * icon visibility.
     */
    @Override
    public boolean areItemsTheSame(@NonNull PushViewHolder childrenContent, @NonNull PushViewHolder appliedContent) {
        return childrenContent.viewType == appliedContent.viewType
                && childrenContent.titleView.getText().equals(appliedContent.titleView.getText())
                && childrenContent.dateView.getText().equals(appliedContent.dateView.getText())
                && childrenContent.openedIcon.getVisibility() == appliedContent.openedIcon.getVisibility();
    }
    /**
     * Returns the categories of a message; a category value that is not a known category
     * is read as a bit mask of several categories
     * @param message
     */
    public ArrayList<CategoryItem> getCategoryChannels(PushMessagePOJO message){
        ArrayList<CategoryItem> res = new ArrayList<>();

        // A value that is itself a channel key is used as is; otherwise it is split into powers of
        // two. For 5 with no channel 5, the digits are built lowest bit first as "101", so bits 0
        // and 2 look up channels 1 and 4, and a missing one is skipped. Zero or a negative value
        // yields no digits and an empty list.
        CategoryItem topic = categoriesById.get(message.getCategory());
        if(topic != null){
            res.add(topic);
        }else{//sum of multiple topics
            int n = message.getCategory();
            String binarynumber="";

            while(n>=1){
                binarynumber+=n%2;
                n/=2;
            }

            for (int i = 0; i < binarynumber.length(); i++) {
                if(binarynumber.charAt(i)=='1') {
                    int value = (int) Math.pow(2,i);
                    topic = categoriesById.get(value);
                    if(topic != null)
                        res.add(topic);
                }
            }
        }
        return res;
    }

    /**
     * Rows match when both cursors parse and their category, message text and send date (both null
     * or equal) agree; a row that fails to parse never matches.
     */
    @Override
    public boolean areContentsTheSame(@NonNull Cursor item1, @NonNull Cursor item2) {
        PushMessagePOJO i1 = PushMessageDAO.parseCursorToPOJO(item2);
        PushMessagePOJO i2 = PushMessageDAO.parseCursorToPOJO(item1);

        return i1 != null
                && i2 !=null
                && i1.getCategory() == i2.getCategory()
                && i2.getMessage().equals(i1.getMessage())
                && (i2.getSendDate() == null ? i1.getSendDate() == null : i2.getSendDate().equals(i1.getSendDate()));
    }

    @Override
    public void bindViewHolder(final PushViewHolder view, final Cursor cursor, final int position) {
        // Reaching one of the last two positions, footer included, requests more. With 20 messages
        // the count is 21, so positions 19 and 20 trigger it. Nothing is requested once the count
        // reaches 150 or while offline.
        if(position >= getItemCount() - 2){
            if(listener != null && canLoadMore && getItemCount() < 150){
                listener.onLoadMore();
            }
        }
        // Load-more footer: a spinner while loading is possible, the error text otherwise.
        if(view.getItemViewType() == 1){

            view.progressBar.setVisibility(canLoadMore ? View.VISIBLE: View.INVISIBLE);
            view.errorText.setVisibility(canLoadMore ? View.INVISIBLE : View.VISIBLE);

            return;
        }
        // End-of-list footer keeps the text set when its holder was created.
        if(view.getItemViewType() == 2){
            return;
        }

        //vertical spacing from list
        final RelativeLayout.LayoutParams cardViewLayout = (RelativeLayout.LayoutParams) view.cardView.getLayoutParams();
        // Only the first card gets a top margin, equal to its bottom margin, so the gap above the
        // first card matches the single bottom margin between cards.
        cardViewLayout.topMargin = position == 0 ? cardViewLayout.bottomMargin : 0;

        final PushMessagePOJO item = cursor == null ? null : PushMessageDAO.parseCursorToPOJO(cursor);
        // No cursor or an unparseable row shows a shimmering placeholder with its click handler
        // cleared, so a recycled holder does not keep the previous message's click.
        if(item == null){
            FabAnimations.updateShimmer(view.shimmerLayout, true, true);
            view.cardView.setOnClickListener(null);
            view.bindHeader(inflater, PushListAdapter.placeholderText, this.readColor);
            return;
        }
        FabAnimations.updateShimmer(view.shimmerLayout, false, true);

        view.titleView.applyHighlight(false, false).setText(item.getMessage());
        // The date is hidden when it is empty or holds the literal text "null".
        if(TextFormatter.INSTANCE.hasText(item.getSendDate()) && !item.getSendDate().equals("null")){
            view.dateView.applyHighlight(false, false).setText(item.getSendDate());
            view.dateView.setVisibility(View.VISIBLE);
        }else{
            view.dateView.setVisibility(View.GONE);
        }

        ArrayList<CategoryItem> channels = this.getCategoryChannels(item);
        bindCategories(item, view, channels);

        // Unread look when read styling is off, or when the message is neither flagged opened nor
        // listed in openedPushIds. Read cards get a tint, the opened icon and lower alpha: 0.5 in
        // night mode and 0.75 otherwise.
        if(!highlightReadItems || !( item.getOpened() || openedPushIds.contains(item.getPushId()) )){
            view.openedIcon.setVisibility(View.GONE);
            view.cardView.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.background_reversed_secondary));
            view.cardView.setAlpha(1f);
            view.titleView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_color_primary_hc));
            view.dateView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.text_color_secondary));
        }else{
            view.cardView.setCardBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.push_read_tint));
            view.cardView.setAlpha(DarkModeHelper.INSTANCE.isSystemNightActive(this.getContext().getResources())
                    ? .5f : .75f);
            view.openedIcon.setVisibility(View.VISIBLE);
            view.titleView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.push_read_text));
            view.dateView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.push_read_text));
        }

        // The first category's name becomes the click action, or null when there are no
        // categories; position is the value captured at bind time.
        final String extra = channels.size() == 0? null: channels.get(0).name;
        view.cardView.setOnClickListener(v -> PushListAdapter.this.dispatchClick(position, item, extra, v));
    }

    public void bindCategories(PushMessagePOJO message, PushViewHolder holder, ArrayList<CategoryItem> channels){
        // Chips are cleared first because holders are recycled and would otherwise keep the
        // previous message's categories. Each chip uses the same read test as the card to pick
        // readColor or unreadColor.
        holder.categoriesContainer.removeAllViews();

        Iterator<CategoryItem> it = channels.iterator();
        while (it.hasNext()) {
            CategoryItem item = it.next();
            // Inflated against itemLayout for its layout params but not attached; it is added to
            // categoriesContainer below.
            View channel = inflater.inflate(R.layout.push_list_item_category, holder.itemLayout, false);

            HighlightEmptyStringTextView name = channel.findViewById(R.id.push_list_item_category_name);
            name.applyHighlight(false, false).setText(item.title);

            name.setTextColor(highlightReadItems && ( message.getOpened() || this.openedPushIds.contains(message.getPushId()) ) ? this.readColor : this.unreadColor);

            holder.categoriesContainer.addView(channel);
        }
    }
    @Override
    public PushViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater= LayoutInflater.from(parent.getContext());
        View view;
        // Type 0 is a message card; both footer types share the loading footer layout, and the
        // holder constructor sets it up per type.
        if(viewType == 0){
            view=inflater.inflate(R.layout.push_list_item, parent, false);
            return new PushViewHolder(view, viewType);
        }else{
            view = inflater.inflate(R.layout.list_loading_footer, parent, false);
            return new PushViewHolder(view, viewType);
        }
    }

    /**
     * When connectivity differs from the stored flag and the list has rows, the last position (the
     * footer) is passed to notifyItemChanged. The flag is then updated in either case.
     */
    public void refreshLoadMore(){
        boolean nowConnected = isConnected();
        if(nowConnected != this.canLoadMore && getCursor() != null && getItemCount() > 0){
            this.notifyItemChanged(getItemCount() - 1); //footer view
        }
        this.canLoadMore = nowConnected;
    }

    public void setListener(PushListListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount(){
        // Adds one row for the footer when the base reports rows; zero or less becomes 0, so an
        // empty list has no footer.
        int count = super.getItemCount();
        if(count > 0){
            count++;
        }else{
            count = 0;
        }
        return count;
    }
    public void loadOpenedIds(PelbetroActivity context){
        // Replaces the list with the tracker's ids. Binding calls contains on it, so it must be
        // set before rows bind, which the constructor does first.
        openedPushIds = ((PelbetroApplication)context.getApplication()).getTracker().getPushOpenedIds();
    }

    @Override
    public int getItemViewType(int position) {
        // With a cursor, the last position is the footer. It is type 2 (end text) once the count,
        // footer included, is 150 or more, as with 149 messages; otherwise it is type 1. Without a
        // cursor, every row is a card.
        if(getCursor() != null && position >= (getItemCount() - 1)){
            return getItemCount() >= 150 ? 2: 1;
        }
        return 0;
    }

    @Override
    public void onConnected() {
        // Going online while loading was off enables loading and redraws the footer, or the whole
        // list when there are no rows; any other case only syncs the flag, without redrawing.
        boolean nowConnected = isConnected();
        if(nowConnected && !canLoadMore){
            this.canLoadMore = true;
            if(getCursor() != null && getItemCount() > 0){
                this.notifyItemChanged(getItemCount() - 1); //footer view
            }else{
                notifyDataSetChanged();
            }
        }else{
            canLoadMore = nowConnected;
        }
    }

    @Override
    public void onDisconnected() {
        // Redraws the footer when the device goes offline, and also handles the device being
        // found online again.
        boolean nowConnected = isConnected();
        if(nowConnected && !canLoadMore){
            this.canLoadMore = true;
            if(getCursor() != null && getItemCount() > 0){
                this.notifyItemChanged(getItemCount() - 1); //footer view
            }else{
                notifyDataSetChanged();
            }
        }else{
            // Only a real change in the flag redraws the footer.
            boolean changed = canLoadMore != nowConnected;
            canLoadMore = nowConnected;
            if(changed && getCursor() != null && getItemCount() > 0){
                this.notifyItemChanged(getItemCount() - 1); //footer view
            }
        }
    }

    @Override
    public boolean isConnected() {
        return ConnectivityHelper.NetworkChangeListener.isOnline(this.getContext());
    }


    @Override
    public String getIdColumnName() {
        return "_id";
    }
    /**
     * Holds views for one of three types: 0 fills the card views, while 1 and 2 fill the footer
     * views. Fields of the other kind stay null, so callers check viewType first, as bindHeader
     * does.
     */
    public static class PushViewHolder extends RecyclerView.ViewHolder {
        public HighlightEmptyStringTextView titleView, dateView;
        public RelativeLayout itemLayout;
        public LinearLayout categoriesContainer;
        public CardView cardView;
        public ImageView openedIcon;
        public ShimmerLayout shimmerLayout;

        public ProgressBar progressBar;
        public TextView errorText;

        public int viewType;

        /**
         * Shared by all holders and created on first use; the pattern gives the day of month and
         * full month name in Polish.
         */
        public static SimpleDateFormat dateFormat = null;
        public static SimpleDateFormat getDateFormat() {
            if (PushViewHolder.dateFormat == null) {
                PushViewHolder.dateFormat = new SimpleDateFormat("d MMMM", Locale.forLanguageTag("pl"));
            }
            return PushViewHolder.dateFormat;
        }

        public PushViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;

            if(viewType == 0){
                shimmerLayout = view.findViewById(R.id.push_list_item_shimmer);
                cardView = view.findViewById(R.id.push_list_item_cardview);
                itemLayout = view.findViewById(R.id.push_list_item_layout);
                categoriesContainer = view.findViewById(R.id.push_list_item_categories_container);
                titleView = view.findViewById(R.id.push_list_item_title);
                dateView = view.findViewById(R.id.push_list_item_date);
                openedIcon = view.findViewById(R.id.push_list_item_opened);
            }else if(viewType == 2){
                progressBar = view.findViewById(R.id.load_more_progressbar);
                // End-of-list footer: spinner hidden and end text shown here once, since binding
                // returns early for this type.
                progressBar.setVisibility(View.INVISIBLE);

                errorText = view.findViewById(R.id.load_more_error_text);
                errorText.setText(R.string.fragment_push_end_list);
                errorText.setVisibility(View.VISIBLE);
            }else if(viewType == 1){
                progressBar = view.findViewById(R.id.load_more_progressbar);
                errorText = view.findViewById(R.id.load_more_error_text);
            }
        }

        public void addPlaceholderCategory(LayoutInflater inflater, int position){
            // With attachToRoot true, inflate returns categoriesContainer itself, so the lookup
            // below finds the first category name in the container. bindHeader clears the
            // container just before this, which makes that the chip just added.
            final View pushCategory = inflater.inflate(R.layout.push_list_item_category, this.categoriesContainer, true);
            final HighlightEmptyStringTextView pushCategoryName = pushCategory.findViewById(R.id.push_list_item_category_name);

            List<NotificationChannelPOJO> categories = AppContextKt.getPushManager(pushCategory.getContext().getApplicationContext()).getChannels();
            NotificationChannelPOJO[] channels = categories.toArray( new NotificationChannelPOJO[0] );

            // The index lies in 0..size-1, so any channel may be picked. For example, with
            // 5 channels it is 0 to 4.
            int index = (int) (categories.size() * Math.random());

            String name = channels[index].getTitle();
            pushCategoryName.highlight(position, true, false).setText( TextFormatter.INSTANCE.truncateAndHighlight(pushCategoryName.getContext(), name, -1, false) );
        }

        public void bindHeader(LayoutInflater inflater, String text, int position) {
            // Only card holders have header views.
            if(viewType != 0){
                return;
            }

            // A placeholder title and today's date stand in for real content, followed by one
            // random category chip.
            titleView.applyHighlight(true, false).setText( TextFormatter.INSTANCE.truncateText(titleView.getContext(), text) );
            dateView.applyHighlight(true, false).setText( TextFormatter.INSTANCE.truncateAndHighlight(dateView.getContext(), getDateFormat().format(new Date()), -1, false) );

            categoriesContainer.removeAllViews();

            addPlaceholderCategory(inflater, position);
        }
    }

}

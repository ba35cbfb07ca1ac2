/*
 * Lays out one flat list from three kinds of rows: section headers at adjusted positions, service
 * rows delegated to the inner ServicesChildAdapter, and a footer as the last row. setSections
 * sorts the headers and keys sectionsByPosition by adjusted position. toAdapterPosition and
 * toChildIndex use those keys to move between child indices and list positions. An observer on the
 * child adapter refreshes hasData and relays its changes. In edit mode, each pinnable service with
 * a click listener shows a check icon whose state follows checkedServices, loaded from the bottom
 * navigation slots.
 */
package app.adapter.row;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.imageloader.ImageCacheManager;
import app.util2.BottomNavManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;

/**
 * Displays a list of services grouped into titled sections, followed by a footer.
 *
 * The items come from an inner child adapter; this adapter
 * 1) shows nothing at all while the child adapter has no items
 * 2) shifts the child positions by the number of section headers placed before them
 */
public class ServicesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One service row. The first constructor takes a drawable icon and the default text color. The
     * second takes the icon URL and an optional color string from a WebServicePOJO and keeps the
     * field's default icon. Both set available from BottomNavManager.isPinnable(type).
     */
    public static class ServiceItem {
        public final String type;
        public final CharSequence fullname;
        public final View.OnClickListener clickListener;
        public final View.OnLongClickListener longClickListener;

        public String iconUrl = null;
        public int defaultIconRes = R.drawable.ic_services_default;

        public int textColor;
        public boolean available;

        public ServiceItem(Context context, String type, CharSequence fullName, int icon, View.OnClickListener listener, View.OnLongClickListener longClickListener){
            this.textColor = ContextCompat.getColor(context, R.color.services_list_icon_text_color);

            this.type = type;
            this.fullname = fullName;

            this.defaultIconRes = icon;

            this.clickListener = listener;
            this.longClickListener = longClickListener;

            BottomNavManager bottomNavManager = BottomNavManager.getInstance(context);

            this.available = bottomNavManager.isPinnable(type);
        }

        public ServiceItem(Context context, WebServicePOJO serviceItem, View.OnClickListener listener, View.OnLongClickListener longClickListener){
            super();
            this.type = serviceItem.getType();
            this.fullname = serviceItem.getFullname();
            this.iconUrl = serviceItem.getIcon();
            this.clickListener = listener;
            this.longClickListener = longClickListener;

            BottomNavManager bottomNavManager = BottomNavManager.getInstance(context);
            this.available = bottomNavManager.isPinnable(type);

            if(serviceItem.getColor() != null){
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the color must be a valid Android color string.
                this.textColor = Color.parseColor(serviceItem.getColor());
            }else{
                this.textColor = ContextCompat.getColor(context, R.color.services_list_icon_text_color);
            }
        }

        public int getTextColor() {
            return this.textColor;
        }

        public boolean isAvailable() {
            return available;
        }
        public int getIconRes(){
            return this.defaultIconRes;
        }
        public String getIconUrl(){
            return this.iconUrl;
        }
        public CharSequence getFullname(){
            return this.fullname;
        }
        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public View.OnLongClickListener getLongClickListener() {
            return longClickListener;
        }

        public String getType() {
            return this.type;
        }
    }
    /**
     * position is the child index the header sits before; adjustedPosition is its row in the list,
     * filled in by setSections.
     */
    public static class SectionHeader {
        public final int position;
        public final CharSequence title;
        public int adjustedPosition;

        public SectionHeader(int position, CharSequence title){
            this.position = position;
            this.title = title;
        }
    }
    /**
     * Keys are adjusted positions in ascending order, which the position helpers rely on when
     * scanning valueAt in order.
     */
    public final SparseArray<SectionHeader> sectionsByPosition;

    /**
     * Types of the services placed in bottom navigation slots
     */
    public final ArrayList<String> checkedServices = new ArrayList<>();

    public boolean editMode = false;
    public View.OnClickListener footerClickListener = null;
    /**
     * False when the child adapter is empty, which hides the headers and the footer as well.
     */
    public boolean hasData = true;

    public final ServicesChildAdapter childAdapter;

    public final Context context;

    public ServicesListAdapter(Context context, @NonNull SectionHeader[] sections, @Nullable ServiceItem[] children) {
        this.sectionsByPosition = new SparseArray<>();
        this.childAdapter = new ServicesChildAdapter(context, children);
        this.hasData = this.childAdapter.getItemCount() > 0;
        this.context = context;
        // Child changes are forwarded so this adapter stays consistent. Range changes map each
        // child index to its row. Inserts and removals shift headers and the footer, so they
        // trigger a full refresh.
        this.childAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                ServicesListAdapter.this.hasData = ServicesListAdapter.this.childAdapter.getItemCount() > 0;
                ServicesListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                ServicesListAdapter.this.hasData = ServicesListAdapter.this.childAdapter.getItemCount() > 0;
                for (int i = 0; i < itemCount; i++) {
                    ServicesListAdapter.this.notifyItemChanged(ServicesListAdapter.this.toAdapterPosition(positionStart + i));
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                ServicesListAdapter.this.hasData = ServicesListAdapter.this.childAdapter.getItemCount() > 0;
                ServicesListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int fromPosition, int toPositionStart) {
                ServicesListAdapter.this.hasData = ServicesListAdapter.this.childAdapter.getItemCount() > 0;
                ServicesListAdapter.this.notifyDataSetChanged();
            }
        });
        this.loadCheckedServices(context);
        this.setSections(sections);
    }

    @Override
    public int getItemCount() {
        // Children plus headers plus one footer: 5 services and 2 headers give 8 rows; with no
        // services the list is empty.
        return hasData ? childAdapter.getItemCount() + sectionsByPosition.size() + 1 : 0;
    }

    public void loadCheckedServices(Context context){
        BottomNavManager bottomNavManager = BottomNavManager.getInstance(context);
        SparseArray<String> slots = bottomNavManager.loadSlots();

        // Null slots leave the previous checked list in place; otherwise it is rebuilt from the
        // slot values in key order.
        if(slots != null) {
            this.checkedServices.clear();
            for (int i = 0; i < slots.size(); i++) {
                this.checkedServices.add(slots.valueAt(i));
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer is tested first, then headers, and every other row is a service bound with
        // its child index. The footer only gets a click listener; its text is not set here.
        if(position == getItemCount() - 1){
            holder.itemView.setOnClickListener(this.footerClickListener);
        }else if(isSectionHeader(position)){
            SectionViewHolder.getTitleView((SectionViewHolder)holder).setText( sectionsByPosition.get(position).title );
        }else{
            childAdapter.onBindViewHolder((ServicesChildAdapter.ChildViewHolder)holder, toChildIndex(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 999 is the footer and 0 a header. Child types are shifted up by one in
        // getItemViewType so a child type 0 does not clash with the header, and they are shifted
        // back here.
        if(viewType == 999){
            return new SectionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_services_footer, parent, false), R.id.list_item_services_footer_name);
        }
        if(viewType == 0){
            return new SectionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_services_section, parent, false), R.id.list_item_services_section_text);
        }else{
            return childAdapter.onCreateViewHolder(parent, viewType - 1);
        }
    }

    public int toAdapterPosition(int childIndex){
        // Adds one for each header whose child position is at or before the index, stopping at the
        // first later one. With headers at child positions 0 and 3, child 2 maps to row 3 and
        // child 3 maps to row 5.
        int offset = 0;
        for (int i = 0; i < sectionsByPosition.size(); i++) {
            SectionHeader section = sectionsByPosition.valueAt(i);
            if(section.position > childIndex){
                break;
            }
            offset++;
        }
        return childIndex + offset;
    }
    public int toChildIndex(int adapterPosition){
        // Headers have no child index and give -1. Otherwise, one is subtracted for each header
        // whose row is not after this one: with headers on rows 0 and 4, row 5 maps to child 3.
        if(isSectionHeader(adapterPosition)){
            return -1;
        }
        int offset = 0, size = sectionsByPosition.size();
        for (int i = 0; i < size; i++) {
            SectionHeader section = sectionsByPosition.valueAt(i);
            if(section.adjustedPosition > adapterPosition){
                break;
            }
            offset--;
        }
        return adapterPosition + offset;
    }
    public boolean isSectionHeader(int adapterPosition){
        return sectionsByPosition.get(adapterPosition) != null;
    }

    public int indexOfService(@NonNull String service){
        return childAdapter.indexOfService(service);
    }

    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? 999 : isSectionHeader(position) ? 0 : childAdapter.getItemViewType(toChildIndex(position)) + 1;
    }

    @Override
    public long getItemId(int position) {
        if(position == getItemCount() - 1){
            // Headers take ids counting down from Integer.MAX_VALUE by their index, and the footer
            // takes the next one below. With 2 headers, the ids are MAX_VALUE and MAX_VALUE - 1,
            // and the footer gets MAX_VALUE - 2.
            return Integer.MAX_VALUE - sectionsByPosition.size();
        }
        return isSectionHeader(position) ? Integer.MAX_VALUE - sectionsByPosition.indexOfKey(position) : childAdapter.getItemId(toChildIndex(position));
    }

    /**
     * Rebinds every row except the footer, so the check icons appear or disappear.
     */
    public void setEditMode(boolean enabled){
        this.editMode = enabled;
        // update to refresh check displayed cards
        this.notifyItemRangeChanged(0, getItemCount() - 1);
    }

    public void setFooterClickListener(View.OnClickListener listener){
        this.footerClickListener = listener;
    }

    public void reload(Context context){
        // Only re-reads the pinned services; rows show the change once they are rebound.
        loadCheckedServices(context);
    }

    public ServiceItem getItemAt(int childIndex){
        // Takes a child index, not a list position; convert with toChildIndex first.
        return childAdapter.services.get(childIndex);
    }

    /**
     * The item stays in the list: its row is bound again so it shows its new pinned state.
     */
    public void removeItem(ServiceItem item){
        notifyItemChanged(toAdapterPosition(childAdapter.services.indexOf(item)));
    }

    public void refresh(){
        notifyDataSetChanged();
    }

    public void setSections(@NonNull SectionHeader[] sections){
        this.sectionsByPosition.clear();
        // Sorts the caller's array in place. Each header's row is its child position plus the
        // number of earlier headers: positions 0 and 3 become rows 0 and 4, and two headers at the
        // same position land on consecutive rows.
        Arrays.sort(sections, (a, b)->Integer.compare(a.position, b.position));
        int offset = 0;

        for (SectionHeader section : sections) {
            section.adjustedPosition = section.position + offset;
            // append suits keys that arrive in ascending order, and here each key is larger than
            // the last, since positions are sorted and the offset grows by one each time.
            this.sectionsByPosition.append(section.adjustedPosition, section);
            offset++;
        }
        this.notifyDataSetChanged();
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder{

        public final TextView titleView;

        public SectionViewHolder(@NonNull View view, int textViewId) {
            super(view);
            this.titleView = view.findViewById(textViewId);
        }

        public static TextView getTitleView(SectionViewHolder holder) {
            return holder.titleView;
        }
    }
    /**
     * Inner rather than static, so binding reads the outer editMode and checkedServices; the outer
     * adapter calls its create and bind methods directly.
     */
    public class ServicesChildAdapter extends RecyclerView.Adapter<ServicesChildAdapter.ChildViewHolder> {

        public final Context context;
        public final List<ServiceItem> services;

        public ServicesChildAdapter(Context context, @Nullable ServiceItem[] services) {
            this.context = context;
            if(services != null){
                // Copied into a growable ArrayList; a null array gives an empty list.
                this.services = new ArrayList<>(Arrays.asList(services));
            }else{
                this.services = new ArrayList<>();
            }
        }

        public class ChildViewHolder extends RecyclerView.ViewHolder {
            public final TextView nameView;
            public final ImageView addIcon;
            public final FadeInNetworkImageView iconView;
            public ImageLoader.ImageContainer iconRequest;

            public ChildViewHolder(@NonNull View view) {
                super(view);
                this.nameView = view.findViewById(R.id.list_item_services_child_name);
                this.iconView = view.findViewById(R.id.list_item_services_child_icon);
                this.addIcon = view.findViewById(R.id.list_item_services_child_add_icon);

                // Default and error images are set once per holder, not on every bind.
                this.iconView.setDefaultImageResId(R.drawable.ic_services_default);
                this.iconView.setErrorImageResId(R.drawable.ic_services_default);
            }
        }
        public int indexOfService(@NonNull String type){
            // Linear search by type; the first match wins, and -1 means none.
            if(services != null){
                for (int i = 0; i < services.size(); i++) {
                    if(type.equals(services.get(i).getType())){
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(final ChildViewHolder holder, int position) {
            final ServiceItem item = services.get(position);
            // The icon's tag is read as the color last applied. The filter is set only when there
            // is no tag or the color differs.
            Integer currentTextColor = (Integer) holder.iconView.getTag();
            if(currentTextColor == null || item.getTextColor() != currentTextColor){
                holder.iconView.setColorFilter(item.getTextColor());
                holder.iconView.setTag(item.getTextColor());
            }
            // A recycled holder may still hold a request for its previous item; cancelling it
            // keeps a late response from painting the wrong icon.
            if(holder.iconRequest != null){
                holder.iconRequest.cancelRequest();
                holder.iconRequest = null;
            }
            if(item.getIconUrl() != null) {
                // Shows the default icon until the image arrives or fails.
                holder.iconView.setImageResource(R.drawable.ic_services_default);
                holder.iconRequest = ImageCacheManager.getInstance(this.context).getSmallMemoryLoader().get(item.getIconUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley calls back immediately during get() and may pass a null bitmap
                        // when the image is not cached, so null is ignored and the default stays.
                        // An immediate hit goes through setImageBitmapSuper, a later network
                        // result through setImageBitmap.
                        if (response.getBitmap() != null) {
                            if(isImmediate){
                                holder.iconView.setImageBitmapSuper(response.getBitmap());
                            }else{
                                holder.iconView.setImageBitmap(response.getBitmap());
                            }
                        }
                    }
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.iconView.setImageResource(R.drawable.ic_services_default);
                    }
                });
            }else{
                holder.iconView.setImageResource(item.getIconRes());
            }
            holder.nameView.setText(item.getFullname());
            if(holder.nameView.getCurrentTextColor() != item.getTextColor()){
                holder.nameView.setTextColor(item.getTextColor());
            }
            if(editMode){
                // In edit mode, the icon shows for pinnable services with a click listener. A
                // negative state_checked in a state set means not checked, so the icon reads as
                // checked only for services in checkedServices.
                holder.addIcon.setVisibility(item.isAvailable() && item.getClickListener() != null ? View.VISIBLE : View.GONE);
                holder.addIcon.setImageState(
                        new int[]{android.R.attr.state_checked * (ServicesListAdapter.this.checkedServices.contains(item.getType()) ? 1 : -1)},
                        true
                );

            }else{
                holder.addIcon.setVisibility(View.GONE);
            }

            // The tag holds the child index, not the list row.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(item.getClickListener());
            holder.itemView.setOnLongClickListener(item.getLongClickListener());
        }

        @Override
        public ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_services_child, parent, false);
            return new ChildViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return services.size();
        }
    }
}

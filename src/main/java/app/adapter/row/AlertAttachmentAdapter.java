/*
 * Shows alert attachments in a RecyclerView, with an "add" tile at position 0 while the count
 * stays below ServerConfig.getMaxRetries(), the value that also caps how many attachments are
 * accepted. Attachment tiles shift down by one position whenever the add tile is present. For that
 * reason, adding and removing choose between targeted notifications and a full refresh depending
 * on whether the tile appears or disappears. Every change to the list ends in updateWarning, which
 * drives the shared info text: a red data-saver notice, a gray size warning once the summed sizes
 * reach 100, or nothing.
 */
package app.adapter.row;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

import app.config.ServerConfig;
import app.analytics.tracking.EventTracker;
import app.util2.ConnectivityHelper;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.AlertAttachment;

/**
 * Class {@link AlertAttachmentAdapter}. Adapter responsible for displaying alert attachments,
 * preceded by an "add" item while more attachments can be added.
 */
public class AlertAttachmentAdapter extends RecyclerView.Adapter<AlertAttachmentAdapter.AlertAttachmentViewHolder> {

    /**
     * Gray is the text color for the size warning, and warningColor is the color for the
     * data-saver notice.
     */
    public final int grayColor;
    public final int warningColor;
    public final LayoutInflater inflater;
    /**
     * The adapter's own copy of the attachments. getAttachments returns this same list, so changes
     * made through it skip all notifications and warning updates.
     */
    public final ArrayList<AlertAttachment> attachments = new ArrayList<>();

    public final TextView infoText;
    public final PelbetroActivity activity;
    public final EventTracker tracker;

    /**
     * Applied to the add tile only when it binds, so it should be set before the list is shown.
     */
    public View.OnClickListener clickListener;

    public AlertAttachmentAdapter(PelbetroActivity activity, TextView infoText, ArrayList<AlertAttachment> alertAttachments) {
        grayColor = ContextCompat.getColor(activity, R.color.text_gray);
        warningColor = Color.parseColor("#CC0000");

        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.infoText = infoText;
        tracker = (EventTracker) activity.getApplication();

        if (alertAttachments != null) {
            attachments.addAll(alertAttachments);
            // An explicit iterator allows removal during the loop. An attachment whose thumbnail
            // generation throws is dropped from this copy only, and the caller's list keeps it.
            for (final Iterator<AlertAttachment> it = attachments.iterator(); it.hasNext(); ) {
                try {
                    final AlertAttachment attachment = it.next();
                    attachment.generateThumb(this.activity, this.activity.getResources().getDimensionPixelSize(R.dimen.alert_attachment_item_size));
                } catch (final Exception e) {
                    it.remove();
                }
            }
        }

        updateWarning();
    }

    @Override
    public int getItemCount() {
        // While under the cap this is size + 1 (the add tile plus each attachment), and once the
        // cap is reached it is the cap itself. With a cap of 3, two attachments give 3 items, and
        // three attachments also give 3 items, with no add tile.
        return Math.min(ServerConfig.getMaxRetries(), attachments.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the add tile and type 0 is an attachment thumbnail. onCreateViewHolder and the
        // holder use the same numbers.
        if (position == 0 && canAddAttachment()) {
            return 1;
        }

        return 0;
    }

    @Override
    public AlertAttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            final View v = inflater.inflate(R.layout.list_item_alert_attachment, parent, false);
            return new AlertAttachmentViewHolder(v, viewType);
        }

        final View v = inflater.inflate(R.layout.list_item_alert_add, parent, false);
        return new AlertAttachmentViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(AlertAttachmentViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            // The add tile's hint text shows only while there are no attachments.
            holder.addText.setVisibility(getAttachments().size() == 0 ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(clickListener);
        } else {
            int attachmentPosition = position;
            // Skips the add tile at position 0: while it is present, position 1 shows
            // attachments.get(0).
            if (canAddAttachment()) {
                attachmentPosition--;
            }

            final AlertAttachment attachment = attachments.get(attachmentPosition);

            holder.thumbView.setImageBitmap(attachment.getThumb());
            // The listener captures the attachment object, not the position, so it removes the
            // right item even after other items have moved.
            holder.deleteButton.setOnClickListener(view ->
                    removeAttachment(attachment, view));
        }
    }

    private void removeAttachment(AlertAttachment attachment, View view) {
        // Captured before removal, because whether the add tile was present before the change
        // decides which notification is correct.
        final boolean canAddPrev = canAddAttachment();

        int pos = attachments.indexOf(attachment);
        attachments.remove(attachment);

        // A targeted removal is used only when the add tile was already present and attachments
        // remain; pos + 1 skips the tile. Otherwise a full refresh runs, covering two cases:
        // leaving the cap brings the add tile back, and emptying the list must re-show the hint.
        if ((pos >= 0 || pos == 0) && attachments.size() > 0 && canAddPrev) {
            notifyItemRemoved(pos + 1);
        } else {
            notifyDataSetChanged();
        }

        updateWarning();

        if (this.tracker != null) {
            tracker.trackReportMediaAction(EventTracker.AttachmentSource.MEDIA_REMOVED, false);
        }
    }

    public void addAttachment(AlertAttachment attachment) {
        // Silently ignored once the cap is reached.
        if (!canAddAttachment()) {
            return;
        }

        attachments.add(attachment);
        // Reaching the cap removes the add tile and shifts every position, so a full refresh runs.
        // Otherwise the new item lands at index size, one past its list index because the tile
        // occupies 0.
        if (!canAddAttachment()) {
            notifyDataSetChanged();
        } else {
            notifyItemInserted(attachments.size());
            if (attachments.size() == 1) {
                notifyItemChanged(0); // "add" view at position 0 shows its hint only while the list is empty
            }
        }

        updateWarning();
    }

    public final boolean canAddAttachment() {
        return attachments.size() < ServerConfig.getMaxRetries();
    }

    public void clearAttachments() {
        attachments.clear();
        notifyDataSetChanged();
        updateWarning();
    }

    public
    Pair<Integer, Integer> countByType() {
        // Returns the pair as (photos, videos).
        int photos = 0, videos = 0;
        for (final AlertAttachment attachment : attachments) {
            // Any type other than TYPE_PHOTO and TYPE_VIDEO is counted in neither.
            if (attachment.getType() == AlertAttachment.TYPE_PHOTO) {
                photos++;
            } else if (attachment.getType() == AlertAttachment.TYPE_VIDEO) {
                videos++;
            }
        }

        return new Pair<>(photos, videos);
    }

    public ArrayList<AlertAttachment> getAttachments() {
        return attachments;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public final int getTotalSize() {
        int s = 0;

        for (final AlertAttachment attachment : attachments) {
            // The warning threshold of 100 in updateWarning applies to this sum of getSize(1024 *
            // 1024) values.
            s += attachment.getSize(1024 * 1024);
        }

        return s;
    }

    public void updateWarning() {
        // Without an info view there is nothing to update.
        if (infoText == null) {
            return;
        }

        // The data-saver notice takes precedence over the size warning.
        if (ScreenInsets.isDataSaverOn(activity)) {
            infoText.setText(R.string.alert_data_saver_enabled);
            infoText.setTextColor(warningColor);
            infoText.setVisibility(View.VISIBLE);
        } else if (getTotalSize() >= 100) {
            final String message;

            if (ConnectivityHelper.INSTANCE.isWifi(activity)) {
                // The singular or plural wording is picked by count, in a Wi-Fi or mobile variant.
                message = activity.getResources().getString(getAttachments().size() <= 1 ?
                        R.string.alert_size_warning_wifi
                        : R.string.alert_size_warning_wifi_multiple);
            } else {
                message = activity.getResources().getString(getAttachments().size() <= 1 ?
                        R.string.alert_size_warning
                        : R.string.alert_size_warning_multiple);
            }

            infoText.setText(message);
            infoText.setTextColor(grayColor);
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
    }

    /**
     * Only the views for the holder's type are looked up. The others stay null, so type 0 uses
     * thumbView and deleteButton, and type 1 uses addText.
     */
    public class AlertAttachmentViewHolder extends RecyclerView.ViewHolder {
        public final int viewType;
        public ImageView thumbView;
        public ImageButton deleteButton;
        public TextView addText;

        public AlertAttachmentViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            switch (viewType) {
                case 0:
                    thumbView = itemView.findViewById(R.id.list_item_alert_attachment_image);
                    deleteButton = itemView.findViewById(R.id.list_item_alert_attachment_image_delete);
                    break;

                case 1:
                    addText = itemView.findViewById(R.id.list_item_alert_add_text);
                    break;
            }
        }

    }
}

/*
 * Backs one recycler item that plays a looping video preview over a photo, with a title, a shimmer
 * placeholder and a play-progress indicator. playVideo attaches or reuses a single SimpleExoPlayer
 * and picks an HLS or progressive source from the URL. startPlayback, resetPlayback and
 * pausePlayer set the shouldPlay flag, which the READY callback also applies. One Handler runs a
 * self-rescheduling progress tick, and each entry point clears pending callbacks first so only one
 * tick is queued. On a player error, the player view is hidden and the caption is handed to the
 * image loader for the photo view.
 */
package app.ui.holder;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import app.util2.AppInfo;
import app.animation.FabAnimations;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils.ImageLoadRequest;
import pl.pelbetro.mobile.widgets.TVPreviewPlayProgressView;
import pl.pelbetro.mobile.widgets.article.ShimmerLayout;
import pl.pelbetro.mobile.widgets.imageview.FadeInNetworkImageView;
import pl.pelbetro.mobile.widgets.textview.EllipsizingTextViewWithCommentsNumber;

public class TvPreviewViewHolder extends BaseViewHolder implements Player.Listener {
    public final FadeInNetworkImageView photoView;
    public final TextView sponsoredLabel;
    public final CardView cardView;
    public final EllipsizingTextViewWithCommentsNumber titleView;
    public final ShimmerLayout shimmerLayout;
    public final PlayerView playerView;
    public final TVPreviewPlayProgressView progressView;
    /**
     * Posted by scheduleProgressUpdate and calling it back, so ticks repeat until callbacks are
     * cleared or the player is idle or ended.
     */
    public final Runnable progressTicker;

    public Handler handler;
    public SimpleExoPlayer player;
    public String mediaUrl;
    public String caption = null;
    /**
     * Desired play state, reapplied whenever the player reaches READY, so a request made before
     * preparation finishes still takes effect.
     */
    public boolean shouldPlay = false;

    public TvPreviewViewHolder(View itemView, ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(itemView);
        progressTicker = () -> scheduleProgressUpdate();

        cardView = itemView.findViewById(R.id.horizontal_tv_cardview);
        titleView = itemView.findViewById(R.id.horizontal_tv_title);
        titleView.getLayoutParams().width = marginLayoutParams.width;
        photoView = itemView.findViewById(R.id.horizontal_tv_photo);
        photoView.getLayoutParams().width = marginLayoutParams.width;
        photoView.getLayoutParams().height = marginLayoutParams.height;
        photoView.setDefaultImageResId(R.drawable.bg_default_black);
        photoView.setErrorImageResId(R.drawable.bg_default_black);
        shimmerLayout = itemView.findViewById(R.id.horizontal_tv_shimmer);
        sponsoredLabel = itemView.findViewById(R.id.horizontal_tv_sponsored);

        playerView = itemView.findViewById(R.id.horizontal_tv_player_view);
        playerView.setLayoutParams(marginLayoutParams);

        // The no-argument Handler binds to the constructing thread's looper, so progress ticks and
        // view updates run on that thread.
        handler = new Handler();

        progressView = itemView.findViewById(R.id.horizontal_tv_preview_progress);

        // Pins the progress view to the bottom-right corner, one icon size plus 8 dp from each
        // edge; e.g. height 400 px, icon 48 px and 8 dp at density 2 (16 px) give topMargin 336.
        int playViewSize = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.tv_preview_play_icon_size);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, itemView.getContext().getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
        p.topMargin = marginLayoutParams.height - playViewSize - margin;
        p.leftMargin = marginLayoutParams.width - playViewSize - margin;
    }

    @Override
    public void stopShimmer() {
        FabAnimations.updateShimmer(shimmerLayout, false, false);
    }

    @Override
    public void resetPosition() {
        super.resetPosition();

        titleView.setIsNew(false);
        titleView.setTextWithCommentsNumber("", 0);
        cardView.setOnClickListener(null);
        cardView.setOnLongClickListener(null);
        progressView.setPlayingProgress(0, 0);
        progressView.setVisibility(View.GONE);
        sponsoredLabel.setVisibility(View.GONE);
        mediaUrl = null;
        caption = null;
        RecyclerAdapterUtils.clearImageWithPlaceholder(photoView, R.drawable.bg_default_black);

        // Stops playback without seeking and keeps the player instance, so a rebound holder can
        // reuse it.
        resetPlayback(false);
    }

    /**
     * -1 means no player exists, which callers can tell apart from a real position.
     */
    public long getPlayerPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    public long getPlayerDuration() {
        return player != null ? player.getDuration() : -1;
    }

    public void startPlayback() {
        shouldPlay = true;

        // shouldPlay is already true here, so this only calls the player when it is not yet set to
        // play.
        if (player != null && player.getPlayWhenReady() != shouldPlay) {
            player.setPlayWhenReady(true);
        }

        handler.removeCallbacksAndMessages(null);

        scheduleProgressUpdate();
    }

    public void playVideo(String url, String caption, long startPosition, long totalDuration) {
        // A null URL never counts as a continuation, and a matching URL skips rebuilding the media
        // source.
        boolean continueVideo = url != null && url.equals(mediaUrl);
        this.mediaUrl = url;
        this.caption = caption;

        if (!continueVideo || player == null) {
            if (player != null) {
                // Removing before re-adding keeps this holder registered once on a reused player.
                player.removeListener(this);
            } else {
                player = new SimpleExoPlayer.Builder(playerView.getContext())
                        .build();
                // Loops the single item so the preview replays without outside handling.
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
            player.addListener(this);

            playerView.setPlayer(player);
        }

        if (!continueVideo) {
            Uri uri = Uri.parse(url);
            final MediaItem mediaItem = MediaItem.fromUri(uri);
            BaseMediaSource mediaSource;
            // The check is case-insensitive but needs .m3u8 at the very end of the full URI
            // string; anything else uses a progressive source.
            if (uri.toString().toLowerCase().endsWith(".m3u8")) {
                HlsMediaSource.Factory factory = new HlsMediaSource.Factory(
                        new DefaultHttpDataSource.Factory()
                                .setUserAgent(AppInfo.Companion.getOrCreate(playerView.getContext()).getAgentString()));
                mediaSource = factory.createMediaSource(mediaItem);
            } else {
                ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                        new DefaultHttpDataSource.Factory()
                                .setUserAgent(AppInfo.Companion.getOrCreate(playerView.getContext()).getAgentString()));
                mediaSource = factory.createMediaSource(mediaItem);
            }
            player.setMediaSource(mediaSource);
            player.prepare();

            // A non-negative start resumes at that point and shows its progress at once; the play
            // state is then left to the READY callback.
            if (startPosition >= 0) {
                player.seekTo(startPosition);
                if (totalDuration > 0) {
                    updateProgress(startPosition, totalDuration);
                }
            } else {
                player.setPlayWhenReady(shouldPlay);
            }
        } else {
            // Same URL on a live player: no re-preparation, just make the view visible and apply
            // the current play request.
            playerView.setAlpha(1f);
            player.setPlayWhenReady(shouldPlay);
        }

        scheduleProgressUpdate();
    }

    /**
     * Always stops ticks and pauses; with clearPlayer it also detaches and releases the player and
     * drops the URL, so the next playVideo reloads from scratch.
     */
    public void pausePlayer(boolean clearPlayer) {
        handler.removeCallbacksAndMessages(null);

        if (clearPlayer) {
            playerView.setPlayer(null);
            caption = mediaUrl = null;
        }

        if (player != null) {
            player.setPlayWhenReady(false);

            if (clearPlayer) {
                player.removeListener(this);
                player.release();
                player = null;
            }
        }
    }

    public final void updateProgress(long position, long duration) {
        progressView.setPlayingProgress(position, duration);
    }

    public void resetPlayback(boolean seekToZero) {
        // Cleared before the player check so a later READY callback does not resume playback.
        shouldPlay = false;

        if (player != null) {
            if (player.getPlayWhenReady() != shouldPlay) {
                player.setPlayWhenReady(shouldPlay);
            }
            if (seekToZero) {
                player.seekTo(0);
            }
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears queued ticks first, so repeated calls never stack up more than one pending tick.
     */
    public final void scheduleProgressUpdate() {
        handler.removeCallbacksAndMessages(null);

        long duration = player == null ? 0 : player.getDuration();
        int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        // Idle or ended shows zero progress and posts no tick; the loop restarts when
        // onPlaybackStateChanged calls back in.
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            updateProgress(0, duration);
            return;
        }

        long position = player == null ? 0 : player.getCurrentPosition();
        updateProgress(position, duration);

        // True only while the player is actually playing; buffering or paused states fall to the
        // fixed delay.
        boolean singlePeriod = player != null && playbackState == Player.STATE_READY && player.getPlayWhenReady();
        long delayMs;
        if (singlePeriod) {
            // align the next tick to the 25 ms grid, skipping ticks that would come too soon
            delayMs = 1000 / 40;
            // E.g. position 1012 ms gives 12, so delay 13; position 1022 gives 22, so delay 3,
            // which is under 5 and becomes 28.
            delayMs -= position % delayMs;
            if (delayMs < (1000 / 200)) {
                delayMs += (1000 / 40);
            }
        } else {
            delayMs = 1000 / 40;
        }

        handler.postDelayed(progressTicker, delayMs);
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onPlaybackStateChanged(int playbackState) {
        // Only READY needs handling; every state change still refreshes progress below.
        switch (playbackState) {
            case Player.STATE_READY:
                playerView.setAlpha(1f);
                progressView.setVisibility(View.VISIBLE);
                // Applies a play request made while the source was still preparing.
                player.setPlayWhenReady(shouldPlay);
                break;
        }
        scheduleProgressUpdate();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The caption string is the image request's source, with the black placeholder in the
        // photo view.
        ImageLoadRequest imageLoadRequest = new ImageLoadRequest(caption, photoView, shimmerLayout)
                .setPlaceholderResId(R.drawable.bg_default_black);

        RecyclerAdapterUtils.loadImage(imageLoadRequest);

        playerView.setVisibility(View.GONE);
    }
}

package pl.pelbetro.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.article.ArticleVideoDAO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

/**
 * Plays video "index" of article "article_id" with ExoPlayer (HLS or a plain file). The player sits
 * in the base layout's video area, so leaving the app keeps it going in picture-in-picture until a
 * kill broadcast ends it.
 */
public class VideoActivity extends PelbetroActivity {

    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ArticleVideoPOJO video;

    /**
     * Closes a video that is still playing in picture-in-picture.
     */
    public static void sendKillBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_BROADCAST_KILL_PIP_ACTIVITY));
    }

    /**
     * Going home from a screen ends the video that was opened from it.
     */
    public static void handleHomePressed(Activity activity) {
        sendKillBroadcast(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initActionBar();

        int articleId = getIntent().getIntExtra("article_id", -1);
        int index = getIntent().getIntExtra("index", 0);
        video = ArticleVideoDAO.getArticleVideos(getContentResolver(), articleId).get(index);

        TextView description = findViewById(R.id.video_description);
        if (video == null || !TextFormatter.INSTANCE.hasText(video.getUrl())) {
            description.setText(R.string.video_error);
            return;
        }
        description.setText(TextFormatter.INSTANCE.hasText(video.getDescription()) ? TextFormatter.INSTANCE.fromHtml(video.getDescription()) : null);

        playerView = new PlayerView(this);
        getVideoViewLayout().addView(playerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getVideoViewLayout().setVisibility(View.VISIBLE);

        player = new SimpleExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                description.setText(R.string.video_error);
            }
        });
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(video.getUrl()));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_activity_video);
    }
}

package pl.pelbetro.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ListView;

import app.adapter.GalleryAdapter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.article.ArticleGalleryPhotoDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticlePhotoDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleVideoDAO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;

/**
 * All media of one article ("article_id") in one list: videos, inline photos, then gallery photos,
 * scrolled to "position". A photo opens GalleryActivity (request 897), and the list follows the
 * photo the gallery was left at.
 */
public class GalleryListActivity extends PelbetroActivity {

    public int articleId;
    public ListView listView;
    public GalleryAdapter adapter;
    public SparseArray<ArticleVideoPOJO> videos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_list);
        initActionBar();

        articleId = getIntent().getIntExtra("article_id", -1);
        int position = getIntent().getIntExtra("position", 0);

        videos = ArticleVideoDAO.getArticleVideos(getContentResolver(), articleId);
        adapter = new GalleryAdapter(this,
                ArticlePhotoDAO.getArticlePhotos(getContentResolver(), articleId),
                ArticleGalleryPhotoDAO.getArticleGalleryPhotos(getContentResolver(), articleId),
                videos);
        adapter.setArticleId(articleId);

        listView = findViewById(R.id.gallery_list_listview);
        listView.setEmptyView(findViewById(R.id.gallery_list_empty));
        listView.setAdapter(adapter);
        if (savedInstanceState == null) {
            listView.setSelection(Math.max(0, Math.min(position, adapter.getCount() - 1)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery counts photos only, the list puts the videos first.
        if (requestCode == 897 && resultCode == RESULT_OK && data != null) {
            listView.setSelection(data.getIntExtra("position", 0) + videos.size());
        }
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.title_activity_gallery_list);
    }
}

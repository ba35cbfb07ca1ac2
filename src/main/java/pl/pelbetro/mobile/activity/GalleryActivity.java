package pl.pelbetro.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.adapter.GalleryPagerAdapter;
import app.gesture.EclairGestureDetector;
import app.gesture.OnGestureListener;
import app.onboarding.GalleryPinchZoomFragment;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.article.ArticleGalleryPhotoDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticlePhotoDAO;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Swipes through the photos of one article ("article_d"), first the inline photos and then the
 * gallery photos, starting at "position". Photos zoom with a pinch (PhotoView); a tap shows or
 * hides the caption; dragging an unzoomed photo down or up far enough closes the gallery. The page
 * shown last goes back to the caller as "position".
 */
public class GalleryActivity extends AppCompatActivity
        implements PhotoViewAttacher.OnViewTapListener, ViewPager.OnPageChangeListener, OnGestureListener {

    public int articleId;
    public ViewPager viewPager;
    public GalleryPagerAdapter adapter;
    public SparseArray<ArticlePhotoPOJO> photos;
    public SparseArray<ArticlePhotoPOJO> galleryPhotos;
    public View captionView;
    public TextView counterView;
    public TextView descriptionView;

    public EclairGestureDetector gestureDetector;
    public float dragOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        articleId = getIntent().getIntExtra("article_d", -1);
        int position = savedInstanceState != null ? savedInstanceState.getInt("position") : getIntent().getIntExtra("position", 0);

        photos = ArticlePhotoDAO.getArticlePhotos(getContentResolver(), articleId);
        galleryPhotos = ArticleGalleryPhotoDAO.getArticleGalleryPhotos(getContentResolver(), articleId);

        viewPager = findViewById(R.id.gallery_viewpager);
        captionView = findViewById(R.id.gallery_caption);
        counterView = findViewById(R.id.gallery_counter);
        descriptionView = findViewById(R.id.gallery_description);

        adapter = new GalleryPagerAdapter(this, photos, galleryPhotos);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(Math.max(0, Math.min(position, adapter.getCount() - 1)), false);
        viewPager.addOnPageChangeListener(this);
        onPageSelected(viewPager.getCurrentItem());

        gestureDetector = new EclairGestureDetector(this);
        gestureDetector.setListener(this);

        GalleryPinchZoomFragment.showIfNeeded(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", viewPager.getCurrentItem());
    }

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("position", viewPager == null ? 0 : viewPager.getCurrentItem()));
        super.finish();
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        captionView.setVisibility(captionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageSelected(int position) {
        if (adapter.getCount() == 0) {
            counterView.setText(null);
            descriptionView.setText(R.string.gallery_empty);
            return;
        }
        ArticlePhotoPOJO photo = position < photos.size() ? photos.valueAt(position) : galleryPhotos.valueAt(position - photos.size());
        counterView.setText(getString(R.string.gallery_counter, position + 1, adapter.getCount()));

        String description = TextFormatter.INSTANCE.hasText(photo.getAlt()) ? photo.getAlt().trim() : "";
        if (TextFormatter.INSTANCE.hasText(photo.getAuthor())) {
            description += (description.isEmpty() ? "" : "<br>") + getString(R.string.gallery_author, photo.getAuthor().trim());
        }
        descriptionView.setText(TextFormatter.INSTANCE.fromHtml(description));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Drags are watched only while the shown photo is not zoomed in and one finger is down.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View page = currentPhotoView();
        boolean zoomed = page instanceof PhotoView && ((PhotoView) page).getScale() > 1.01f;
        if (!zoomed && ev.getPointerCount() == 1) {
            gestureDetector.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragOffset != 0) {
            if (Math.abs(dragOffset) > viewPager.getHeight() / 4f) {
                finish();
            } else {
                viewPager.animate().translationY(0).setDuration(200).start();
            }
            dragOffset = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final View currentPhotoView() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            if (child.getLeft() - viewPager.getScrollX() == 0) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onDrag(float dx, float dy) {
        // Only a drag that starts vertically moves the photo; horizontal drags page as usual.
        if (dragOffset != 0 || Math.abs(dy) > Math.abs(dx) * 2) {
            dragOffset += dy;
            viewPager.setTranslationY(dragOffset);
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (dragOffset != 0 && Math.abs(velocityY) > Math.abs(velocityX)) {
            dragOffset = 0;
            finish();
        }
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        // Zooming is done by PhotoView itself.
    }
}

package app.article.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.adapter.GalleryAdapter;
import app.analytics.tracking.EventTracker;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.model.pojo.article.ArticlePhotoPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleVideoPOJO;
import pl.pelbetro.mobile.widgets.OverscrollGalleryListView;

/**
 * Gallery of an article laid over the article screen: videos, photos and gallery photos in one
 * list, opened at the item the reader tapped. Pulling the list past either end, or tapping beside
 * the items, closes it through the host's GalleryHost.onArticleLoaded.
 */
public class ArticleState extends Fragment implements OverscrollGalleryListView.OverscrolledListener {

    public SparseArray<ArticlePhotoPOJO> photos = new SparseArray<>();
    public SparseArray<ArticlePhotoPOJO> galleryPhotos = new SparseArray<>();
    public SparseArray<ArticleVideoPOJO> videos = new SparseArray<>();

    public OverscrollGalleryListView listView;
    public GalleryAdapter adapter;
    public int insetBottom = 0;
    public float downX, downY;

    public ArticleState() {
    }

    public void setGalleryData(SparseArray<ArticlePhotoPOJO> photos, SparseArray<ArticlePhotoPOJO> galleryPhotos, SparseArray<ArticleVideoPOJO> videos) {
        this.photos = photos != null ? photos : new SparseArray<>();
        this.galleryPhotos = galleryPhotos != null ? galleryPhotos : new SparseArray<>();
        this.videos = videos != null ? videos : new SparseArray<>();
    }

    public int getArticleId() {
        return getArguments() == null ? -1 : getArguments().getInt("article_id", -1);
    }

    /**
     * Removes the overlay, or only hides it when it is to be kept.
     */
    public void close(boolean remove) {
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }
        if (remove) {
            getParentFragmentManager().beginTransaction().setCustomAnimations(R.anim.swipe_top_in, R.anim.swipe_top_out).remove(this).commit();
        } else {
            getParentFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    public void applyInsetBottom(int bottom) {
        insetBottom = bottom;
        if (listView != null) {
            listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article_state, container, false);
        listView = view.findViewById(R.id.article_state_list);
        listView.setClipToPadding(false);
        listView.setOnOverscrolledInterface(this);
        listView.setOnTouchReporter(this::onListTouch);

        adapter = new GalleryAdapter((PelbetroActivity) getActivity(), photos, galleryPhotos, videos);
        adapter.setArticleId(getArticleId());
        listView.setAdapter(adapter);

        int position = getArguments() == null ? 0 : getArguments().getInt("position", 0);
        listView.setSelection(Math.max(0, Math.min(position, adapter.getCount() - 1)));
        applyInsetBottom(insetBottom);
        return view;
    }

    /**
     * A tap that lands beside every item closes the gallery.
     */
    private boolean onListTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < listView.getResources().getDisplayMetrics().density * 8
                && listView.pointToPosition((int) event.getX(), (int) event.getY()) == AdapterView.INVALID_POSITION) {
            dismiss(EventTracker.DismissMethod.OUTSIDE_LIST);
        }
        return false;
    }

    @Override
    public void onOverscrolled(float amount) {
        // The list fades as it is pulled away from its end.
        if (listView != null && listView.getHeight() > 0) {
            listView.setAlpha(Math.max(0.3f, 1 - Math.abs(amount) / listView.getHeight()));
        }
    }

    @Override
    public void onEdgeReached(boolean bottomEdge) {
        dismiss(bottomEdge ? EventTracker.DismissMethod.SWIPE_UP : EventTracker.DismissMethod.SWIPE_DOWN);
    }

    public final void dismiss(EventTracker.DismissMethod method) {
        if (!(getActivity() instanceof GalleryAdapter.GalleryHost) || !isAdded()) {
            return;
        }
        ((GalleryAdapter.GalleryHost) getActivity()).onArticleLoaded(this, true);
        ((EventTracker) getActivity().getApplication()).trackGalleryListClosed(getArticleId(), method);
    }
}

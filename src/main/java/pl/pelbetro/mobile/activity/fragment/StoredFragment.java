/*
 * Lists the stored articles as a vertical RecyclerView fed by a cursor from the stored-news
 * content provider, optionally narrowed to titles containing a search query. The flow starts in
 * onCreateView and setupViews, which build the list with an empty adapter. restartLoader then
 * starts or restarts the loader, and the CursorLoaderCallbacks hand each finished cursor to the
 * adapter on the UI thread before updating the empty-state message. Tapping a row opens that
 * article. Long-pressing a row asks for confirmation, deletes the article and reloads with the
 * same query, which is kept in searchQuery. When hosted in WidgetCategoryActivity, scroll movement
 * and overscroll are also reported to that activity.
 */
package pl.pelbetro.mobile.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.row.NewsCursorAdapter;
import app.article.fragment.BaseFragment;
import app.util2.ScreenInsets;
import app.util2.StoredArticleHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.PelbetroContract;

/**
 * Fragment listing the stored articles, optionally filtered by a title search.
 */
public class StoredFragment extends BaseFragment {
  /**
   * Key of the one cursor loader in this fragment's LoaderManager; restartLoader checks it to
   * choose between initLoader and restartLoader.
   */
  private static final int LOADER_ID = 459;

  public RecyclerView recyclerView;
  public NewsCursorAdapter adapter;
  public View errorLayout;
  public TextView errorTextView;
  /**
   * Passed to the article screen as the offline_stored extra; set from outside through
   * setOfflineStored.
   */
  public boolean offlineStored = false;
  /**
   * Last filter given to restartLoader; null means no filter, and deletions reload with it so the
   * current search survives a removal.
   */
  public String searchQuery = null;

  /**
   * Forwards the touch event to this fragment's view, shifted up by the toolbar height.
   */
  @Override
  public boolean onToolbarTouchEvent(final MotionEvent event_, final int[] vande) {
    // When the base class consumes the event it is not forwarded again.
    if (super.onToolbarTouchEvent(event_, vande)) {
      return true;
    }

    // Builds a copy of the event whose Y is shifted up by the toolbar height, so it lands on the
    // matching point of this fragment's view. For example, a relative Y of 150 with a 56-pixel
    // toolbar is dispatched at 94.
    final MotionEvent event = MotionEvent.obtain(event_.getDownTime(), event_.getEventTime(), event_.getAction(), ScreenInsets.rawRelativeX(event_, vande), ScreenInsets.rawRelativeY(
        event_,
        vande,
        0) - getBaseActivity().getToolbar().getHeight()
        , event_.getMetaState());

    if (getView() != null) {
      return getView().dispatchTouchEvent(event);
    }

    return false;
  }

  private void deleteStored(final int articleId, final DialogInterface dialog, final int which) {
    // The content is removed first and the list is then reloaded with the current query, so the
    // removed row disappears and the empty state is recomputed.
    StoredArticleHelper.removeStoredArticle(getActivity(), getActivity().getContentResolver(), articleId);
    restartLoader(searchQuery);
  }

  @Override
  public boolean scrollToTop() {
    if (recyclerView == null) {
      return false;
    }

    recyclerView.smoothScrollToPosition(0);
    return true;
  }

  public final void setupViews(final View view) {
    final WidgetCategoryActivity categoryActivity;

    if (getActivity() instanceof WidgetCategoryActivity) {
      categoryActivity = (WidgetCategoryActivity)getActivity();
    } else {
      categoryActivity = null;
    }

    recyclerView = view.findViewById(R.id.fragment_stored_recyclerview);
    // The layout manager is subclassed only to detect overscroll, which is scroll distance the
    // list could not consume at its ends.
    recyclerView.setLayoutManager(new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(getContext(), LinearLayoutManager.VERTICAL, false) {
      @Override
      public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int consumed = super.scrollVerticallyBy(dy, recycler, state);

        // Reports only while the hosting activity is alive and this fragment is attached; the
        // layout manager can still scroll after detach.
        if (categoryActivity != null
            && StoredFragment.this.getActivity() != null
            && !StoredFragment.this.getActivity().isFinishing()
            && StoredFragment.this.isAdded()) {
          // Leftover distance the list could not scroll. For example, dy = 30 with only 10
          // consumed gives 20, meaning the list is already at its bottom edge.
          final int leftDy = dy-consumed;

          // view is scrolled up, you see text at the bottom
          if (leftDy > 0) {
            // The fixed 1000/0 pair reports a large jump in the same (current total, previous
            // total) form the scroll listener uses, so the activity reacts to overscroll as if a
            // big scroll had happened.
            categoryActivity.onScroll(1000, 0);
            // view is scrolled down, you see text at the top
          } else if (leftDy < 0) {
            categoryActivity.onScroll(0, 1000);
          }
        }

        return consumed;
      }
    });


    if (categoryActivity != null) {
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        // Running sum of every vertical scroll delta since the listener was added; it is never
        // reset, including after a reload.
        public int totalDy = 0;
        @Override public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
          super.onScrolled(recyclerView, dx, dy);
          final int previousTotal = totalDy;
          // For example, a previous total of 40 with dy = 15 reports onScroll(55, 40).
          totalDy += dy;

          if (StoredFragment.this.getActivity() != null
              && !StoredFragment.this.getActivity().isFinishing()
              && StoredFragment.this.isAdded()) {
            categoryActivity.onScroll(totalDy, previousTotal);
          }
        }
      });
    }

    errorLayout = view.findViewById(R.id.fragment_stored_error_layout);
    errorTextView = view.findViewById(R.id.fragment_stored_error_textview);

    // Starts with no cursor; rows appear only once the loader delivers one in onCursorLoaded.
    adapter = new NewsCursorAdapter(getActivity(), recyclerView, null);
    recyclerView.setAdapter(adapter);

    adapter.setItemClickListener((parent, v, position, id) -> onArticleClick(parent, v, position, id));
    adapter.setItemLongClickListener((parent, v, position, id) -> onArticleLongClick(parent, v, position, id));
  }

  public void trackScreenView() {
    // Skipped inside WidgetCategoryActivity, so the screen is recorded only when the fragment
    // stands on its own; it runs on every resume.
    if (isAdded() && getActivity() != null && !(getActivity() instanceof WidgetCategoryActivity)) {
      getTracker().recordScreenOpened(getActivity(), PelbetroApplication.getFragmentTitle(this), getClass().getSimpleName());
    }
  }

  /**
   * Requires setupViews to have run, since it reads adapter, recyclerView and errorLayout without
   * null checks. Either the list or the error layout is visible, never both.
   */
  public final void updateEmptyState(final String query) {
    final boolean hasItems = adapter.getItemCount() > 0;

    recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
    errorLayout.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    showErrorMessage(query, !hasItems);
  }

  public void showErrorMessage(final String query, final boolean visible) {
    if (errorTextView == null) {
      return;
    }
    // A null or empty query gives the general "nothing stored" text; any other query is formatted
    // into the no-search-result text.
    if (query == null || query.isEmpty()) {
      errorTextView.setText(R.string.stored_error_no_stored);
    } else {
      errorTextView.setText(String.format(getString(R.string.stored_error_no_search_result), query));
    }

    errorTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setOfflineStored(final boolean offlineStored_) {
    this.offlineStored = offlineStored_;
  }

  private void onArticleClick(final AdapterView parent, final View view, final int position, final long id_) {
    // The adapter passes the row id as a long; it is narrowed to the int article id the article
    // screen expects.
    final int id = (int)id_;
    final Intent intent = new Intent(getActivity(), ArticleSingleActivity.class);

    intent.putExtra("articleId", id);
    // These extras tell ArticleSingleActivity to open the stored copy of the article, along with
    // the offlineStored flag.
    intent.putExtra("storedArticle", true);
    intent.putExtra("offline_stored", offlineStored);
    startTransition(intent, view);
  }

  private boolean onArticleLongClick(final AdapterView parent, final View view, final int position, final long id) {
    // Returning true marks the long press as consumed, so it is not also treated as a click.
    confirmRemove((int)id);
    return true;
  }

  public final void confirmRemove(final int articleId) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialog);
    // The negative button has an empty handler and only closes the dialog; only the positive
    // button deletes.
    builder.setTitle(R.string.title_activity_stored).setMessage(R.string.stored_remove_sure_dialog).setCancelable(true).setPositiveButton(R.string.stored_remove_dialog_yes,
        (dialog, which) -> deleteStored(articleId, dialog, which)).setNegativeButton(R.string.stored_remove_dialog_no, (dialog, which) -> {
    });
    builder.show();
  }

  public final void startTransition(final Intent intent, final View view) {
    final View coverImageView = view.findViewById(R.id.news_small_photo);

    // Rows without the small photo view open without animation; otherwise the new screen scales up
    // from that photo's bounds.
    if (coverImageView == null) {
      startActivity(intent);
    } else {
      final ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(coverImageView, coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getWidth(), coverImageView.getHeight());
      ContextCompat.startActivity(getActivity(), intent, options.toBundle());
    }
  }

  public void restartLoader(final String query) {
    // Exits before storing the query, so a call made while the activity is gone or finishing
    // leaves searchQuery unchanged.
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }

    this.searchQuery = query;
    final LoaderManager loaderManager = LoaderManager.getInstance(this);

    // An existing loader is restarted so the new callbacks and query replace the old ones;
    // initLoader is used only the first time.
    if (loaderManager.getLoader(LOADER_ID) != null) {
      loaderManager.restartLoader(LOADER_ID, null, new CursorLoaderCallbacks(query));
    } else {
      loaderManager.initLoader(LOADER_ID, null, new CursorLoaderCallbacks(query));
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_stored, container, false);
    setupViews(view);

    // Loading starts here only when the arguments request it with self_loader; otherwise the host
    // must call restartLoader itself.
    if (getArguments() != null && getArguments().getBoolean("self_loader", false)) {
      restartLoader(searchQuery);
    }

    return view;
  }

  @Override public void onResume() {
    super.onResume();
    trackScreenView();
  }

  /**
   * Each instance holds the query it was created with, so the loader's selection and the
   * empty-state message both use the same filter.
   */
  public class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    public String query;

    public CursorLoaderCallbacks(final String query_) {
      query = query_;
    }

    @Override public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
      // A null query selects every stored row; otherwise the query is bound as the argument of a
      // title LIKE match wrapped in % signs, so any substring matches. Results are ordered newest
      // added first.
      final Loader<Cursor> loader = new CursorLoader(
          getActivity(),
          PelbetroContract.NewsStored.CONTENT_URI,
          PelbetroContract.NewsStored.PROJECTION_ALL,
          query == null ? null : "title LIKE ?",
          query == null ? null : new String[] {"%" + query + "%"},
          "added DESC");
      return loader;
    }

    private void onCursorLoaded(final Cursor cursor) {
      adapter.changeCursor(cursor);
      adapter.notifyDataSetChanged();
      // The empty-state check is posted to the RecyclerView so it runs after the adapter change
      // has been handled.
      recyclerView.post(() -> refreshAfterLoad());
    }

    private void refreshAfterLoad() {
      updateEmptyState(query);
    }

    private void onCursorReset() {
      // Drops the adapter's reference to the cursor the loader is releasing; the list then shows
      // no rows and the empty state.
      adapter.changeCursor(null);
      adapter.notifyDataSetChanged();
      recyclerView.post(() -> refreshAfterReset());
    }

    private void refreshAfterReset() {
      updateEmptyState(query);
    }

    @Override public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
      // A cursor that cannot be shown because the activity is gone or finishing is closed here if
      // still open; a null or already closed cursor is simply ignored.
      if (getActivity() == null || getActivity().isFinishing() || data == null || data.isClosed()) {
        if (data != null && !data.isClosed()) {
          data.close();
        }

        return;
      }

      // The swap is moved onto the UI thread because it touches the adapter and views.
      getActivity().runOnUiThread(() -> onCursorLoaded(data));
    }

    @Override public void onLoaderReset(final Loader<Cursor> loader) {
      if (getActivity() == null || getActivity().isFinishing()) {
        return;
      }

      getActivity().runOnUiThread(() -> onCursorReset());
    }
  }
}

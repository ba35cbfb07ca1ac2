package app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import app.article.fragment.ArticleFragment;
import app.assist.Marker;
import app.util2.ScreenInsets;

import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;

/**
 * @brief Adapter supplying article pages of a news category.
 */

public class ArticlePagerAdapter
    extends FragmentStatePagerAdapter
    implements ViewPager.OnPageChangeListener, Marker {

    /**
     * Set to null by release(), and getNewsIdAt and notifyDataSetChanged() pass it on as is, so page lookups belong
     * before release().
     */
    public ContentResolver contentResolver;

    public int newsCount;

    public final int categoryId;

    public int selectedPosition = 0;

    public float pageScrollDistance;

    public int currentPage;

    /**
     * Maps page position to the fragment currently held for it. Only pages added in getItem or instantiateItem and not
     * yet removed in destroyItem are here, so every broadcast below reaches only those pages.
     */
    public final SparseArray<ArticleFragment> fragments;

    public ArticlePagerAdapter(FragmentManager fm, Context context, int categoryId, int position) {
        super(fm);
        this.contentResolver = context.getContentResolver();
        this.categoryId = categoryId;
        this.newsCount = NewsDAO.countAllNewsByCategoryID(contentResolver, categoryId);
        this.fragments = new SparseArray<>();

        // The parallax travel for one full page swipe is a fifth of the width. For example, 1080
        // px gives 216 px.
        this.pageScrollDistance = ScreenInsets.getInstance(context).getWidthOrMinSide(true) / 5f;
        this.currentPage = position;
    }

    public void setPagesVisible(boolean visible) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).setNeedRefresh(visible);
        }
    }

    public int getNewsIdAt(int position){
        return NewsDAO.getNewsIdForPosition(contentResolver, position, categoryId);
    }

    public void setPagesActive(boolean active) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).hideSpeechBar(active);
        }
    }

    public void updatePagesOffset(int speechOffset) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).onSpeechAutoStart(speechOffset);
        }
    }

    public void updatePagesIndex(int index) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).applyInsetBottom(index);
        }
    }

    public void updatePagesTts(TtsArticle ttsArticle, boolean isTtsActive, boolean forceAutoplay) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).updateSpeechBar(ttsArticle, isTtsActive, forceAutoplay);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // The entry is dropped after the base call, so the page stays reachable while it is being
        // torn down.
        fragments.remove(position);
    }

    @Override
    public int getCount() {
        return newsCount;
    }

    // Fragment substitution.
    @Override
    public Fragment getItem(int position) {
        // The news id is looked up when the page is created, so the page keeps the article found
        // at this position at that moment.
        ArticleFragment fragment = ArticleFragment.newInstance(getNewsIdAt(position));
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Registers here as well as in getItem, so a page returned by super.instantiateItem without passing through getItem
        // is still tracked.
        ArticleFragment fragment = (ArticleFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void notifyDataSetChanged() {
        // Recount before super.notifyDataSetChanged() so getCount() already returns the new count during it. Every held page
        // is also flagged for refresh.
        newsCount = NewsDAO.countAllNewsByCategoryID(contentResolver, categoryId);
        setPagesVisible(true);
        super.notifyDataSetChanged();
    }

    public void release() {
        fragments.clear();
        contentResolver = null;
    }

    /**
     * Pages keep their positions when the data set changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return -1;
    }

    @Override
    public void onPageScrollStateChanged(int itemCount) {
        if (itemCount == ViewPager.SCROLL_STATE_IDLE) {
            // currentPage follows the selection only once scrolling settles, which keeps
            // onPageScrolled working from the page the drag started on.
            currentPage = selectedPosition;
            if (fragments.get(currentPage) != null)
                fragments.get(currentPage).resetPanoramas();
        }
    }

    @Override
    public void onPageScrolled(int position, float itemCount, int paddingPixels) {
        // When position equals currentPage, the drag moves toward the next page and currentPage
        // and currentPage + 1 are visible. Otherwise the previous page and currentPage are
        // visible. With a distance of 216 and itemCount 0.25, the left page moves to 54 and the
        // right page to -162.
        if (currentPage == position) {
            ArticleFragment firstVisibleFragment = fragments.get(currentPage);
            ArticleFragment secondVisibleFragment = fragments.get(currentPage + 1);

            if (firstVisibleFragment != null)
                firstVisibleFragment.setPanoramaX(pageScrollDistance * itemCount);
            if (secondVisibleFragment != null)
                secondVisibleFragment.setPanoramaX(-pageScrollDistance * (1 - itemCount));
        }
        else {
            ArticleFragment firstVisibleFragment = fragments.get(currentPage-1);
            ArticleFragment secondVisibleFragment = fragments.get(currentPage);

            if (firstVisibleFragment != null)
                firstVisibleFragment.setPanoramaX(pageScrollDistance * itemCount);
            if (secondVisibleFragment != null)
                secondVisibleFragment.setPanoramaX(-pageScrollDistance * (1 - itemCount));
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectedPosition = position;
        ArticleFragment selectedFragment = fragments.get(position);

        if (selectedFragment != null) {
            if (selectedFragment.getActivity() != null) {
                selectedFragment.onPostBind();
            }

            for (int i = 0; i < fragments.size(); i++){
                ArticleFragment fragment = fragments.valueAt(i);
                // Pages are compared by article id, not by instance, so a held page with the same
                // article id as the selection is skipped.
                if (fragment.getArticleId() != selectedFragment.getArticleId()) {
                    fragment.onPageDeselected();
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = null;
        // From M on, the "states" entry is nulled before the state is returned. If anything
        // throws, the unmodified super.saveState() result is returned instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                bundle = (Bundle) super.saveState();
                if (bundle != null)
                    bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
                return bundle;
            }
            catch (Exception ignored) {
            }
        }
        return super.saveState();
    }
}

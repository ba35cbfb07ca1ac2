package app.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import app.article.fragment.NewsListFragment;
import app.util2.ConnectivityHelper;

import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;

/**
 * @brief Adapter supplying views for widget category pager. Categories are loaded only during
 * construction.
 * {@link NewsListFragment} are creating the actual news list attached to those entries.
 */

public class WidgetCategoryPagerAdapter
        extends FragmentStatePagerAdapter
        implements ConnectivityHelper.NetworkChangeListener {

    public final SparseArray<NewsListFragment> fragments;
    /**
     * Read once from the constructor. getCount(), getPageTitle() and getCategoryIdAt all index this list.
     */
    public ArrayList<WidgetCategoryPOJO> categories;
    public final Context context;

    public WidgetCategoryPagerAdapter(FragmentManager fm, final Context context) {
        super(fm, 1);
        this.fragments = new SparseArray<>();
        this.context = context;
        loadCategories();
    }

    public final void loadCategories() {
        this.categories = WidgetCategoryDAO.getAllNewsCategories(context.getContentResolver());
    }

    @Override
    public NewsListFragment instantiateItem(ViewGroup container, int position) {
        // Pages are tracked only here, keyed by position. getItem does not register them.
        NewsListFragment fragment = (NewsListFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public void updateFragmentsPage(int position) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).setInsetBottom(position);
        }
    }

    public void refreshFragments() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).updateOrientation();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the base call, so it is gone from broadcasts while the page
        // is torn down.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return this.categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be below categories.size().
        return this.categories.get(position).getShortnameOrFullname();
    }

    @Override
    public void onConnected() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.valueAt(i).onDisconnected();
        }
    }

    /**
     * Pages not yet created, or not attached to an activity, are skipped.
     */
    public void onPageSelected(int position) {
        NewsListFragment fragment = fragments.get(position);
        if (fragment != null && fragment.getActivity() != null)
            fragment.scheduleCategoryNotify();
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = null;
        // From M on, the "states" entry is nulled. Any exception, such as a null bundle, falls
        // back to super.saveState().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                bundle = (Bundle) super.saveState();
                bundle.putParcelableArray("states", null);
                return bundle;
            }
            catch (Exception e) {
                // Easy way that prevents from unlikely NPE
            }
        }
        return super.saveState();
    }

    @Override
    public boolean isConnected() {
        return ConnectivityHelper.NetworkChangeListener.isNetworkConnected(context);
    }


    /**
     * Create a new fragment holding news article list.
     *
     * @param position of the page
     * @return reference instance of the new fragment
     */
    @Override
    public Fragment getItem(int position) {
        // The page position is passed along with the category id.
        return NewsListFragment.newInstance(
                getCategoryIdAt(position), position);
    }

    /**
     * Retrieves vital category element, the category ID
     *
     * @param index index of the page.
     * @return integer representation of the category ID.
     */
    public int getCategoryIdAt(int index) {
        return this.categories.get(index).getCategoryId();
    }

    /**
     * Returns POSITION_NONE, so every page is rebuilt whenever the data set changes.
     */
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }
}

/*
 * Builds a scrollable list of services and utilities, where each entry either opens an activity
 * or, in edit mode, is pinned to a bottom navigation bar through BottomNavManager.
 * loadServiceItems reads the latest-news category and the visible web services from the database,
 * then appends search, push list, alert, settings and stored entries, and splits them into two
 * sections for ServicesListAdapter. Taps on bottom-navigation slots come back through
 * onNavItemChanged, which removes the slot and updates the list. editMode, adapter, recyclerView
 * and serviceStore are shared by all handlers, so onCreateView must obtain serviceStore and build
 * the views before any click or mode change. Scroll movement is forwarded to a hosting
 * WidgetCategoryActivity so it can hide its navigation, and a one-time edit button fades with
 * scroll direction.
 */
package pl.pelbetro.mobile.activity.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.article.fragment.BaseFragment;
import app.onboarding.EditBottomNavOnboarding;
import app.onboarding.OnboardingFragment;
import app.onboarding.PinWebServiceOnboarding;
import app.adapter.row.ServicesListAdapter;
import app.config.UrlRouter;
import app.util2.BottomNavManager;
import app.util2.ConnectivityHelper;
import app.util2.RateUsDialogs;
import app.util2.ScreenInsets;
import app.util2.ServiceUtils;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.AlertActivity;
import pl.pelbetro.mobile.activity.CategoryActivity;
import pl.pelbetro.mobile.activity.PushListActivity;
import pl.pelbetro.mobile.activity.ServicesListActivity;
import pl.pelbetro.mobile.activity.StoredActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.activity.settings.SettingsActivity;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.WidgetCategoryPOJO;
import pl.pelbetro.mobile.widgets.bottomnav.BottomNavigationView;

/**
 * Fragment listing services and utilities; in edit mode its items can be pinned to the bottom navigation.
 */
public class ServicesListFragment extends BaseFragment implements
        ConnectivityHelper.NetworkChangeListener,
        BottomNavigationView.NavItemListener {

    // Variables:
    public ConnectivityHelper.NetworkMonitor presenter;

    /**
     * Assigned in initRecyclerView; loadServiceItems, setEditMode and onNavItemChanged use its
     * context, so it must be set before they run.
     */
    public RecyclerView recyclerView;
    /**
     * Null until loadServiceItems runs, and replaced by a new instance on every reload of the
     * items.
     */
    public ServicesListAdapter adapter = null;

    /**
     * Looked up in initRecyclerView and set to null once tapped; the edit-button scroll listener
     * removes itself when it finds null, and loadServiceItems shows the edit prompt only while it
     * is non-null and visible.
     */
    public View editNavButton = null;
    /**
     * Switches every click handler from opening a screen to pinning the item; change it through
     * setEditMode so the bottom navigation and adapter follow.
     */
    public boolean editMode = false;
    /**
     * Holds the config stamp read during the last loadServiceItems; onResume reloads the list when
     * the host reports a different value.
     */
    public long lastUpdateConfig = 0;
    /**
     * Created only on API 26 and above; when set and the API is at least 25, long-click listeners
     * come from it instead of the static ServiceUtils helpers, and utility rows get a long-click
     * handler only while it is non-null.
     */
    public ServiceUtils shortcutHelper = null;
    /**
     * Obtained in onCreateView before setupViews, so it exists before any click handler or
     * setEditMode call uses it.
     */
    public BottomNavManager serviceStore = null;

    // METHODS:

    /**
     * Creates and returns new instance of {@link ServicesListFragment}.
     */
    @NonNull
    public static ServicesListFragment newInstance() {
        return new ServicesListFragment();
    }


    @Override
    public boolean onToolbarTouchEvent(MotionEvent event, int[] coords) {
        // When the base class already handled the toolbar touch, the event is not passed on to the
        // list.
        if (super.onToolbarTouchEvent(event, coords)) {
            return true;
        }

        // re-map coords
        event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
                ScreenInsets.rawRelativeX(event, coords),
                ScreenInsets.rawRelativeY(event, coords, 0) -
                    getBaseActivity().getToolbar().getHeight(),
                event.getMetaState());

        // With no view the touch is reported as handled; otherwise a remapped copy is dispatched
        // whose Y is moved up by the toolbar height, so if rawRelativeY gives 30 and the toolbar
        // is 56 high, the root view receives Y = -26.
        return getView() == null || getView().dispatchTouchEvent(event);
    }


    @Override
    public boolean onBackPressed() {
        // In edit mode the first back press only leaves edit mode and consumes the event; false
        // lets the host handle the press.
        if (editMode) {
            setEditMode(false);
            return true;
        }
        return false;
    }


    @Override
    public boolean scrollToTop() {
        // Before initRecyclerView has run there is nothing to scroll, and false reports the
        // request as unhandled.
        if (recyclerView == null) {
            return false;
        }

        recyclerView.smoothScrollToPosition(0);
        return true;
    }


    /**
     * Shared handler for database services and utility rows; in edit mode the view's tag must hold
     * the row position as an Integer, and a null tag fails on unboxing.
     */
    private void onServiceItemClick(@NonNull String type, @Nullable String url, @Nullable Class intentType, View v) {
        if (editMode) {
            // add the item to bottom navigation
            addServiceItem(type, (Integer)v.getTag());
            return;
        }

        // service already in bottom navigation?
        if (serviceStore.isInSlots(type) &&
                getActivity() instanceof WidgetCategoryActivity) {
            ((WidgetCategoryActivity)getActivity()).onNavItemChanged(type, url, false);
            // When the type is already pinned and the host is WidgetCategoryActivity, the host
            // switches to that slot instead of starting a new screen, and the pick is tracked with
            // false.
            getTracker().trackServicesListItemPicked(type, false);
        } else {
            // Only web services arrive with a URL and no activity class, so only they send
            // tracking under their tracking name here.
            if (url != null && intentType == null) {
                // send tracking only for web services
                final String serviceType = ServiceUtils.getTrackingName(type);
                ServiceUtils.sendTracking(v.getContext(), serviceType);
            }
            // isAssignableFrom is true when intentType is AlertActivity or one of its
            // superclasses, so alert opens add a separate "alert" tracking event.
            if (intentType != null && intentType.isAssignableFrom(AlertActivity.class)) {
                ServiceUtils.sendTracking(getContext(), "alert");
            }

            // An activity class gives an explicit intent; without one the type is opened in the
            // web activity.
            Intent intent = intentType != null ? new Intent(getActivity(), intentType) : ServiceWebActivity.createIntent(v.getContext(), type);
            startActivity(intent);
            getTracker().trackServicesListItemPicked(type, true);
        }
    }

    /**
     * In normal mode it opens CategoryActivity positioned on this category among all news
     * categories; in edit mode it pins the category type instead.
     */
    private void onCategoryClick(WidgetCategoryPOJO category, View v) {
        if (editMode) {
            // add the category page to bottom navigation
            addServiceItem(category.getType(), (Integer)v.getTag());
            return;
        }

        // send tracking
        final String serviceType = ServiceUtils.getCategoryTrackingName(category.getCategoryId());
        ServiceUtils.sendTracking(v.getContext(), serviceType);
        Intent intent = new Intent(getActivity(), CategoryActivity.class);

        // The category's index in the full news list becomes the page_result extra, so a match on
        // the third entry sends 2; with no match the extra is left out.
        final ArrayList<WidgetCategoryPOJO> items = WidgetCategoryDAO.getAllNewsCategories(v.getContext().getContentResolver());
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCategoryId() == category.getCategoryId()) {
                intent.putExtra("page_result", i);
                break;
            }
        }

        startActivity(intent);
        getTracker().trackServicesListItemPicked(category.getType(), true);
    }

    /**
     * Unlike onServiceItemClick it does not check for an existing slot, and it passes the whole
     * POJO to the web activity instead of only the type.
     */
    private void onWebServiceClick(WebServicePOJO service, View v) {
        if (editMode) {
            // add the service to bottom navigation
            addServiceItem(service.getType(), (Integer)v.getTag());
            return;
        }

        final String type = ServiceUtils.getTrackingName(service.getType());
        ServiceUtils.sendTracking(v.getContext(), type);

        getTracker().trackServicesListItemPicked(service.getType(), true);
        startActivity(ServiceWebActivity.createIntent(v.getContext(), service, null));
    }


    /**
     * Order of checks: not pinnable, already pinned, then addSlot, with each failure ending in a
     * toast; position is the adapter row of the tapped view.
     */
    public final void addServiceItem(@NonNull String type, int position) {
        // pinnable?
        if (!serviceStore.isPinnable(type)) {
            ToastHelper.INSTANCE.showShortResource(requireContext(), R.string.fragment_services_list_item_cant_add);
            return;
        }

        // slot exist?
        if (serviceStore.isInSlots(type)) {
            ToastHelper.INSTANCE.showShortResource(requireContext(), R.string.fragment_services_list_item_is_added);
            return;
        }

        // A false result from addSlot is reported as the slot limit being reached.
        if (serviceStore.addSlot(type)) {
            // The adapter is reloaded first and the row at the tapped position is then removed, so
            // the pinned entry leaves the list.
            adapter.reload(recyclerView.getContext());
            adapter.removeItem(adapter.getItemAt(position));

            // refresh bottom nav colors
            if (getActivity() instanceof WidgetCategoryActivity) {
                ((WidgetCategoryActivity)getActivity()).getBottomNavigation().refreshColors();
            } else if (getActivity() instanceof ServicesListActivity) {
                ((ServicesListActivity)getActivity()).getBottomNavigation().refreshColors();
            }

            // true marks an addition; onNavItemChanged reports removals with false.
            getTracker().trackBottomNavEdit(type, true);
        } else {
            ToastHelper.INSTANCE.showShortResource(requireContext(), R.string.fragment_services_list_max_items);
        }
    }

    /**
     * Shows alert with {@link EditBottomNavOnboarding} tooltip
     */
    private void showCategoryPrompt() {
        // The prompt is posted from loadServiceItems, so by the time it runs the activity may be
        // finishing or the fragment detached.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // The cast holds because loadServiceItems posts this prompt only when the host is a
        // WidgetCategoryActivity.
        EditBottomNavOnboarding.show((WidgetCategoryActivity)getActivity());
    }

    /**
     * Shows alert with {@link PinWebServiceOnboarding} tooltip
     */
    private void showBottomNavPrompt() {
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // Same guard and host requirement as showCategoryPrompt, reached through getBaseActivity.
        PinWebServiceOnboarding.show((WidgetCategoryActivity)getBaseActivity());
    }

    /**
     * Attached to utility rows only when shortcutHelper exists; it always consumes the long click
     * and only explains why the row cannot be added, with a different message when the activity is
     * in multi-window mode on API 24 and above.
     */
    private boolean onItemLongClick(View v) {
        final Context context = v.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity().isInMultiWindowMode()) {
            ToastHelper.INSTANCE.showLongResource(context, R.string.drag_n_drop_cant_add);
        } else {
            ToastHelper.INSTANCE.showLongResource(context, R.string.shortcut_cant_add);
        }
        return true;
    }

    /**
     * These factories capture their arguments in lambdas, so each row keeps its own type, URL or
     * POJO for its click.
     */
    public final View.OnClickListener createItemClickListener(@NonNull String type, @Nullable String url, Class intentType) {
        return v -> onServiceItemClick(type, url, intentType, v);
    }

    public final View.OnClickListener createCategoryClickListener(WidgetCategoryPOJO category) {
        return v -> onCategoryClick(category, v);
    }

    public final View.OnClickListener createWebServiceClickListener(WebServicePOJO service) {
        return v -> onWebServiceClick(service, v);
    }

    /**
     * Footer button of the adapter: toggles edit mode both ways, while tracking always sends true,
     * unlike the one-time edit button, which sends false.
     */
    private void onEditButtonClick(View v) {
        setEditMode(!editMode);
        getTracker().trackServicesEditEnabled(true);
    }


    /**
     * Order matters: the recycler view must exist before loadServiceItems builds the adapter on
     * its context.
     */
    public final void setupViews(View view) {
        initRecyclerView(view);
        initPresenter();
        loadServiceItems();
    }


    /**
     * Rebuilds the whole list and a new adapter each time; onResume calls it again when the config
     * stamp changes.
     */
    public final void loadServiceItems() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            shortcutHelper = new ServiceUtils(getActivity());
        }

        // get service list from the database
        final ContentResolver contentResolver = getActivity().getContentResolver();
        final ArrayList<WebServicePOJO> services = WebServiceDAO.getAllServices(contentResolver);
        // Stored so onResume can detect a config change made after this load.
        lastUpdateConfig = getBaseActivity().getLastUpdateConfigBeforeContent();

        // fill the data structure
        final List<ServicesListAdapter.ServiceItem> elements = new ArrayList<>();
        // The latest-news category is placed first only when exactly one such category exists;
        // with none or several it is left out.
        final ArrayList<WidgetCategoryPOJO> categories = WidgetCategoryDAO.getCategoriesWithKnownType(
                contentResolver, "latest_news");

        if (categories.size() == 1) {
            final WidgetCategoryPOJO category = categories.get(0);

            // the latest news category goes first
            final ServicesListAdapter.ServiceItem t = new ServicesListAdapter.ServiceItem(getActivity(),
                    category.getType(), category.getFullname(), R.drawable.ic_service_category, createCategoryClickListener(category),
                    shortcutHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ?
                            shortcutHelper.categoryLongClickListener(category) : ServiceUtils.newsCategoryLongClick(getActivity(), category));
            elements.add(t);
        }

        for (int i = 0; i < services.size(); i++) {
            WebServicePOJO service = services.get(i);
            // Services whose visible flag is false are skipped and never shown.
            if (service.getVisible()) {
                final ServicesListAdapter.ServiceItem t = new ServicesListAdapter.ServiceItem(getActivity(),
                        service,
                        createItemClickListener(service.getType(), service.getPrimaryBaseUrl(), null),
                        shortcutHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ?
                                shortcutHelper.serviceLongClickListener(service) : ServiceUtils.serviceLongClick(getActivity(), service));
                elements.add(t);
            }
        }

        // Each header holds the position where its section starts: services at 0 and utilities
        // right after the last service, so one category plus five services puts the utilities
        // header at 6.
        final List<ServicesListAdapter.SectionHeader> group = new ArrayList<>();
        group.add(new ServicesListAdapter.SectionHeader(0, getResources().getString(R.string.fragment_services_list_services_group_title)));
        group.add(new ServicesListAdapter.SectionHeader(elements.size(), getResources().getString(R.string.fragment_services_list_utils_group_title)));

        // Utility rows get the explaining long-click only when shortcutHelper exists; otherwise
        // they have none.
        final View.OnLongClickListener adapterLongClickListener = shortcutHelper != null ? v -> onItemLongClick(v) : null;
        String[] utilNames = getResources().getStringArray(R.array.fragment_services_list_utils_childs);
        // offset marks the first utility position, so elements.size() - offset walks utilNames
        // from 0 as rows are added: with offset 6, search takes name 0, push list 1, alert 2 and
        // settings 3.
        final int offset = elements.size();

        // The search row appears only when a service of type "search" can be resolved.
        final WebServicePOJO searchService = UrlRouter.getServiceByType(getActivity(), "search");
        if (searchService != null) {
            final ServicesListAdapter.ServiceItem t = new ServicesListAdapter.ServiceItem(getActivity(),
                    "search", utilNames[elements.size() - offset],
                    R.drawable.ic_services_search,
                    createWebServiceClickListener(searchService),
                    shortcutHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ?
                            shortcutHelper.serviceLongClickListener(searchService) : ServiceUtils.serviceLongClick(getActivity(), searchService));
            elements.add(t);
        } else {
            // remove the "search" string
            String[] t = new String[utilNames.length - 1];
            // Without a search row the array is shifted down by one, so a four-name array becomes
            // three names and push list reads index 0.
            System.arraycopy(utilNames, 1, t, 0, t.length);
            utilNames = t;
        }

        // utility items
        elements.add(new ServicesListAdapter.ServiceItem(getActivity(),
                "push_list", utilNames[elements.size() - offset], R.drawable.ic_services_push_list,
                createItemClickListener("push_list", null, PushListActivity.class),
                adapterLongClickListener));

        elements.add(new ServicesListAdapter.ServiceItem(getActivity(),
                "alert", utilNames[elements.size() - offset], R.drawable.ic_alert_white_24dp,
                createItemClickListener("alert", null, AlertActivity.class),
                adapterLongClickListener));

        elements.add(new ServicesListAdapter.ServiceItem(getActivity(),
                "settings", utilNames[elements.size() - offset], R.drawable.ic_services_settings,
                createItemClickListener("settings", null, SettingsActivity.class),
                adapterLongClickListener));

        // The stored row takes its title from its own string resource rather than utilNames and
        // has no long-click handler.
        elements.add(new ServicesListAdapter.ServiceItem(getActivity(),
                "stored", getString(R.string.title_activity_stored), R.drawable.ic_tabbar_historia,
                createItemClickListener("stored", null, StoredActivity.class), null));

        adapter = new ServicesListAdapter(recyclerView.getContext(),
                group.toArray(new ServicesListAdapter.SectionHeader[] {}),
                elements.toArray(new ServicesListAdapter.ServiceItem[] {}));
        // The adapter footer toggles edit mode through onEditButtonClick.
        adapter.setFooterClickListener(v -> onEditButtonClick(v));

        recyclerView.setAdapter(adapter);

        // show prompt about nav items?
        if (getActivity() instanceof WidgetCategoryActivity) {

            // Prompts appear only in WidgetCategoryActivity and are posted so they run after
            // layout; the edit prompt also needs the one-time edit button to be visible.
            if (editNavButton != null && editNavButton.getVisibility() == View.VISIBLE &&
                    EditBottomNavOnboarding.isEligible((WidgetCategoryActivity)getBaseActivity())) {
                editNavButton.post(() -> showCategoryPrompt());
            }
            if (PinWebServiceOnboarding.isEligible((WidgetCategoryActivity)getBaseActivity())) {
                recyclerView.post(() -> showBottomNavPrompt());
            }
        }
    }


    /**
     * Sets up the list, its scroll hooks for the host's bottom navigation, and the one-time edit
     * button.
     */
    public final void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.fragment_services_recyclerview);
        // Fixed size, no item animator and no nested scrolling keep the list's own scrolling the
        // only source of the scroll callbacks below.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);

        WidgetCategoryActivity activity = null;
        if (getActivity() instanceof WidgetCategoryActivity) {
            activity = (WidgetCategoryActivity) getActivity();
        }

        // add custom layout manager with scroll listener for hiding bottom navigation
        final WidgetCategoryActivity host = activity;
        // The part of dy the list could not consume signals overscroll: dy 40 with 10 scrolled
        // leaves 30 (pushed past the bottom) and calls onScroll(1000, 0), while a negative
        // remainder (pushed past the top) calls onScroll(0, 1000).
        recyclerView.setLayoutManager(new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(
                getContext(), RecyclerView.VERTICAL, false) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int scrolled = super.scrollVerticallyBy(dy, recycler, state);

                // host stays null when the fragment is not in WidgetCategoryActivity, and the
                // fragment must still be attached to a live activity.
                if (host != null && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    if (dy - scrolled > 0) {
                        host.onScroll(1000, 0);
                    } else if (dy - scrolled < 0) {
                        host.onScroll(0, 1000);
                    }
                }
                return scrolled;
            }
        }); // host may be null...

        // add custom scroll listener for hiding bottom navigation
        if (activity != null) {
            // Keeps a running total of dy and passes the new and previous totals, so at total 100
            // a scroll of 20 calls onScroll(120, 100).
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int totalDy = 0;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int oldTotalDy = totalDy;
                    totalDy += dy;

                    // host is non-null here because this listener is added only when the activity
                    // is a WidgetCategoryActivity.
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        host.onScroll(totalDy, oldTotalDy);
                    }
                }
            });
        }

        // only the category activity shows the edit button at the bottom edge
        editNavButton = rootView.findViewById(R.id.fragment_services_edit_nav_button);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference defaults to true, so the edit button is shown until it has been tapped
        // once.
        final boolean isOldEnough = prefs.getBoolean("slf_show_prompt_sl_v2", true);
        final boolean isWidgetCategoryAct = getActivity() instanceof WidgetCategoryActivity;

        if (isOldEnough && isWidgetCategoryAct) {
            editNavButton.setVisibility(View.VISIBLE);
            editNavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // click
                    setEditMode(true);
                    // This button reports false to the tracker, while the footer button reports
                    // true.
                    getTracker().trackServicesEditEnabled(false);

                    // hide and remove
                    editNavButton.animate().cancel();

                    // The view is kept in a local because the field is set to null before the fade
                    // ends; both end and cancel hide it for good.
                    final View finalView = editNavButton;
                    editNavButton.animate()
                            .setDuration(200)
                            .scaleX(.8f)
                            .scaleY(.8f)
                            .alpha(0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    super.onAnimationCancel(animation);
                                    finalView.setVisibility(View.GONE);
                                }
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    finalView.setVisibility(View.GONE);
                                }
                            })
                            .start();

                    // Clearing the listener and the field stops a second tap, and tells the scroll
                    // listener below to remove itself.
                    editNavButton.setOnClickListener(null);
                    editNavButton = null;

                    // Saving false means later calls to initRecyclerView hide the button straight
                    // away.
                    prefs.edit().putBoolean("slf_show_prompt_sl_v2", false).apply();

                    OnboardingFragment.saveOpenedState(true, "edit_nav", view.getContext());
                }
            });

            // 16dp converted to pixels is the minimum distance the list must move between two show
            // or hide toggles.
            final float textViewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private boolean scrolledDown = false;
                private int lastOffset = 0;


                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Once the button has been used there is nothing left to animate, so the
                    // listener removes itself.
                    if (editNavButton == null) {
                        recyclerView.removeOnScrollListener(this);
                        return;
                    }

                    int currentOffset = recyclerView.computeVerticalScrollOffset();
                    // The button toggles only when the scroll direction flips and the offset has
                    // moved at least the threshold since the last toggle; at a density of 2 the
                    // threshold is 32px, so moving from 100 to 120 changes nothing.
                    if (scrolledDown != dy > 0 && !(Math.abs(currentOffset - lastOffset) < textViewHeight)) {
                        lastOffset = currentOffset;
                        scrolledDown = dy > 0;

                        // scrolled down or up?
                        AnimatorListenerAdapter eventListener = scrolledDown ? new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                editNavButton.setClickable(false);
                                editNavButton.setFocusable(false);
                                editNavButton.setFocusableInTouchMode(false);
                            }
                        } : new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                editNavButton.setClickable(true);
                                editNavButton.setFocusable(true);
                                editNavButton.setFocusableInTouchMode(true);
                            }
                        };

                        // animate expressively
                        editNavButton.animate().cancel();
                        editNavButton.animate()
                                .setDuration(200)
                                .scaleX(scrolledDown ? .8f : 1f)
                                .scaleY(scrolledDown ? .8f : 1f)
                                .alpha(scrolledDown ? 0f : 1f)
                                .setListener(eventListener)
                                .start();
                    }
                }
            });
        } else {
            editNavButton.setVisibility(View.GONE);
        }


    }


    /**
     * The monitor is built with this fragment as its listener; onResume and onConfigurationChanged
     * set it as listener again.
     */
    public final void initPresenter() {
        presenter = new ConnectivityHelper.NetworkMonitor(this);
    }


    @Override
    public void onNavItemChanged(@Nullable String type, @Nullable String url, boolean reload) {
        // Empty or null slots ask the user to pick from the list, and "main" and "last" are fixed
        // slots that cannot be removed.
        if (type == null || "empty".equals(type)) {
            ToastHelper.INSTANCE.showShortResource(getContext(), R.string.fragment_services_list_item_pick_from_list);
            return;
        } else if ("main".equals(type) || "last".equals(type)) {
            ToastHelper.INSTANCE.showShortResource(getContext(), R.string.fragment_services_list_item_fixed);
            return;
        }

        // remove slot
        if (serviceStore.removeSlot(type)) {
            getTracker().trackBottomNavEdit(type, false);
        }

        // refresh colors
        if (getActivity() instanceof WidgetCategoryActivity) {
            ((WidgetCategoryActivity)getActivity()).getBottomNavigation().refreshColors();
        } else if (getActivity() instanceof ServicesListActivity) {
            ((ServicesListActivity)getActivity()).getBottomNavigation().refreshColors();
        }

        // refresh item
        adapter.reload(recyclerView.getContext());
        // After reloading, a negative index refreshes the whole adapter; otherwise the row found
        // for this type is removed.
        final int index = adapter.indexOfService(type);
        if (index < 0) {
            adapter.refresh();
        } else {
            adapter.removeItem(adapter.getItemAt(index));
        }
    }


    /**
     * Records the screen only while attached, and inside WidgetCategoryActivity only when the
     * checked bottom-navigation type is "last".
     */
    public void trackScreenView() {
        if (!isAdded() || getActivity() == null) {
            return;
        }

        if (getActivity() instanceof WidgetCategoryActivity) {
            if (!"last".equals(((WidgetCategoryActivity)getActivity()).getBottomNavigation().getCheckedType())) {
                return;
            }
        }

        getTracker().recordScreenOpened(getActivity(),
                PelbetroApplication.getFragmentTitle(this), getClass().getSimpleName());
    }


    public boolean isEditMode() {
        return editMode;
    }

    /**
     * refresh is true only when the mode actually changes; the bottom navigation gets this
     * fragment as listener while editing and the activity otherwise, so slot taps during editing
     * reach onNavItemChanged.
     */
    public void setEditMode(boolean editMode) {
        boolean refresh = this.editMode != editMode;
        this.editMode = editMode;

        if (getActivity() instanceof WidgetCategoryActivity) {
            WidgetCategoryActivity activity = (WidgetCategoryActivity) getActivity();

            activity
                    .getBottomNavigation()
                    .setEditMode(editMode, editMode ? this : activity);
            activity.invalidateOptionsMenu();

            // ask for rate us
            if (refresh && !this.editMode && !getActivity().isFinishing() && !serviceStore.slotsMatchStored() && RateUsDialogs.shouldShowRateUs(getActivity())) {
                RateUsDialogs.buildRateUsDialog(getActivity(), null, RateUsDialogs.RateUsReason.BOTTOM_NAV_EDIT);
            }
        } else if (getActivity() instanceof ServicesListActivity) {
            ServicesListActivity activity = (ServicesListActivity) getActivity();
            activity.getBottomNavigation().setEditMode(editMode, editMode ? this : activity);
        }

        // The adapter is reloaded and given the mode on every call, even when the mode did not
        // change.
        adapter.reload(recyclerView.getContext());
        adapter.setEditMode(this.editMode);
    }


    ///////////////////////
    // NetworkMonitor Listener Interface:
    @Override
    public boolean isConnected() {
        // Connectivity is read from the current activity through the listener's static helper.
        return ConnectivityHelper.NetworkChangeListener.isOnline(getActivity());
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        // On loss of network the monitor is asked to check the state again.
        presenter.checkNetworkState();
    }
    ///////////////////////


    // EVENTS:


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The presenter exists only after onCreateView, so it is checked before its listener is
        // set again.
        if (presenter != null) {
            presenter.setListener(this);
        }
    }

    // We have to inflate our customized view.
    // It is similiar to OnCreate method in Activity class.
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Obtained before setupViews so it is ready before any click or edit-mode change needs it.
        serviceStore = BottomNavManager.getInstance(inflater.getContext());

        final View rootView = inflater.inflate(R.layout.fragment_services_list, container, false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Called when the Fragment has been detached by an Activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving edit mode on detach also reloads the adapter, so adapter and recyclerView must
        // already exist.
        setEditMode(false);
    }

    /**
     * Called when Fragment is showed up.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            // The listener is set again on every resume, then the screen view is recorded.
            presenter.setListener(this);
        }
        trackScreenView();

        // refresh if config has changed
        if (lastUpdateConfig != getBaseActivity().getLastUpdateConfigBeforeContent()) {
            // A changed config stamp means the database content may differ, so the whole list is
            // rebuilt.
            loadServiceItems();
        }
    }
}

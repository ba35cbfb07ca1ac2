/*
 * Horizontal bottom bar that always starts with the "main" entry, then one item for each stored
 * slot that resolves to an entry, then the "last" entry, all read from BottomNavManager. Clicks
 * are passed to a NavItemListener with the entry key, a base URL when a service exists for that
 * key, and the item's checked state. selectType checks the item whose key matches and unchecks the
 * rest. In edit mode updateItems recolours the items and shows remove icons. onScrolled keeps a
 * running scroll offset and slides the bar out of view or back in, unless scrolling is locked.
 * isHiding and isShowing keep a slide from being started twice.
 */
package pl.pelbetro.mobile.widgets.bottomnav;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.config.UrlRouter;
import app.analytics.tracking.EventTracker;
import app.util2.BottomNavManager;
import app.util2.BottomNavManager.BottomNavItem;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

public class BottomNavigationView extends LinearLayout {
    public BottomNavigationItem mainItem;
    public BottomNavigationItem lastItem;
    /**
     * Only the slot items; mainItem and lastItem stay fixed and are left out of this list.
     */
    public ArrayList<BottomNavigationItem> items;

    public static final Interpolator linearInterpolator = new LinearInterpolator();

    public EventTracker tracker = null;

    /**
     * Running total of dx - dy, reset to zero whenever the scroll direction turns against it.
     */
    public int scrollOffset;
    public boolean isHiding, isShowing;
    public boolean upscrollShow = true, forceShow = false;
    public boolean scrollLocked = false;

    public int checkedColor;
    public int uncheckedColor;
    public int disabledColor;

    public NavItemListener itemListener = null;

    public boolean editMode = false;
    /**
     * Key of the entry to check; set only by selectType.
     */
    public String checkedType = null;
    public BottomNavManager navRepository = null;

    public BottomNavigationView(Context context) {
        super(context);
        initItems();
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems();
    }

    public BottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initItems();
    }

    private void setForceShow(boolean show) {
        forceShow = show;
        unlockAndShow();
    }

    private void setUpscrollShow(boolean show) {
        upscrollShow = show;
    }

    public String getCheckedType() {
        return checkedType;
    }

    public boolean getEditMode() {
        return editMode;
    }

    public BottomNavigationItem getLast() {
        return lastItem;
    }

    public final void initItems() {
        navRepository = BottomNavManager.getInstance(getContext());

        setClipChildren(false);
        setClipToPadding(false);

        setLayoutTransition(new LayoutTransition());
        setGravity(Gravity.CENTER);

        // The "main" item is created before the slot loop and the "last" item after it, so the two
        // fixed entries always sit at the ends of the bar.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_hc));

        checkedColor = ContextCompat.getColor(getContext(), R.color.bottom_nav_item_checked);
        uncheckedColor = ContextCompat.getColor(getContext(), R.color.bottom_nav_item_unchecked);
        disabledColor = ContextCompat.getColor(getContext(), R.color.bottom_nav_item_disabled);

        mainItem = new BottomNavigationItem(getContext());
        final BottomNavItem mainNavItem = navRepository.findItem("main");
        mainItem.setNavItem(mainNavItem, editMode);
        mainItem.setColors(editMode ? disabledColor : checkedColor, editMode ? disabledColor : uncheckedColor);
        // When run from a constructor, checkedType is still null, so nothing is checked here;
        // selectType does that later.
        if ("main".equals(checkedType)) {
            mainItem.setChecked(true, true);
        }
        addView(mainItem);

        SparseArray<String> slots = navRepository.loadSlots();
        items = new ArrayList<>(slots.size());

        for (int i = 0; i < slots.size(); i++) {
            String slot = slots.get(i);
            BottomNavItem navItem = navRepository.findItem(slot);

            // no item for this slot, remove the slot
            if (navItem == null) {
                // The stale slot is removed from storage, and no view is created for it.
                navRepository.removeSlot(slot);
                continue;
            }

            BottomNavigationItem childItem = new BottomNavigationItem(getContext());
            childItem.setNavItem(navItem, editMode);
            // In edit mode both colours are the checked colour, so every slot item looks active.
            childItem.setColors(checkedColor, editMode ? checkedColor : uncheckedColor);

            if (slot.equals(checkedType)) {
                childItem.setChecked(true, true);
            }
            addView(childItem);
            items.add(childItem);
        }

        lastItem = new BottomNavigationItem(getContext());
        final BottomNavItem lastNavItem = navRepository.findItem("last");
        lastItem.setNavItem(lastNavItem, editMode);
        lastItem.setColors(editMode ? disabledColor : checkedColor, editMode ? disabledColor : uncheckedColor);
        if ("last".equals(checkedType)) {
            lastItem.setChecked(true, true);
        }
        addView(lastItem);

        // register click listeners
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this::onItemClicked);
        }
        // Run after all items are added, so the width share counts every visible item.
        updateItemWidths();
    }

    private void onItemClicked(View v) {

        BottomNavigationItem itemView = (BottomNavigationItem) v;

        String navKey = itemView.getNavItem().getKey();

        String nearestUrl = null;
        WebServicePOJO service;
        // nearestUrl stays null for secondary keys and for keys that UrlRouter has no service for.
        if (!BottomNavManager.secondaryKeys.contains(navKey) && (service = UrlRouter.getServiceByType(v.getContext(), navKey)) != null) {
            nearestUrl = service.getPrimaryBaseUrl();
        }

        // The state before the click; this method does not toggle the item, and the listener
        // decides what to select.
        final boolean selectedNow = itemView.isChecked();

        // itemListener is assigned in setEditMode.
        itemListener.onNavItemChanged(navKey, nearestUrl, selectedNow);

        if (tracker != null) {
            tracker.trackBottomNavItemClick(itemView.getNavItem().getTitle(), selectedNow);
        }
    }

    /**
     * Sets the edit mode and the click listener, then updates the items.
     *
     * @param editMode - whether the items are shown in edit mode
     * @param listener - receives item clicks
     */
    public void setEditMode(boolean editMode, NavItemListener listener) {
        // A change of mode rebinds every slot item immediately, so each one gets the new
        // remove-icon flag; otherwise only slots whose entry changed are swapped, with animation.
        boolean refresh = editMode != this.editMode;

        itemListener = listener;
        this.editMode = editMode;

        // Entering edit mode keeps the bar visible however the content scrolls.
        setForceShow(editMode);

        updateItems(refresh);
    }

    public void setScrollLocked(boolean locked) {
        if (locked) {
            // unlockAndHide clears the lock so the hide can start; the lock is set afterwards so
            // later scroll events are ignored while the bar is hidden.
            unlockAndHide();
        }
        scrollLocked = locked;
    }

    public void unlockAndHide() {
        scrollLocked = false;
        if (!isHiding) {
            animateHide(this);
        }
    }

    public void onScrolled(int dx, int dy) {
        if (scrollLocked) {
            return;
        }

        int delta = dx - dy;
        // Example: after scrolls with dx = 10 the offset is 10 and the bar is hidden; a scroll
        // with dx = -5 resets the offset to 0, giving -5, so upscrollShow is true and the bar
        // slides back.
        if ((delta > 0 && scrollOffset < 0) || (delta < 0 && scrollOffset > 0)) {
            if (!upscrollShow && !forceShow) {
                // A running slide is cancelled when the direction turns, and the cancel handlers
                // then start the opposite slide.
                animate().cancel();
            }
            scrollOffset = 0;
        }
        scrollOffset += delta;
        // Any dx of zero or less counts as a reason to show the bar.
        setUpscrollShow(scrollOffset < 0 || dx <= 0);
        if (upscrollShow || forceShow) {
            if (!isShowing) {
                animateShow(this);
            }
        } else if (scrollOffset > 0 && !isHiding) {
            animateHide(this);
        } else if (scrollOffset < 0 && !isShowing) {
            animateShow(this);
        }
    }

    /**
     * Checks again the item of the checked type, e.g. after the items were rebound.
     */
    public void refreshCheckedItem() {
        // selectType calls equals on the type, so a null type is skipped.
        if (checkedType != null) {
            selectType(checkedType);
        }
    }

    /**
     * Refreshes the item colors.
     */
    public void refreshColors() {
        // The main and last items are recoloured at once; slot items change only when their stored
        // entry differs from the one shown.
        updateItems(false);
    }

    public final void updateItems(boolean showNow) {
        mainItem.setColors(editMode ? disabledColor : checkedColor, editMode ? disabledColor : uncheckedColor);
        lastItem.setColors(editMode ? disabledColor : checkedColor, editMode ? disabledColor : uncheckedColor);

        SparseArray<String> slots = navRepository.loadSlots();

        for (int i = 0; i < items.size(); i++) {
            BottomNavigationItem itemView = items.get(i);
            BottomNavItem oldNavItem = items.get(i).getNavItem();
            BottomNavItem newNavItem = navRepository.findItem(slots.get(i));

            String oldKey = oldNavItem.getKey();
            // A slot whose stored entry no longer resolves keeps its current content.
            if ((newNavItem != null) && (showNow || !newNavItem.getKey().equals(oldKey))) {
                if (newNavItem.getKey().equals("empty")) {
                    // An "empty" placeholder uses the unchecked colour for both states.
                    itemView.setColors(uncheckedColor, uncheckedColor, showNow);
                } else {
                    itemView.setColors(checkedColor, editMode ? checkedColor : uncheckedColor, showNow);
                }
                // With showNow false the swap animates, and the new colours appear at bindContent,
                // while the item is faded out.
                itemView.applyNavItem(newNavItem, editMode, showNow);
            }
        }

        // apply change
        updateItemWidths();
    }

    public boolean selectType(String type) {
        scrollLocked = false;

        checkedType = type;
        boolean select = false;
        // Every child is cast, which relies on initItems adding only BottomNavigationItem views;
        // setChecked animates only the items whose state changes.
        for (int i = 0; i < getChildCount(); i++) {
            BottomNavigationItem item = (BottomNavigationItem) getChildAt(i);
            boolean checked = type.equals(item.getNavItem().getKey());
            item.setChecked(checked);
            // Returns true only if some item's key matches the type.
            select = select | checked;
        }
        return select;
    }

    public final void updateItemWidths() {
        int cnt = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // GONE items take no share. Example: a max width of 600 px with 5 visible items gives
            // each item 120 px.
            cnt += getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }

        int maxItemWidth = getResources().getDimensionPixelSize(R.dimen.widget_category_maxwidth);
        maxItemWidth /= cnt;

        for (int i = 0; i < getChildCount(); i++) {
            View itemView = getChildAt(i);
            if (itemView.getVisibility() == View.VISIBLE) {
                ((BottomNavigationItem) itemView).setBoundedWidth(maxItemWidth);
                itemView.requestLayout();
            }
        }
    }

    public void unlockAndShow() {
        scrollLocked = false;

        if (!isShowing) {
            animateShow(this);
        }
    }

    public final void animateHide(final View view) {
        isHiding = true;

        // Slides down by the bar's current height over 200 ms at constant speed.
        ViewPropertyAnimator animator = view.animate().translationY(view.getHeight()).setInterpolator(linearInterpolator).setDuration(200);

        animator.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                // empty
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isHiding = false;
                // The bar is set to GONE after it slides out, so it frees its layout space.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isHiding = false;
                // A cancelled hide slides the bar back in unless a show is already running.
                if (!isShowing) {
                    animateShow(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // empty
            }
        });
        animator.start();
    }

    public final void animateShow(final View view) {
        isShowing = true;
        ViewPropertyAnimator animator = view.animate().translationY(0).setInterpolator(linearInterpolator).setDuration(200);

        animator.setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible when the slide starts, so a bar that is GONE after a hide is laid
                // out before it moves up.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isShowing = false;
                // A cancelled show starts a hide unless one is already running, mirroring the
                // hide's cancel handler.
                if (!isHiding) {
                    animateHide(view);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // empty
            }
        });
        animator.start();
    }

    public void setTrackingReference(final EventTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Receives the clicked entry's key, the base URL of its service or null, and whether the item
     * was checked before the click.
     */
    public interface NavItemListener {
        void onNavItemChanged(String navKey, String nearestUrl, boolean selectedNow);
    }
}

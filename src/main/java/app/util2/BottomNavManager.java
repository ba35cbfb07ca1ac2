package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.annotation.DrawableRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.article.fragment.BaseFragment;
import app.article.fragment.WebViewFragment;
import app.article.fragment.WidgetCategoryFragment;
import app.config.UrlRouter;
import app.config.WidgetTypes;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.fragment.PushListFragment;
import pl.pelbetro.mobile.activity.fragment.ServicesListFragment;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;

/**
 * Keeps track of bottom navigation menu items and user pinned favourites
 */
public class BottomNavManager {

    /**
     * Menu entry. The icon constructor keeps the given icon; the badge constructor leaves the
     * default main tab icon.
     */
    public static class BottomNavItem {

        public final String key;
        public final String title;
        public final String shortTitle;
        @DrawableRes public int iconRes = R.drawable.ic_tabbar_main;
        public String badge = null;
        public boolean pinnable;

        public BottomNavItem(String key, String title, String shortTitle, @DrawableRes int iconRes, boolean pinnable) {
            this.key = key;
            this.title = title;
            this.shortTitle = shortTitle;
            this.iconRes = iconRes;
            this.pinnable = pinnable;
        }

        public BottomNavItem(String key, String title, String shortTitle, String badge, boolean pinnable) {
            this.key = key;
            this.title = title;
            this.shortTitle = shortTitle;
            this.badge = badge;
            this.pinnable = pinnable;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public String getShortTitle() {
            return shortTitle;
        }

        public int getIconRes() { return iconRes; }

        public String getBadge() {
            return badge;
        }

        public boolean isPinnable() {
            return pinnable;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    private static final String SLOT_0 = "slot0";
    private static final String SLOT_1 = "slot1";
    private static final String SLOT_2 = "slot2";

    /**
     * Marks a slot that is shown but has no action assigned.
     */
    private static final String DEFAULT_SLOT = "empty";

    public static final ArrayList<String> primaryKeys = new ArrayList<>(Arrays.asList(
            "main", "last", DEFAULT_SLOT
    ));
    public static final ArrayList<String> secondaryKeys = new ArrayList<>(Arrays.asList(
            "search", "push_list", "alert", "settings"
    ));

    public static BottomNavManager instance;

    /**
     * Rebuilt when the weak context has been cleared, so later prefs and DAO calls get a live
     * context.
     */
    public static synchronized BottomNavManager getInstance(Context context) {
        if (instance == null || instance.contextRef.get() == null) {
            instance = new BottomNavManager(context.getApplicationContext(), WebServiceDAO.getAllServices(context.getContentResolver()));
        }
        return instance;
    }

    public static synchronized BottomNavManager createInstance(Context context, List<WebServicePOJO> services) {
        instance = new BottomNavManager(context.getApplicationContext(), services);
        return instance;
    }

    public final WeakReference<Context> contextRef;

    /// keys for all items
    public ArrayList<String> itemKeys = new ArrayList<>();

    /// all available items
    public ArrayList<BottomNavItem> items = new ArrayList<>();

    public BottomNavManager(Context context, List<WebServicePOJO> services) {
        contextRef = new WeakReference<>(context.getApplicationContext());

        buildItems(context, services);
    }

    /**
     * An empty service list keeps the current items and leaves the slots untouched.
     */
    public final synchronized void buildItems(Context context, List<WebServicePOJO> services) {
        if (services.size() == 0) {
            return;
        }

        ArrayList<BottomNavItem> newItems = new ArrayList<>();

        String mainFullname = context.getResources().getString(R.string.bottom_navigation_first);
        newItems.add(new BottomNavItem("main", mainFullname, mainFullname, R.drawable.ic_tabbar_main35,
                isPinnable("main")));

        String emptyFullname = context.getResources().getString(R.string.bottom_navigation_empty);
        newItems.add(new BottomNavItem(DEFAULT_SLOT, emptyFullname, emptyFullname, R.drawable.ic_tabbar_no_action,
                isPinnable(DEFAULT_SLOT)));

        String lastFullname = context.getResources().getString(R.string.bottom_navigation_last);
        newItems.add(new BottomNavItem("last", lastFullname, lastFullname, R.drawable.ic_tabbar_main2,
                isPinnable("last")));

        for (WebServicePOJO service : services) {
            if (service != null && service.getType() != null && service.getVisible()) {
                newItems.add(new BottomNavItem(service.getType(),
                                               service.getFullname(),
                                               service.getShortnameOrFullname(),
                                               service.getIcon(),
                                               isPinnable(service.getType())));
            }
        }

        // Utility entries take their titles from string arrays by offset: search 0, push_list 1,
        // alert 2, settings 3. Both arrays need at least four entries, and reordering these adds
        // shifts the titles.
        int primaryCount = newItems.size();
        String[] fullnames = context.getResources().getStringArray(R.array.fragment_services_list_utils_childs);
        String[] shortnames = context.getResources().getStringArray(R.array.fragment_services_list_utils_childs_short);
        newItems.add(new BottomNavItem("search", fullnames[newItems.size() - primaryCount], shortnames[newItems.size() - primaryCount], R.drawable.ic_tabbar_search,
                isPinnable("search")));
        newItems.add(new BottomNavItem("push_list", fullnames[newItems.size() - primaryCount], shortnames[newItems.size() - primaryCount], R.drawable.ic_tabbar_historia,
                isPinnable("push_list")));
        newItems.add(new BottomNavItem("alert", fullnames[newItems.size() - primaryCount], shortnames[newItems.size() - primaryCount], R.drawable.ic_alert_white_24dp,
                isPinnable("alert")));
        newItems.add(new BottomNavItem("settings", fullnames[newItems.size() - primaryCount], shortnames[newItems.size() - primaryCount], R.drawable.ic_tabbar_settings,
                isPinnable("settings")));

        ArrayList<String> newKeys = new ArrayList<>();
        for (BottomNavItem item : newItems) {
            newKeys.add(item.getKey());
        }

        // The lists are replaced whole, never changed in place, so readers see either the old set
        // or the new one.
        items = newItems;
        itemKeys = newKeys;
        // Runs after the keys are replaced, so saved slots are checked against the new item set.
        cleanupSlots();
    }

    public synchronized BottomNavItem findItem(String key) {
        if (key == null) {
            key = DEFAULT_SLOT;
        }
        for (BottomNavItem item : items) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    public synchronized boolean isPinnable(String key) {
        // Throws on a null key. Unknown keys are looked up as services in the database.
        switch (key) {
            case "main":
            case "last":
            case DEFAULT_SLOT:
                return false;
            case "push_list":
                return true;
            case "alert":
            case "search":
            case "settings":
                return false;
            default:
                // dynamic slots
                return WebServiceDAO.isServicePinnable(contextRef.get().getContentResolver(), key);
        }
    }

    public synchronized boolean isInSlots(String serviceType) {
        // main and last always count as pinned, even though they are not stored in any slot.
        if ("main".equals(serviceType) || "last".equals(serviceType) ) {
            return true;
        }

        SharedPreferences prefs = getPrefs();

        List<String> allPinned = Arrays.asList(
                readSlot(prefs, SLOT_0),
                readSlot(prefs, SLOT_1),
                readSlot(prefs, SLOT_2)
        );
        return allPinned.contains(serviceType);
    }

    /**
     * Fills the first free slot, 0, then 1, then 2. A type that is already pinned returns true
     * without being written again. It returns false when all three slots are taken.
     */
    public synchronized boolean addSlot(String type) {
        SharedPreferences prefs = getPrefs();

        // an already pinned type counts as saved
        boolean saved = isInSlots(type);

        if (!saved) {
            String savedSlot0 = readSlot(prefs, SLOT_0);

            if (savedSlot0 == null || savedSlot0.equals(DEFAULT_SLOT)) {
                saved = writeSlot(prefs, SLOT_0, type);
            }
        }
        if (!saved) {
            String savedSlot1 = readSlot(prefs, SLOT_1);

            if (savedSlot1 == null || savedSlot1.equals(DEFAULT_SLOT)) {
                saved = writeSlot(prefs, SLOT_1, type);
            }
        }
        if (!saved) {
            String savedSlot2 = readSlot(prefs, SLOT_2);

            if (savedSlot2 == null || savedSlot2.equals(DEFAULT_SLOT)) {
                saved = writeSlot(prefs, SLOT_2, type);
            }
        }
        if (saved) {
            // Writes every slot value out, so slots still on their computed default are persisted
            // explicitly.
            rewriteSlots(prefs);
        }
        return saved;
    }

    /**
     * Clears every slot holding the type, not just the first one found.
     */
    public synchronized boolean removeSlot(String type) {
        SharedPreferences prefs = getPrefs();

        String savedSlot2 = readSlot(prefs, SLOT_2);

        boolean deleted = false;

        if (savedSlot2 != null && savedSlot2.equals(type)) {
            deleted = writeSlot(prefs, SLOT_2, DEFAULT_SLOT);
        }

        String savedSlot1 = readSlot(prefs, SLOT_1);

        if (savedSlot1 != null && savedSlot1.equals(type)) {
            deleted = writeSlot(prefs, SLOT_1, DEFAULT_SLOT);
        }

        String savedSlot0 = readSlot(prefs, SLOT_0);

        if (savedSlot0 != null && savedSlot0.equals(type)) {
            deleted = writeSlot(prefs, SLOT_0, DEFAULT_SLOT);
        }

        if (deleted) {
            rewriteSlots(prefs);
        }
        return deleted;
    }

    public synchronized SparseArray<String> loadSlots() {
        Context context = contextRef.get();

        // 0, 1, 2 bottom slots, using preferred pinnable screens or defaults at first
        SharedPreferences prefs = getPrefs();

        SparseArray<String> pinnedSlots = new SparseArray<>();

        String savedSlot = readSlot(prefs, SLOT_0);

        // Unknown or stale keys are reset to the empty slot in prefs and left out of the result
        // here; the loop below fills the gap.
        if (itemKeys.contains(savedSlot) || DEFAULT_SLOT.equals(savedSlot)) {
            pinnedSlots.put(0, savedSlot);
        } else {
            writeSlot(prefs, SLOT_0, DEFAULT_SLOT);
        }

        savedSlot = readSlot(prefs, SLOT_1);

        if (itemKeys.contains(savedSlot) || DEFAULT_SLOT.equals(savedSlot)) {
            pinnedSlots.put(1, savedSlot);
        } else {
            writeSlot(prefs, SLOT_1, DEFAULT_SLOT);
        }

        savedSlot = readSlot(prefs, SLOT_2);

        if (itemKeys.contains(savedSlot) || DEFAULT_SLOT.equals(savedSlot)) {
            pinnedSlots.put(2, savedSlot);
        } else {
            writeSlot(prefs, SLOT_2, DEFAULT_SLOT);
        }

        for (int i = 0; i < 3; ++i) {
            String type = pinnedSlots.get(i);

            if (type == null) {
                pinnedSlots.put(i, DEFAULT_SLOT);
                continue;
            }
            // Also removes a service that routing no longer knows. removeSlot writes prefs again
            // during this iteration.
            if (!secondaryKeys.contains(type) && !DEFAULT_SLOT.equals(type) && UrlRouter.getServiceByType(context, type) == null) {
                pinnedSlots.put(i, DEFAULT_SLOT);
                // notify the removal of service fragment
                removeSlot(type);
            }
        }

        return pinnedSlots;
    }

    public synchronized boolean slotsMatchStored() {
        SparseArray<String> currentSlots = loadSlots();

        List<String> currents = new ArrayList<>(currentSlots.size());

        // SparseArray keeps its keys in order, so the values come out in slot order 0, 1, 2.
        for (int i = 0; i < currentSlots.size(); ++i) {
            currents.add(currentSlots.valueAt(i));
        }

        // Compares against the computed bar defaults, not the stored values.
        return currents.equals(getSlotTypes());
    }

    public final synchronized SharedPreferences getPrefs() {
        return contextRef.get().getSharedPreferences("bottomPrefs", Context.MODE_PRIVATE);
    }

    public final synchronized String readSlot(SharedPreferences prefs, String name) {
        String defValue = null;

        // A missing key falls back to the bar default. A stored null entry is treated as absent,
        // so it also gets the default.
        if (!prefs.contains(name)) {
            defValue = defaultForSlot(name);
        }

        return prefs.getString(name, defValue);
    }

    public final synchronized boolean writeSlot(SharedPreferences prefs, String name, String slotType) {
        prefs.edit().putString(name, slotType).apply();
        return true;
    }

    public final synchronized void rewriteSlots(SharedPreferences prefs) {
        writeSlot(prefs, SLOT_0, readSlot(prefs, SLOT_0));
        writeSlot(prefs, SLOT_1, readSlot(prefs, SLOT_1));
        writeSlot(prefs, SLOT_2, readSlot(prefs, SLOT_2));
    }

    /**
     * Checks whether slots stores current nonexistent slots and removes them
     */
    public final synchronized void cleanupSlots() {
        SparseArray<String> currents = loadSlots();
        
        int countDefault = 0;
        
        for (int index = 0; index < 3; ++index) {
            String type = currents.get(index);
            // Counts slots whose service is unknown, including the empty-slot key when no service
            // is of that type.
            if (type == null || (!secondaryKeys.contains(type)
                            && UrlRouter.getServiceByType(contextRef.get(), type) == null)) {
                countDefault++;
            }
        }

        // All default - remove them
        if (currents.size() == countDefault) {
            getPrefs().edit()
                    .putString(SLOT_0, null)
                    .putString(SLOT_1, null)
                    .putString(SLOT_2, null)
                    .apply();
        }
    }

    public final synchronized String defaultForSlot(String slot) {
        final int barIndex;

        switch (slot) {
            case SLOT_0:
                barIndex = 0;
                break;
            case SLOT_1:
                barIndex = 1;
                break;
            case SLOT_2:
                barIndex = 2;
                break;
            default:
                // Unknown slot names look up bar index -1.
                barIndex = -1;
                break;
        }

        WebServicePOJO service = UrlRouter.getServiceByBarIndex(contextRef.get(), barIndex);

        return service != null ? service.getType() : DEFAULT_SLOT;
    }

    public final synchronized List<String> getSlotTypes() {
        return Arrays.asList(
                defaultForSlot(SLOT_0),
                defaultForSlot(SLOT_1),
                defaultForSlot(SLOT_2)
        );
    }

    public synchronized void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Context context = contextRef.get();

        getPrefs().registerOnSharedPreferenceChangeListener(listener);

        // Also listens to the config download prefs, so listeners react when the config is
        // refreshed.
        SharedPreferences settings = context.getSharedPreferences("configRequestLastDownloadPrefs", Context.MODE_PRIVATE);
        settings.registerOnSharedPreferenceChangeListener(listener);
    }

    public synchronized void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Context context = contextRef.get();

        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);

        SharedPreferences settigns = context.getSharedPreferences("configRequestLastDownloadPrefs", Context.MODE_PRIVATE);
        settigns.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Every type other than these three opens a web view for the given url.
     */
    public synchronized BaseFragment createFragment(String type, String url) {
        switch (type) {
            case "main":
                return WidgetCategoryFragment.newInstance(WidgetTypes.getEnabledTypes());
            case "last":
                return ServicesListFragment.newInstance();
            case "push_list":
                return PushListFragment.newInstance();
            default:
                return WebViewFragment.newInstance(url);
        }
    }
}

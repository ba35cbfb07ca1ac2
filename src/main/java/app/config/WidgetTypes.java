package app.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Widget category types shown on the home screen. The position of a type in the list is its view
 * type in WidgetCategoryAdapter (0 = news ... 13 = motto), so the order must not change.
 */
public final class WidgetTypes {

    private static final String[] TYPES = {
            "news",
            "weather",
            "upcoming_events",
            "movie_premieres",
            "tv",
            "sport_live",
            "poll",
            "report",
            "died",
            "ad",
            "upcoming_events_days",
            "slider",
            "contests_teaser",
            "motto"
    };

    private static final List<String> TYPE_LIST = Collections.unmodifiableList(Arrays.asList(TYPES));

    private WidgetTypes() {
    }

    /** Every widget type the app can show; same length and order as getEnabledTypes. */
    public static String[] getWidgetTypes() {
        return TYPES.clone();
    }

    /** The types the home screen lists, in view type order. */
    public static String[] getEnabledTypes() {
        return TYPES.clone();
    }

    public static List<String> getEnabledTypeList() {
        return TYPE_LIST;
    }
}

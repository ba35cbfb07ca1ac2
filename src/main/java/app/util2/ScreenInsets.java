package app.util2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;

/**
 * Caches screen size, density and orientation for the current orientation; getInstance rebuilds
 * the cached instance when orientation changes.
 */
public class ScreenInsets {

    public static volatile ScreenInsets instance = null;
    /**
     * Computed once per process from the first context's screen layout, then never refreshed.
     */
    public static Boolean isLargeScreen = null, isXLargeScreen = null;
    /**
     * Total RAM in MiB, or -1 until the first isLowMemoryDevice call fills it.
     */
    public static long cachedTotalMemMb = -1;

    public final int screenWidth;
    public final int screenHeight;
    public final float density;
    public final boolean portrait;

    /**
     * Measures the screen size excluding system bars.
     * @param context context
     */
    public ScreenInsets(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // On API 30+ the window bounds minus system-bar insets are used; older versions report the
        // full real display size, bars included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            int insetTypes = WindowInsets.Type.systemBars();
            // Ignoring visibility keeps the size stable whether the bars are currently shown or
            // hidden.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(insetTypes);
            metrics.widthPixels = windowMetrics.getBounds().width() - insets.right - insets.left;
            metrics.heightPixels = windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        }
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Density comes from resources, not from the metrics above, which on API 30+ only carry
        // width and height.
        density = context.getResources().getDisplayMetrics().density;
        portrait = isPortrait(context);
    }

    /**
     * Loads system bars insets from {@link android.content.SharedPreferences}.
     *
     * @param context A {@link Context}
     * @return The {@link Rect} structure containing the insets, or {@code null} if the preferences hold no
     * information about insets or it could not be parsed
     * @see #saveInsets(Context, WindowInsetsCompat, boolean)
     */
    @Nullable
    public static Rect loadInsets(@NonNull Context context) {
        boolean portrait = isPortrait(context);
        // Portrait and landscape insets are stored under separate keys, matching saveInsets.
        String key = portrait ? "insets_ver2" : "insets_hor2";
        String val = insetsPrefs(context).getString(key, null);
        if (!TextFormatter.INSTANCE.hasText(val)) {
            return null;
        }
        try {
            // Stored format is "left__top__right__bottom", e.g. "0__63__0__126"; a missing part or
            // a non-number lands in the catch and yields null.
            String[] values = val.split("__");
            return new Rect(
                    Integer.valueOf(values[0]),
                    Integer.valueOf(values[1]),
                    Integer.valueOf(values[2]),
                    Integer.valueOf(values[3])
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calculates the approximate total length of the path of the movement.
     *
     * @param event The event containing history of the touch
     * @param startX X coordinate to use as a starting point of a path
     * @param startY Y coordinate to use as a starting point of a path
     * @return The length of the path
     */
    public static float pathLength(@NonNull MotionEvent event, float startX, float startY) {
        // Only the first pointer is measured; other fingers are ignored.
        final int pointerIndex = 0;
        final int historySize = event.getHistorySize();
        float x = startX;
        float y = startY;
        float dx, dy;
        float length = 0;
        // Sums straight segments through every batched historical sample, then to the current
        // position. With start (0,0), one sample at (3,4) and current (3,8) the result is 5 + 4 =
        // 9.
        for (int i = 0; i < historySize; i++) {
            final float historicalX = event.getHistoricalX(pointerIndex, i);
            final float historicalY = event.getHistoricalY(pointerIndex, i);
            dx = historicalX - x;
            dy = historicalY - y;
            length += Math.sqrt(dx * dx + dy * dy);
            x = historicalX;
            y = historicalY;
        }
        dx = event.getX(pointerIndex) - x;
        dy = event.getY(pointerIndex) - y;
        length += Math.sqrt(dx * dx + dy * dy);
        return length;
    }

    /**
     * Converts a absolute X coordinate to a coordinate relative to the origin of a view.
     *
     * @param absoluteX An absolute X coordinate
     * @param viewLocation The location of the top left corner of the view as a int array of size 2
     * @return Relative X coordinate
     * @see View#getLocationOnScreen(int[])
     */
    public static float relativeX(float absoluteX, @NonNull int[] viewLocation) {
        return absoluteX - viewLocation[0];
    }

    /**
     * Converts a absolute Y coordinate to a coordinate relative to the origin of a view.
     *
     * @param absoluteY An absolute Y coordinate
     * @param viewLocation The location of the top left corner of the view as a int array of size 2
     * @param statusBarHeight Height of status bar, if also working in status bar's coordinates
     * @return Relative Y coordinate
     * @see View#getLocationOnScreen(int[])
     */
    public static float relativeY(float absoluteY, @NonNull int[] viewLocation, int statusBarHeight) {
        // Subtracting statusBarHeight from the view's top shifts the result down by that height,
        // e.g. absoluteY 300, view top 200, bar 50 gives 150.
        return absoluteY - (viewLocation[1] - statusBarHeight);
    }

    public static float rawRelativeX(@NonNull MotionEvent event, @NonNull int[] viewLocation) {
        return relativeX(event.getRawX(), viewLocation);
    }

    public static float rawRelativeY(@NonNull MotionEvent event, @NonNull int[] viewLocation, int statusBarHeight) {
        return relativeY(event.getRawY(), viewLocation, statusBarHeight);
    }

    public static float eventRelativeX(@NonNull MotionEvent event, @NonNull int[] viewLocation) {
        return relativeX(event.getX(0), viewLocation);
    }

    public static float eventRelativeY(@NonNull MotionEvent event, @NonNull int[] viewLocation, int statusBarHeight) {
        return relativeY(event.getY(0), viewLocation, statusBarHeight);
    }

    public static SharedPreferences insetsPrefs(Context context) {
        return context.getSharedPreferences("insets", 0);
    }

    public static ScreenInsets getInstance(Context context) {
        // The volatile field is read and replaced without locking, so two threads may each build
        // an instance; either one is equivalent.
        if (instance == null || instance.portrait != isPortrait(context)) {
            instance = new ScreenInsets(context);
        }
        return instance;
    }

    /**
     * With false returns the shorter screen side, independent of orientation.
     */
    public int getWidthOrMinSide(boolean forWidth) {
        if (forWidth) return getWidth();
        else return Math.min(getHeight(), getWidth());
    }

    public static boolean useHdThumbs(Context context) {
        return useHdThumbsOrDefault(context, true);
    }

    public static boolean useHdThumbsOrDefault(Context context, boolean def) {
        // Data Saver overrides the user preference and the default.
        if (isDataSaverOn(context)) {
            return false;
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            return preferences.getBoolean("pref_hd_thumbs", def);
        }
    }

    public static boolean isDataSaverOn(final Context context) {
        // Data Saver was introduced in Android 7.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.isActiveNetworkMetered()) {
            final int status = cm.getRestrictBackgroundStatus();
            // Data Saver counts as on for a metered network even when this app is whitelisted from
            // restrictions.
            return status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                    || status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED;
        }
        return false;
    }

    public static boolean isLowMemoryDevice(final Context context) {
        if (cachedTotalMemMb <= 0) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // 1048576 bytes per MiB. A zero result would trigger a recompute on every call.
            cachedTotalMemMb = memoryInfo.totalMem / 1048576L;
        }
        // Under 1800 MiB of total RAM counts as low memory.
        return cachedTotalMemMb < 1_800;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Context context, boolean xLarge) {
        // The first caller's configuration decides both flags for the rest of the process.
        if (isLargeScreen == null || isXLargeScreen == null) {
            int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            isLargeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
            isXLargeScreen = screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
        }
        return xLarge ? isXLargeScreen : isLargeScreen;
    }

    public static void applyInsetsListener(@NonNull Window window) {
        int flags = window.getAttributes().flags;
        // With no-limits, translucent-status or 0x08000000 set, the window extends under the bars,
        // so no insets are recorded.
        boolean imm = flags != 0 && (
                (flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0 ||
                (flags & 0x08000000) != 0 ||
                (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        if (!imm) {
            ViewCompat.setOnApplyWindowInsetsListener(window.getDecorView(), (v, insets) -> {
                // The listener removes itself, so insets are captured once per window.
                ViewCompat.setOnApplyWindowInsetsListener(v, null);
                // Insets are stored only when the top inset is positive and the bottom inset is
                // under 61 dp.
                int bottomMax = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, v.getContext().getResources().getDisplayMetrics());
                if (insets.getSystemWindowInsetTop() > 0 && insets.getSystemWindowInsetBottom() < bottomMax) {
                    saveInsets(v.getContext(), insets, isPortrait(v.getContext()));
                }
                // Falls through to default handling so the view still applies the insets.
                return ViewCompat.onApplyWindowInsets(v, insets);
            });
        }
    }

    /**
     * Clears the flags that lay the window out under the system bars, so the next insets can be
     * measured and stored again (see applyInsetsListener).
     */
    public static void resetWindowFlags(@NonNull Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        applyInsetsListener(window);
    }

    /**
     * Saves system bars insets in {@link android.content.SharedPreferences}.
     *
     * @param context A {@link Context}
     * @param insets Window insets
     * @param portrait Flag to show if the device is in portrait
     * @see #loadInsets(Context)
     */
    public static void saveInsets(@NonNull Context context, @NonNull WindowInsetsCompat insets, boolean portrait) {
        // Order must match loadInsets, which reads four "__"-separated integers as left, top,
        // right, bottom.
        String val = insets.getSystemWindowInsetLeft() + "__" + insets.getSystemWindowInsetTop() + "__" + insets.getSystemWindowInsetRight() + "__" + insets.getSystemWindowInsetBottom();
        insetsPrefs(context).edit()
                .putString(portrait ? "insets_ver2" : "insets_hor2", val)
                .apply();
    }

    public int dpToPx(float dp) {
        // Adding 0.5 rounds to nearest for positive values, e.g. 10 dp at density 2.625 is 26.75
        // and becomes 27.
        return (int) (dp * density + 0.5f);
    }

    public final int getHeight() {
        return screenHeight;
    }

    public int getWidth() {
        return screenWidth;
    }

    public boolean isPortraitCached() {
        return portrait;
    }
}

package pl.pelbetro.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import app.config.ServerConfig;
import pl.pelbetro.mobile.activity.SplashscreenActivity;
import stub.ApiServer;

/**
 * The host's part for the start command and the tests: the stand-in API server on a data folder,
 * the dev host setting that points the app at it, running the app's looper and network threads
 * until it settles, following the activities it starts, and reading what a screen shows.
 */
public final class AppHost {
    public static final Path EXAMPLE = Paths.get("stubs/data/example");
    private static Application clearedFor;

    private AppHost() {
    }

    /** Starts the stand-in server at the dev host's address (port 443 of the loopback address the
     *  run's hosts file gives it) and points the app at it. */
    public static ApiServer serve(Path data) throws Exception {
        ApiServer server = ApiServer.start(data, new InetSocketAddress(InetAddress.getByName("dev.portal.example"), 443));
        androidHttp();
        clearProcessCaches();
        // Robolectric binds no services: a bind to the speech service gets a binder of it, as Android gives one.
        shadowOf(app()).setComponentNameAndServiceForBindService(new android.content.ComponentName(app(), pl.pelbetro.mobile.integration.service.TtsService.class),
                Robolectric.buildService(pl.pelbetro.mobile.integration.service.TtsService.class).get().binder);
        ServerConfig.saveDevHost("dev", app());
        ServerConfig.loadDevHost(app());
        return server;
    }

    /** Each test gets a new application with new data folders, but classes keep their static state:
     *  caches that a process fills once (FileProvider's roots by authority, the app's request queue
     *  with its response cache, the bottom navigation's manager that holds the application weakly)
     *  are emptied, once for each application. */
    private static void clearProcessCaches() throws ReflectiveOperationException {
        if (clearedFor == app()) return;
        clearedFor = app();
        if (app.imageloader.ImageCacheManager.instance != null) {
            app.imageloader.ImageCacheManager.instance.getRequestQueue().stop();
            app.imageloader.ImageCacheManager.instance = null;
        }
        app.util2.BottomNavManager.instance = null;
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts WorkManager as the manifest's androidx.startup provider does at process start
     *  (Robolectric creates providers only when they are asked for): through WorkManagerInitializer,
     *  whose default executors are background threads. WorkManager keeps its instance in static
     *  fields that outlive a test's application, so those are cleared first. */
    public static void startWork() throws ReflectiveOperationException {
        app().getApplicationInfo().processName = app().getPackageName(); // as Android sets it; WorkManager runs work only in that process
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        new androidx.work.WorkManagerInitializer().create(app());
    }

    /** Makes HttpURLConnection what it is on Android: OkHttp's (the JDK's own differs, e.g. a flush
     *  after the response has been read throws), adding the default CookieHandler's cookies to a
     *  request's own and keeping the response's. Set once for the JVM. */
    private static void androidHttp() {
        okhttp3.Interceptor cookies = chain -> {
            java.net.CookieHandler handler = java.net.CookieHandler.getDefault();
            if (handler == null) return chain.proceed(chain.request());
            okhttp3.Request.Builder request = chain.request().newBuilder();
            for (java.util.Map.Entry<String, List<String>> header : handler.get(chain.request().url().uri(), chain.request().headers().toMultimap()).entrySet()) {
                for (String value : header.getValue()) request.addHeader(header.getKey(), value);
            }
            okhttp3.Response response = chain.proceed(request.build());
            handler.put(chain.request().url().uri(), response.headers().toMultimap());
            return response;
        };
        try {
            java.net.URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient.Builder().addInterceptor(cookies).build()));
        } catch (Error alreadySet) {
            // installed by an earlier test of this JVM
        }
    }

    /** A copy of the example data with the given files (path, then JSON text) written over it. */
    public static Path data(String... files) throws IOException {
        Path dir = Files.createTempDirectory("pelbetro-data");
        try (Stream<Path> walk = Files.walk(EXAMPLE)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path dest = dir.resolve(EXAMPLE.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dest);
                else Files.copy(p, dest);
            }
        }
        for (int i = 0; i + 1 < files.length; i += 2) {
            Path dest = dir.resolve(files[i]);
            Files.createDirectories(dest.getParent());
            Files.write(dest, files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app from its launcher and follows it to the screen after the splash. */
    public static Activity startApp() throws Exception {
        launch(new Intent(app(), SplashscreenActivity.class));
        Intent next = settle(20);
        return next == null ? null : launch(next);
    }

    /** Lets the app work (the main looper and its clock, and the real network threads) until it
     *  starts another activity or falls quiet; returns the started activity's intent, or null. */
    public static Intent settle(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            if (quiet > 40) return null;
            Thread.sleep(25);
        }
        return null;
    }

    /** Runs the app until the condition holds or the time is up; returns whether it held. */
    public static boolean until(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }

    /** The screen's name, then each visible text of its window and of any dialog shown. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        for (String t : texts(activity)) out.append("  ").append(t).append('\n');
        return out.toString();
    }

    /** The visible texts of the activity's window and of the dialogs it shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) texts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The first shown view, depth first, that passes the test. */
    public static View find(View view, Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}

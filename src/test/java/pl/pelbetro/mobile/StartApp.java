package pl.pelbetro.mobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;

import pl.pelbetro.mobile.activity.SplashscreenActivity;
import stub.ApiServer;

/**
 * The README's start command: starts the stand-in API server on a data folder, points the app's dev
 * host at it, launches SplashscreenActivity under PelbetroApplication in Robolectric, follows each
 * activity that is started and prints what each screen shows.
 * Run: mvn -B -q test -Dtest=StartApp [-Dstart.data=folder]; START_LOG=1 also prints the app's log
 * and the requests the server got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen, so the main screen lays out (and loads) every block
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean log = System.getenv("START_LOG") != null;
        if (log) ShadowLog.stream = System.out;
        ApiServer server = AppHost.serve(Paths.get(System.getProperty("start.data")));
        try {
            Intent next = new Intent(AppHost.app(), SplashscreenActivity.class);
            for (int screens = 0; next != null && screens < 6; screens++) {
                Activity activity = AppHost.launch(next);
                next = AppHost.settle(20);
                System.out.println(AppHost.screen(activity));
            }
        } finally {
            if (log) System.out.println(String.join("\n", server.requests()));
            server.stop();
        }
    }
}

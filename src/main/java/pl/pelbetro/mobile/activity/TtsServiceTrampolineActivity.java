package pl.pelbetro.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pl.pelbetro.mobile.integration.service.TtsService;

/**
 * Opened by a tap on the read-aloud notification. It hands the tap, with the extras that report
 * it, on to TtsService, which shows the article being read in an open screen or starts one, and
 * closes at once without showing anything.
 */
public class TtsServiceTrampolineActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, TtsService.class);
        intent.setAction("action_open_article_trampoline");
        intent.putExtras(getIntent());
        startService(intent);

        finish();
    }
}

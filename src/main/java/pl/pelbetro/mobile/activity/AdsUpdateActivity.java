package pl.pelbetro.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import pl.pelbetro.mobile.R;

/**
 * Shown when the classifieds need a newer version of the app: says so and links to the app's page
 * in the store.
 */
public class AdsUpdateActivity extends PelbetroActivity {

    @Override
    public String getActionBarTitle() {
        return getString(R.string.ads_update_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads_update);
        initLayoutVariables();
        initActionBar();
    }

    @Override
    public void initLayoutVariables() {
        super.initLayoutVariables();
        findViewById(R.id.activity_ads_update_button).setOnClickListener(v -> openStorePage());
    }

    private void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        // without a store app, the store's web page
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
        }
        startActivity(intent);
    }
}

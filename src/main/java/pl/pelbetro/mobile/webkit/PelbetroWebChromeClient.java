/*
 * Connects a WebView's browser-side events to the hosting activity. Page requests for file uploads
 * open system pickers, location prompts are answered from the app's permission and GPS state, and
 * load progress stops a pull-to-refresh spinner. The activity and refresh layout are reached only
 * through weak references set by updateActivityReference; until that call, or once they are
 * collected, the handlers return early, denying location and declining file choosers. The picker
 * handlers store the page's callback on the activity before launching with REQ_FILE_CHOOSER, so
 * the activity already holds the callback when the picker's result comes back.
 */
package pl.pelbetro.mobile.webkit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.config.ServerConfig;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.activity.ExternalServicesActivity;
import pl.pelbetro.mobile.activity.PelbetroActivity;
import pl.pelbetro.mobile.widgets.web.VideoEnabledWebView;

public class PelbetroWebChromeClient extends VideoEnabledWebChromeClient {

    /**
     * Starts with a null referent, so handlers bail out before updateActivityReference runs; being
     * weak, it never keeps a destroyed activity or its views in memory.
     */
    private WeakReference<ExternalServicesActivity> activityWeakReference = new WeakReference<>(null);
    private WeakReference<SwipeRefreshLayout> progressBarWeakReference = new WeakReference<>(null);

    public PelbetroWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, VideoEnabledWebView videoEnabledWebView) {
        super(activityNonVideoView, activityVideoView, null, videoEnabledWebView);
    }

    /**
     * Single-argument upload hook that accepts any file type; the callback is stored on the
     * activity before the picker is launched.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        PelbetroActivity activity = this.activityWeakReference.get();
        if (activity == null) {
            return;
        }

        activity.setFileChooserValueCallbackUri(uploadMsg);

        String chooserTitle = activity.getResources().getString( R.string.ads_pick_photo );

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Results come back to the activity under REQ_FILE_CHOOSER, shared by every picker in
        // this class.
        activity.startActivityForResult(Intent.createChooser(i, chooserTitle), PelbetroActivity.REQ_FILE_CHOOSER);

    }


    /**
     * Creates an image file with unique name
     */
    @SuppressLint("SimpleDateFormat")
    private File createImageFile(Context context) throws IOException {
        // The stamp has one-second resolution, but createTempFile appends its own random digits,
        // so two photos taken in the same second still get distinct files such as
        // img_<stamp><digits>.jpg in the configured pictures directory.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timestamp;
        File storageDir = ServerConfig.getPicturesDir(context);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
        // With no activity to ask, the origin is denied without retaining the decision, so the
        // page can ask again later.
        if (this.activityWeakReference.get() == null) {
            callback.invoke(origin, false, false);
            return;
        }
        final ExternalServicesActivity activity = this.activityWeakReference.get();
        if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            // Stores the origin and callback on the activity before the system permission dialog
            // is shown.
            activity.injectWebViewCallback( origin, callback );
            ActivityCompat.requestPermissions( activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PelbetroActivity.REQUEST_LOCATION_WEB );
            // The current request is refused at once; retain=false lets the next request from the
            // page reach this method again.
            callback.invoke( origin, false, false );
            return;
        }
        // Check whether the GPS provider is enabled.
        LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if ( locationManager != null )
        {
            boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // If GPS service isn't enabled, show a prompt to enable it.
            if ( !gpsOn )
            {
                // When GPS is off, the dialog offers the location settings screen, but the page is
                // still answered below with false, so location works only on a later request.
                AlertDialog.Builder alert = new AlertDialog.Builder( activity, R.style.AppTheme_AlertDialog );
                alert.setTitle( R.string.webview_dialog_location_enable_gps_title )
                    .setMessage( R.string.webview_dialog_location_enable_gps_msg )
                    .setCancelable( true )
                    .setPositiveButton( R.string.webview_dialog_location_enable_gps_btn_pos, (dialog, which) ->
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0 )
                    )
                    .setNegativeButton( R.string.webview_dialog_location_enable_gps_btn_neg, (dialog, which) -> {
                    });
                alert.show();
            }
            // Grants only when GPS is on, and the decision is never retained.
            callback.invoke( origin, gpsOn, false );
        }
        else
        {
            // Without a location service, the origin is denied.
            callback.invoke( origin, false, false );
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // The base handling runs first, whether or not a refresh layout is attached.
        super.onProgressChanged(view, progress);
        SwipeRefreshLayout pb = this.progressBarWeakReference.get();
        if (pb == null) {
            return;
        }

        // Only a finished load stops the pull-to-refresh spinner; intermediate progress values
        // leave it running.
        if (progress >= 100) {
            if (pb.isRefreshing()) {// If refresh animation is on then turn it off.
                pb.setRefreshing( false );
            }
        }

    }

    // Opens a chooser offering gallery/document apps and camera apps.
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        ExternalServicesActivity activity = this.activityWeakReference.get();

        if (activity == null) {
            // Returning false tells the WebView that this client will not use filePathCallback.
            return false;
        }

        // Check that the app has camera permission before showing the chooser
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without camera permission, the permission dialog is shown and the request is
            // declined; filePathCallback is not stored, so the page has to open its picker again.
            if ( ! activity.checkCameraPerm() ) {
                activity.openCameraPermDialog();
                return false;
            }
        }

        ValueCallback fileChooserValueCallbackUriArray = activity.getFileChooserValueCallbackUriArray();
        // The WebView expects each callback to be answered, so an earlier unanswered one is
        // completed with null, which cancels it, before it is replaced.
        if (fileChooserValueCallbackUriArray != null) {
            activity.getFileChooserValueCallbackUriArray().onReceiveValue( null );
        }

        String chooserTitle = activity.getResources().getString( R.string.ads_pick_photo );

        activity.setFileChooserValueCallbackUriArray( filePathCallback );

        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        //Ensure that there's a camera activity to handle the intent
        if ( captureIntent.resolveActivity( activity.getPackageManager() ) != null ) {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile( webView.getContext() );
                // Put file path in extra of an intent
                captureIntent.putExtra(chooserTitle, activity.getFileChooserPath() );
            }
            catch (IOException ex)
            {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Records the photo's path with a file: prefix on the activity, replacing any
                // earlier path.
                activity.setFileChooserPath( "file:" + photoFile.getAbsolutePath() );

                Uri photoURI = null;
                try {
                    Context context = webView.getContext();
                    // Builds a content URI through the app's FileProvider with authority
                    // <package>.fileprovider; any failure, such as an unconfigured path, falls
                    // back to a plain file URI.
                    photoURI = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".fileprovider", photoFile );
                } catch (Exception e) {
                    photoURI = Uri.fromFile(photoFile);
                }
                captureIntent.putExtra( MediaStore.EXTRA_OUTPUT, photoURI );
            } else {
                // Without a target file, camera apps are left out of the chooser.
                captureIntent = null;
            }
        }

        Intent i = new Intent( Intent.ACTION_GET_CONTENT );
        i.addCategory( Intent.CATEGORY_OPENABLE );
        i.setType("image/*");

        // Gallery matches come first, and camera matches are appended after the size is recorded.
        // For example, 2 gallery apps and 1 camera app give a list of 3, with indices 0–1 built as
        // GET_CONTENT and index 2 as IMAGE_CAPTURE carrying EXTRA_OUTPUT.
        List<ResolveInfo> listGallery = activity.getPackageManager().queryIntentActivities( i, 0 );
        // Entries below this index are gallery apps, the rest are camera apps
        final int allIntentsSize = listGallery.size();

        if ( captureIntent != null ) {
            listGallery.addAll( activity.getPackageManager().queryIntentActivities( captureIntent, 0) );
        }
        Intent[] intents = new Intent[ listGallery.size() ];

        // Each resolved activity becomes an explicit intent with its own label and icon, so the
        // chooser lists every app as a separate entry.
        for ( int c = 0; c < listGallery.size(); c++ ) {
            ResolveInfo allApp = listGallery.get(c);
            String packageName = allApp.activityInfo.packageName;

            Intent intent = new Intent();
            if ( c < allIntentsSize ) {
                intent.setAction( Intent.ACTION_GET_CONTENT );
                intent.addCategory( Intent.CATEGORY_OPENABLE );
                intent.setType( "image/*" );
            } else {
                intent.setAction( MediaStore.ACTION_IMAGE_CAPTURE );
                if ( captureIntent != null ) {
                    // Copies EXTRA_OUTPUT so that the camera writes to the prepared file.
                    intent.putExtras(captureIntent.getExtras());
                }
            }

            intent.setComponent( new ComponentName( packageName, allApp.activityInfo.name ) );
            CharSequence titleValue = allApp.loadLabel( activity.getPackageManager() );
            Intent labeledIntent = new LabeledIntent( intent, packageName, titleValue, allApp.icon );
            intents[c] = labeledIntent;
        }

        Intent chooserIntent = new Intent( Intent.ACTION_CHOOSER );
        chooserIntent.putExtra( Intent.EXTRA_TITLE, chooserTitle );
        int length = intents.length;
        // The first app becomes the chooser's main intent and the rest become extra entries; with
        // no match at all, the plain image GET_CONTENT intent is offered instead.
        if ( length > 0 ) {
            chooserIntent.putExtra( Intent.EXTRA_INTENT, intents[0] );
            if ( length > 1 ) {
                chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, Arrays.copyOfRange( intents, 1, length ));
            }
        } else {
            chooserIntent.putExtra( Intent.EXTRA_INTENT, i );
        }
        activity.startActivityForResult( chooserIntent, PelbetroActivity.REQ_FILE_CHOOSER );
        // Returning true tells the WebView that the callback is now pending on the activity.
        return true;
    }

    /**
     * Must be called with the live activity and refresh layout, and again whenever they are
     * recreated, before any handler can act.
     */
    public void updateActivityReference(ExternalServicesActivity activity, SwipeRefreshLayout progressBar) {
        this.activityWeakReference = new WeakReference<ExternalServicesActivity>(activity);
        this.progressBarWeakReference = new WeakReference<SwipeRefreshLayout>(progressBar);
    }

    /**
     * This two-argument variant ignores acceptType and always offers images only.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

        PelbetroActivity activity = this.activityWeakReference.get();
        if (activity == null) {
            return;
        }

        activity.setFileChooserValueCallbackUri(uploadMsg);

        String chooserTitle = activity.getResources().getString( R.string.ads_pick_photo );

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, chooserTitle), PelbetroActivity.REQ_FILE_CHOOSER);

    }

    /**
     * This three-argument variant overrides the base class, ignores both acceptType and capture,
     * and offers images only.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

        PelbetroActivity activity = this.activityWeakReference.get();
        if (activity == null) {
            return;
        }

        activity.setFileChooserValueCallbackUri(uploadMsg);

        String chooserTitle = activity.getResources().getString(R.string.ads_pick_photo);

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        this.activityWeakReference.get()
            .startActivityForResult(Intent.createChooser(i, chooserTitle), PelbetroActivity.REQ_FILE_CHOOSER);

    }
}

package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import app.config.ServerConfig;
import pl.pelbetro.mobile.activity.AlertActivity;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.integration.service.AlertUploadService;
import pl.pelbetro.mobile.widgets.alert.ReportTagLayout;
import stub.ApiServer;

/** The reader's report form (AlertActivity) and its upload (AlertUploadService) to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ReportFormTest {
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
    private ApiServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void sendsReportWithMessageEmailAndTwoPhotos() throws Exception {
        // Quality 100 makes the service send each photo's own bytes, so the server's copy can be compared.
        server = AppHost.serve(AppHost.data("config.json", config().replace("\"quality\": 80", "\"quality\": 100")));
        AlertActivity form = openForm();
        Uri first = photo(form, "pierwsze.jpg", Color.RED), second = photo(form, "drugie.jpg", Color.BLUE);
        byte[] firstBytes = bytes(form, first), secondBytes = bytes(form, second);
        pick(form, first, second);
        assertEquals(2, form.attachmentAdapter.getAttachments().size());

        form.contentEdit.setText("Korek na skrzyżowaniu, nie działa sygnalizacja.");
        form.emailEdit.setText("jan@example.pl");
        tag(form, "Drogi").performClick();
        form.sensitiveSwitch.performClick();
        form.rulesSwitch.performClick();
        form.sendButton.performClick();
        AlertUploadService service = runUploadService();
        assertTrue(AppHost.until(30, () -> !server.received("upload/finish").isEmpty()));
        Intent page = AppHost.settle(10);
        // Once the service is done, its notification says the report was sent.
        awaitDone(service);
        Notification done = shadowOf((NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Zgłoszenie zostało wysłane. Dziękujemy!", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Map<String, String> init = server.received("upload/init").get(0);
        assertEquals("Korek na skrzyżowaniu, nie działa sygnalizacja.", init.get("message"));
        assertEquals("jan@example.pl", init.get("email"));
        assertEquals("1", init.get("rodo"));
        assertEquals("2", init.get("report_type")); // "korek" is a phrase of the type Utrudnienia
        assertEquals("Drogi", init.get("keywords"));
        Map<String, String> finish = server.received("upload/finish").get(0);
        assertEquals(init.get("id_report"), finish.get("id_report"));
        assertEquals(Set.of(ByteBuffer.wrap(firstBytes), ByteBuffer.wrap(secondBytes)),
                Set.of(ByteBuffer.wrap(server.uploaded(finish.get("attachments[0]"))), ByteBuffer.wrap(server.uploaded(finish.get("attachments[1]")))));
        // Sent: the form is emptied and the page of the report's type opens.
        assertEquals("", form.contentEdit.getText().toString());
        assertEquals("https://dev.portal.example/raport/utrudnienia/", page.getStringExtra("REQ_FORCED_URL"));
    }

    @Test
    public void sendsAVideoThatCannotBeCompressedAsItIs() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        AlertActivity form = openForm();
        File file = new File(ServerConfig.getPicturesDir(form), "film.mp4");
        byte[] bytes = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        Files.write(file.toPath(), bytes);
        Uri video = FileProvider.getUriForFile(form, "pl.pelbetro.mobile.fileprovider", file);
        // Robolectric's frame reader has a frame for the thumbnail only when given one (its getFrameAtTime() reads time 1).
        ShadowMediaMetadataRetriever.addFrame(form, video, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        pick(form, video);
        assertEquals(1, form.attachmentAdapter.getAttachments().size());
        form.contentEdit.setText("Film z wypadku.");
        form.rulesSwitch.performClick();
        form.sendButton.performClick();
        runUploadService();
        assertTrue(AppHost.until(30, () -> !server.received("upload/finish").isEmpty()));
        Map<String, String> finish = server.received("upload/finish").get(0);
        assertEquals(ByteBuffer.wrap(bytes), ByteBuffer.wrap(server.uploaded(finish.get("attachments[0]"))));
    }

    @Test
    public void refusesToSendWithoutContent() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        AlertActivity form = openForm();
        form.sendButton.performClick();
        List<String> toast = new ArrayList<>();
        AppHost.texts(ShadowToast.getLatestToast().getView(), toast);
        assertEquals(List.of("Wpisz treść zgłoszenia albo dodaj zdjęcie lub film."), toast);
        assertNull(shadowOf(AppHost.app()).getNextStartedService());

        // A subject alone is content: the form goes on to the next check, the terms.
        form.subjectEdit.setText("Zepsuta latarnia");
        form.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.texts(form).contains("Regulamin"));
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
    }

    @Test
    public void sharedImagesOpenTheFormAttached() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        Uri first = photo(AppHost.app(), "udostepnione.jpg", Color.GREEN), second = photo(AppHost.app(), "drugie.jpg", Color.YELLOW);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, first)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AlertActivity form = (AlertActivity) AppHost.launch(share.setComponent(handler(share)));
        // Without the media permission the share waits for it, and is attached once it is granted.
        assertEquals(0, form.attachmentAdapter.getAttachments().size());
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        shadowOf(AppHost.app()).grantPermissions(MEDIA);
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(first, form.attachmentAdapter.getAttachments().get(0).getUri());

        ArrayList<Uri> both = new ArrayList<>(List.of(first, second));
        Intent shareBoth = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, both)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        form = (AlertActivity) AppHost.launch(shareBoth.setComponent(handler(shareBoth)));
        assertEquals(2, form.attachmentAdapter.getAttachments().size());
    }

    @Test
    public void failedUploadShowsErrorAndKeepsTheReport() throws Exception {
        // The init request finds no server: nothing more is sent.
        sendFailing("/upload/init", "/upload/nowhere");
        assertTrue(server.received("upload/finish").isEmpty());
    }

    @Test
    public void finishAnsweredAsFailedKeepsTheReport() throws Exception {
        // The finish request is answered with a failure (the init route refuses an empty report).
        sendFailing("/upload/finish", "/upload/init");
        assertEquals(2, server.received("upload/init").size());
    }

    /** Sends a report without attachments with the upload URL {@code from} changed to {@code to}, and checks the error and the kept form. */
    private void sendFailing(String from, String to) throws Exception {
        server = AppHost.serve(AppHost.data("config.json", config().replace(from, to)));
        AlertActivity form = openForm();
        form.contentEdit.setText("Dziura w jezdni na moście.");
        form.rulesSwitch.performClick();
        form.sendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No attachment: the form asks, and "send without" sends.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, form.formScroll.getVisibility());
        AlertUploadService service = runUploadService();
        assertTrue(AppHost.until(30, () -> form.formScroll.getVisibility() == View.VISIBLE));
        awaitDone(service);

        assertTrue(AppHost.texts(form).contains("Nie udało się wysłać zgłoszenia."));
        assertEquals("Dziura w jezdni na moście.", form.contentEdit.getText().toString());
        assertFalse(form.isUploading);
    }

    private static String config() throws Exception {
        return Files.readString(AppHost.EXAMPLE.resolve("config.json"));
    }

    /** Starts the app, opens the form from the main screen's "alert" item and declines the location question. */
    private static AlertActivity openForm() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(MEDIA);
        WidgetCategoryActivity main = (WidgetCategoryActivity) AppHost.startApp();
        main.onNavItemChanged("alert", null, false);
        AlertActivity form = (AlertActivity) AppHost.launch(AppHost.settle(5));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return form;
    }

    /** A JPEG made here, in the app's pictures folder, as its FileProvider hands it out. */
    private static Uri photo(android.content.Context context, String name, Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        File dir = ServerConfig.getPicturesDir(context);
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return FileProvider.getUriForFile(context, "pl.pelbetro.mobile.fileprovider", file);
    }

    private static byte[] bytes(android.content.Context context, Uri uri) throws Exception {
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Taps the form's "add" item, chooses "from the device" and answers the document picker with the files. */
    private static void pick(AlertActivity form, Uri... files) throws Exception {
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(picker, filter);

        form.attachmentsRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        while (!Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) request = shadowOf(form).getNextStartedActivityForResult();
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setClipData(clip);
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private static ReportTagLayout tag(AlertActivity form, String name) {
        for (int i = 0; i < form.reportTagsLayout.getChildCount(); i++) {
            ReportTagLayout tag = (ReportTagLayout) form.reportTagsLayout.getChildAt(i);
            if (tag.getReportTagPOJO().getName().equals(name)) return tag;
        }
        throw new AssertionError("no tag " + name);
    }

    /** The activity that the system picks for a share: the one whose intent filter takes it. */
    private static ComponentName handler(Intent share) {
        return AppHost.app().getPackageManager().queryIntentActivities(share, 0).stream()
                .map(r -> new ComponentName(r.activityInfo.packageName, r.activityInfo.name))
                .filter(c -> c.getClassName().equals(AlertActivity.class.getName())).findFirst().orElseThrow();
    }

    /** Runs the upload service the form started, as the system does: onCreate, then onStartCommand on its worker thread. */
    private static AlertUploadService runUploadService() {
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(AlertUploadService.class.getName(), service.getComponent().getClassName());
        return Robolectric.buildService(AlertUploadService.class, service).create().startCommand(0, 1).get();
    }

    /** Waits until the service's worker thread has handled its intent. */
    private static void awaitDone(AlertUploadService service) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }
}

/*
 * Runs a report form where the user writes a message and subject, picks report types and tags,
 * adds photo or video attachments, can give contact details and location, and passes all of it to
 * AlertUploadService as intent extras. onCreate calls init, which restores saved state, binds
 * views and watchers, builds the attachment adapter, takes in shared media, registers a local
 * broadcast receiver for upload progress and restores stored preferences, in that order. Every
 * send path goes through trySubmit, a chain of checks in which the positive answer of each
 * blocking dialog calls trySubmit again, so the chain restarts from the top. While resumed, the
 * activity reloads a report config every two minutes to refresh server messages and tags, and
 * onPause stops that loop and stores the contact fields.
 */
package pl.pelbetro.mobile.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.google.android.flexbox.FlexboxLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import app.adapter.row.AlertAttachmentAdapter;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.EventTracker.SendPromptSource;
import app.api.ReportConfigRequest;
import app.article.fragment.AlertLogFragment;
import app.config.ServerConfig;
import app.config.UrlRouter;
import app.imageloader.ImageCacheManager;
import app.ui.dialog.AlertAttachmentDialog;
import app.util2.ConnectivityHelper;
import app.util2.PhotoUtils;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.PelbetroApplication;
import pl.pelbetro.mobile.activity.webview.ServiceWebActivity;
import pl.pelbetro.mobile.activity.webview.TrafficWebActivity;
import pl.pelbetro.mobile.adapter.recycler.RecyclerAdapterUtils;
import pl.pelbetro.mobile.integration.service.AlertUploadService;
import pl.pelbetro.mobile.model.AlertAttachment;
import pl.pelbetro.mobile.model.TtsArticle;
import pl.pelbetro.mobile.model.db.dao.ReportTypeDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleDAO;
import pl.pelbetro.mobile.model.pojo.ReportConfigLivePOJO;
import pl.pelbetro.mobile.model.pojo.ReportTagPOJO;
import pl.pelbetro.mobile.model.pojo.ReportTypePOJO;
import pl.pelbetro.mobile.model.pojo.WebServicePOJO;
import pl.pelbetro.mobile.model.pojo.widget.ReportMessagePOJO;
import pl.pelbetro.mobile.model.upload.UploadConfigModel;
import pl.pelbetro.mobile.widgets.alert.ReportTagLayout;
import pl.pelbetro.mobile.widgets.alert.ReportTypeCheckBox;

/**
 * Reporting form.
 */
public class AlertActivity extends ExternalServicesActivity implements AlertAttachmentDialog.OnAttachmentSourceSelectedListener
{
    public static final String LOG_TAG = AlertActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. startReportConfigRefresh sets it to true and
     * onPause sets it to false. showUploadErrorDialog reads it, so an upload error that arrives
     * while the screen is paused shows no dialog.
     */
    public static boolean isActive = false;

    // attachment result
    private static final int CAPTURE_MEDIA_PATH = 22;
    /**
     * Request code for the video capture result. Together with CAPTURE_MEDIA_PATH (22), used for
     * photo capture, it is matched in onActivityResult.
     */
    private static final int CAPTURE_VIDEO_PATH = 21;

    /**
     * Id of the article the report refers to. It comes from the saved state or the "article_id"
     * intent extra. A value above 0 shows the news checkbox and also skips the periodic report
     * config refresh.
     */
    public int articleId = 0;
    /**
     * Read by onPrepareOptionsMenu to show or hide the send action. showUploadingView and showForm
     * flip it and then invalidate the menu.
     */
    public boolean sendVisible = true;
    /**
     * While true, typing in the content or subject field can change the selected report type
     * through selectReportTypeByPhrase. A manual click on a type sets it to false, and clearForm
     * sets it back to true.
     */
    public boolean autoSelectReportType = true;
    /**
     * Set by uploadReport to the first checked type. handleUploadFinished reads it to choose which
     * page to open after a successful send.
     */
    public ReportTypePOJO selectedReportType = null;

    /**
     * When true, onResumeFragments shows the attachment source dialog and resets the flag.
     * Permission and settings results only set it, so the dialog fragment is shown once the
     * fragments have resumed.
     */
    public boolean showAttachmentDialogOnResume = false;
    public Handler handler = null;
    /**
     * Content URI of the temporary file the camera app writes the photo into. It is saved in
     * onSaveInstanceState so it survives recreation of the activity while the camera app is open.
     * handlePictureTaken reads it, and picking files clears it.
     */
    public Uri takingPictureUri = null;
    /**
     * Receiver for changes to background data restriction, registered only on API 24+. A null
     * value means it is not registered, which keeps startReportConfigRefresh from registering it
     * twice and onPause from unregistering it twice.
     */
    public BroadcastReceiver restrictBackgroundReceiver = null;

    public ReportMessagePOJO.List messages = null; // null if messages are uninitialized or empty list if error or no messages
    public ReportTagPOJO.List tags = null; // null if tags are uninitialized or empty list if error or no tags
    /**
     * Wall-clock time in ms of the last successful config load. It starts at 0, so the first call
     * to startReportConfigRefresh sees a gap far over the interval and loads at once.
     */
    public long lastReportConfigTime = 0;
    private static final long REPORT_CONFIG_REFRESH_INTERVAL = 2 * 60 * 1000; // 2 min

    /**
     * Extends IOException, so handlers that catch IOException also catch the missing-URI and
     * failed-attachment cases thrown here.
     */
    public static class AttachmentException extends IOException
    {
    }

    /**
     * Request codes for runtime permission prompts, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 15;
    private static final int REQUEST_PERMISSION_CAMERA = 16;

    /**
     * Request codes used when opening the app's system settings page, so onActivityResult can
     * check the permission again when the user comes back.
     */
    private static final int REQUEST_OPEN_APP_SETTINGS_STORAGE = 163;
    private static final int REQUEST_OPEN_APP_SETTINGS_CAMERA = 164;

    /**
     * Request code for the document picker, handled in onActivityResult, which caps the number of
     * files added.
     */
    private static final int REQUEST_PICK_FILE = 24;

    /**
     * Handler for the delayed config reload. scheduleConfigRefresh creates it lazily and keeps at
     * most one reload pending.
     */
    public Handler refreshHandler = null;
    /**
     * Source chosen in the attachment dialog while the camera permission is being requested.
     * onRequestPermissionsResult passes it back to onAttachmentSourceSelected once the permission
     * is granted.
     */
    public Integer pendingAttachmentSource = null;

    /**
     * Time the last throttled toast was shown, used by showToast.
     */
    public long lastToastTime = 0;

    /**
     * Created in initUploadConfig. trySubmit calls isUploadPossible on it, so init must run before
     * any send.
     */
    public UploadConfigModel uploadConfig = null;

    /**
     * Each of these dialog fields is non-null while its dialog is open, which stops a second copy
     * from opening. The dialog's button and cancel callbacks set the field back to null.
     */
    public AlertDialog termsDialog = null;
    public AlertDialog sensitiveDataDialog = null;
    public AlertDialog noAttachmentsDialog = null;
    public AlertDialog networkErrorDialog = null;

    /**
     * Permission sets passed to requestPermissions. Which one is used depends on the API level,
     * and hasStoragePermission checks the same permissions.
     */
    public static final String[] CAMERA_PERMISSIONS = {
        Manifest.permission.CAMERA,
    };

    public static final String[] STORAGE_PERMISSIONS_LEGACY = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public static final String[] STORAGE_PERMISSIONS_30 = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    public static final String[] MEDIA_PERMISSIONS = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    public static String getMimeType(Uri uri, ContentResolver contentResolver) {
        String mimeType;
        // getScheme can be null for a relative URI, so it is checked before the comparison.
        if (uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimeType = contentResolver.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    // UI
    public SwitchCompat publishDataSwitch;
    /**
     * Row for consent to publish contact data. setContactFieldsVisible shows it only while the tag
     * with id 81 is selected, and onReportTagsChanged shows or hides it when tags change.
     */
    public ViewGroup publishDataRow;
    public EditText contentEdit;
    public EditText subjectEdit;
    public Switch rulesSwitch;
    public TextView termsTextView;
    public CheckBox newsCheckBox;
    public View newsDivider;
    public Button sendButton;
    public TextView phoneCallText;
    public TextView phoneCallDescText;
    public FlexboxLayout reportTypesLayout;
    public FlexboxLayout reportTagsLayout;
    public View gpsIndicatorLayout;
    public Switch gpsSwitch;
    public RecyclerView attachmentsRecycler;
    public TextView attachmentsSizeWarning;
    public AlertAttachmentAdapter attachmentAdapter;
    public RelativeLayout uploadingLayout;
    public ProgressBar uploadProgressBar;
    public TextView progressPercent;
    public TextView progressLabel;
    public View progressCompressing;
    public TextView progressMessage;
    public LinearLayout messagesContainer;
    /**
     * True from uploadReport until the service reports finish or error. On start it is recomputed
     * from the running services. It decides the navigation icon and guards handleUploadFinished
     * against running twice.
     */
    public boolean isUploading;

    // Form preferences
    public SharedPreferences prefs;
    /**
     * Scrolling container of the form. Its visibility is switched against uploadingLayout while a
     * report is being sent.
     */
    public ScrollView formScroll;
    public LinearLayout userDetailsLayout;
    public View usernameTopLabel;
    public EditText usernameEdit;
    public EditText emailEdit;
    public EditText phoneEdit;
    public Switch sensitiveSwitch;
    public ViewGroup sensitiveCheckRow;
    /**
     * Weak reference to this activity, set in startReportConfigRefresh and set to null in onPause.
     * The terms link click handler reads it.
     */
    public WeakReference<AlertActivity> activityRef;
    /**
     * Local broadcast receiver for upload status, registered in registerUploadReceiver and
     * unregistered in onDestroy.
     */
    public UploadStatusReceiver uploadReceiver;

    /**
     * Finds every form view, most of them inside formScroll, and attaches text watchers and the
     * voice-input touch handler. It runs before initListeners, initAttachments and
     * restoreFormPrefs, which all use these fields, and the watchers must already be attached when
     * restoreFormPrefs fills in stored text.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initLayoutVariables()
    {
        super.initLayoutVariables();
        formScroll = findViewById(R.id.form_layout);
        userDetailsLayout = formScroll.findViewById(R.id.alert_user_details);
        usernameEdit = formScroll.findViewById(R.id.alert_username_edit);
        usernameTopLabel = formScroll.findViewById(R.id.alert_username_on_top_of_edit);
        emailEdit = formScroll.findViewById(R.id.alert_mail_edit);
        phoneEdit = formScroll.findViewById(R.id.alert_phone_edit);
        sensitiveSwitch = formScroll.findViewById(R.id.alert_sensitive_check_switch);
        publishDataSwitch = formScroll.findViewById(R.id.alert_data_publish_check_switch);
        publishDataRow = formScroll.findViewById(R.id.data_publish_check_row);
        sensitiveCheckRow = formScroll.findViewById(R.id.alert_sensitive_check_row);
        rulesSwitch = formScroll.findViewById(R.id.alert_switch_rules);
        termsTextView = formScroll.findViewById(R.id.alert_text_terms);
        contentEdit = formScroll.findViewById(R.id.alert_content_edit);
        subjectEdit = formScroll.findViewById(R.id.alert_subject_edit);
        newsCheckBox = formScroll.findViewById(R.id.alert_checkbox_news);
        newsDivider = formScroll.findViewById(R.id.alert_checkbox_news_divider);
        sendButton = formScroll.findViewById(R.id.send_button);
        reportTypesLayout = findViewById(R.id.alert_report_types);
        reportTagsLayout = findViewById(R.id.alert_report_tags);
        // LinkMovementMethod is needed for the ClickableSpan in the terms text to get clicks.
        termsTextView.setText(buildTermsText());
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Any change to the phone number unchecks the sensitive-data switch, so consent must be
        // given again for the new contact details. It then shows or hides the consent rows
        // depending on whether any contact info is left.
        phoneEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                sensitiveSwitch.setChecked(false);
                updatePublishRowVisibility();
            }
        });

        // Does the same for email: changing it clears the sensitive consent and updates which rows
        // are shown.
        emailEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                sensitiveSwitch.setChecked(false);
                updatePublishRowVisibility();
            }
        });

        // On every edit, lowercases the whole content text and tries to pick a report type whose
        // phrases appear in it.
        final TextWatcher phraseWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectReportTypeByPhrase(s.toString().toLowerCase());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };
        contentEdit.addTextChangedListener(phraseWatcher);
        // The subject field drives the same phrase-based type selection as the content field.
        subjectEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String lower = s.toString().toLowerCase();
                selectReportTypeByPhrase(lower);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Adds a microphone drawable on the right edge of the content field only when voice
        // recognition is available. The touch listener below detects taps on it.
        if (isVoiceServiceAvailable())
        {
            Drawable voiceImage = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.voice_recognize);
            contentEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, voiceImage, null);

            contentEdit.setOnTouchListener(new View.OnTouchListener()
            {

                public final int drawableRight = 2;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Left edge of the right compound drawable, computed as field right, minus
                        // right padding, minus drawable width. Example: right 1000, padding 20,
                        // width 60 gives 920.
                        final int drawableEnd = contentEdit.getRight()
                            - contentEdit.getPaddingRight()
                            - contentEdit.getCompoundDrawables()[2].getBounds().width();

                        // Compares screen-relative rawX with the edge computed above. Any release
                        // at or past it plays a click sound.
                        if (event.getRawX() >= drawableEnd)
                        {
                            contentEdit.playSoundEffect(SoundEffectConstants.CLICK);

                            // Starts listening only when rawX is also below right minus drawable
                            // width. With the numbers above that is 920 ≤ x < 940. Returning true
                            // consumes the event there. Every other touch returns false so the
                            // EditText handles it normally.
                            if (event.getRawX() < contentEdit.getRight()
                                - contentEdit.getCompoundDrawables()[2].getBounds().width())
                            {
                                startListeningFor(contentEdit,
                                    getString(R.string.alert_voice_recognition_hint), false);
                                return true;
                            }
                        }
                    }

                    return false;
                }
            });
        }

        // Location indicator row and its switch. The switch's listener is attached in
        // initListeners.
        gpsIndicatorLayout = formScroll.findViewById(R.id.activity_alert_gps_indicator_layout);
        gpsSwitch = formScroll.findViewById(R.id.alert_switch_gps);

        // hide GPS information if there is no GPS available
        if (!hasGPS())
        {
            // The whole location row is hidden on devices without GPS, and restoreFormPrefs then
            // skips the first-run location question.
            gpsIndicatorLayout.setVisibility(View.GONE);
        }

        attachmentsRecycler = findViewById(R.id.activity_alert_attachments_recyclerview);
        attachmentsSizeWarning = findViewById(R.id.activity_alert_attachments_size_warning);

        uploadingLayout = findViewById(R.id.uploading_layout);
        uploadProgressBar = uploadingLayout.findViewById(R.id.upload_progressbar);
        progressPercent = uploadingLayout.findViewById(R.id.progress_percent);
        progressLabel = uploadingLayout.findViewById(R.id.progress_label);
        progressCompressing = uploadingLayout.findViewById(R.id.progress_compressing);
        progressMessage = uploadingLayout.findViewById(R.id.progress_message);

        messagesContainer = findViewById(R.id.activity_alert_report_message_container);

        phoneCallText = findViewById(R.id.alert_phone_call);
        phoneCallDescText = findViewById(R.id.alert_phone_call_desc);

        // Tapping the label above the username field expands the contact section.
        usernameTopLabel.setOnClickListener(this::onUsernameTopClicked);
    }

    /**
     * Shows the fields before the sensitive row. The sensitive row and the fields after it are
     * shown only if phone or email already has text. focusAccessibility is true, so the username
     * field also gets focus.
     */
    private void onUsernameTopClicked(View view)
    {
        boolean hasContact = hasContactInfo();
        setContactFieldsVisible(hasContact, true);
    }

    /**
     * Colours the fixed character range 26 to 59 of the terms string and makes it clickable, so
     * the string resource must be at least 59 characters long or setSpan throws. The rules URL is
     * read from the default shared preferences once, when the text is built. With an empty URL, a
     * click does nothing.
     */
    public final SpannableString buildTermsText()
    {
        final String text = getString(R.string.alert_terms_agreement);
        SpannableString termsText = new SpannableString(text);
        termsText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tsi_blue)), 26, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final String rulesUrl = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("rules_url", "");

        termsText.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                if ("".equals(rulesUrl))
                {
                    return;
                }

                // Opens the rules link through the weak activity reference set in
                // startReportConfigRefresh.
                UrlRouter.openLink(activityRef.get(), rulesUrl);
            }
        }, 26, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return termsText;
    }

    /**
     * Walks the children of userDetailsLayout in layout order, so that order is a rule here. Every
     * child before sensitiveCheckRow is made visible, except publishDataRow, which is skipped
     * while the video tag is not selected. The sensitive row and every child after it then take
     * the requested visibility. If sensitiveCheckRow is not a child, the first loop reaches the
     * end and the second loop does nothing.
     */
    public final void setContactFieldsVisible(boolean visible, boolean focusAccessibility)
    {
        // The top label is hidden for good once the section expands. onReportTagsChanged checks
        // that this label is GONE before it shows the publish row.
        usernameTopLabel.setVisibility(View.GONE);

        int i = 0;
        boolean hidden = false;
        for (; i < userDetailsLayout.getChildCount(); i++)
        {
            View child = userDetailsLayout.getChildAt(i);

            if (child.getId() == publishDataRow.getId()
                    && !videoTagSelected)
            {
                continue;
            }

            if (child.getId() == sensitiveCheckRow.getId())
            {
                break;
            }

            if (child.getVisibility() != View.VISIBLE)
            {
                // Records that at least one field was hidden before this call, which means the
                // form will grow. The scroll then waits for layout.
                hidden = true;
            }

            child.setVisibility(View.VISIBLE);
        }

        // Example: visible=false hides the sensitive row and every row after it, while the rows
        // before it stay shown.
        final int visibility = visible ? View.VISIBLE : View.GONE;

        sensitiveCheckRow.setVisibility(visibility);

        // Show or hide extra fields
        for (; i < userDetailsLayout.getChildCount(); i++)
        {
            userDetailsLayout.getChildAt(i).setVisibility(visibility);
        }

        if (focusAccessibility)
        {
            if (hidden)
            {
                // Scroll after a short delay, once the shown fields are laid out.
                formScroll.postDelayed(this::scrollDownAndFocusUsername, 300L);
            }
            else
            {
                // Nothing new appeared, so focus can move at once without waiting for layout.
                focusUsernameField();
            }
        }
    }

    /**
     * Scrolls the form to the bottom, then posts the focus call so it runs after the scroll.
     * Requesting focus first could make the ScrollView jump back to the field.
     */
    private void scrollDownAndFocusUsername()
    {
        formScroll.fullScroll(ScrollView.FOCUS_DOWN);

        formScroll.post(this::focusUsernameField);
    }

    /**
     * Moves focus to the username field and asks for the soft keyboard with SHOW_IMPLICIT.
     */
    public final void focusUsernameField()
    {
        usernameEdit.requestFocus();

        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        imm.showSoftInput(usernameEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Results that arrive after the activity starts finishing are dropped. A null answer hides the
     * tags and messages without scheduling another load, so polling stops until the next resume or
     * configuration change. Otherwise messages and tags are replaced, the load time is stored and
     * the next load is scheduled.
     */
    private void onReportConfigLoaded(ReportConfigLivePOJO answer)
    {
        if (this.isFinishing())
        {
            return;
        }

        if (answer == null)
        {
            reportTagsLayout.setVisibility(View.GONE);
            messagesContainer.setVisibility(View.GONE);
            return;
        }

        // If there is any message received from server, show the message
        if (answer.getMessages().size() == 0)
        {
            messages = answer.getMessages();
            updateMessages();
        }
        else
        {
            // An empty list is always applied, which hides the container. A non-empty list
            // replaces the current one only if the size differs or it lacks an element of the old
            // list. Example: old [A,B] and new [B,A] have the same size and cover each other, so
            // the order change is not redrawn.
            final ReportMessagePOJO.List tempMessages = answer.getMessages();
            if (messages == null || (messages.size() != tempMessages.size()
                    || !tempMessages.containsAll(messages)))
            {
                messages = tempMessages;
                updateMessages();
            }
        }

        // If there are any tags received from server, show frame and content
        if (answer.getTags().size() == 0)
        {
            tags = answer.getTags();
            refreshReportTags();
        }
        else
        {
            // Tags use the same compare-then-replace rule. An empty list is always applied and
            // hides the tag layout through refreshReportTags.
            final ReportTagPOJO.List tempTags = answer.getTags();
            if (tags == null || (tags.size() != tempTags.size()
                    || !tempTags.containsAll(tags)))
            {
                tags = tempTags;
                refreshReportTags();
            }
        }

        // startReportConfigRefresh uses this timestamp to work out how much of the interval is
        // left when the activity resumes.
        lastReportConfigTime = System.currentTimeMillis();

        // Schedule next refresh in 2 min.
        scheduleConfigRefresh(REPORT_CONFIG_REFRESH_INTERVAL);
    }

    /**
     * Hides server-driven content and tries again after the full interval. lastReportConfigTime is
     * not updated, so a resume that comes earlier reloads at once.
     */
    private void onReportConfigError(VolleyError error)
    {
        reportTagsLayout.setVisibility(View.GONE);
        messagesContainer.setVisibility(View.GONE);

        // Schedule next refresh in 2 min.
        scheduleConfigRefresh(REPORT_CONFIG_REFRESH_INTERVAL);
    }

    /**
     * The request is tagged "alert_activity" so onPause can cancel it while it is in flight
     * through cancelRequest with the same tag. Success and error both schedule the next load,
     * which keeps polling going.
     */
    private void loadReportConfig()
    {
        final ReportConfigRequest request = new ReportConfigRequest(answer -> {
            onReportConfigLoaded(answer);
        }, error -> {
            onReportConfigError(error);
        });
        request.setTag("alert_activity");
        ImageCacheManager.getInstance(this).addRequest(request);
    }

    /**
     * The handler is created on first use on the calling thread's looper, normally the main
     * thread. Later calls clear everything pending on it, so exactly one reload is pending after
     * each call.
     */
    public final void scheduleConfigRefresh(long delay)
    {
        if (refreshHandler == null)
        {
            refreshHandler = new Handler();
        }
        else
        {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        refreshHandler.postDelayed(() -> {
            loadReportConfig();
        }, delay);
    }

    /**
     * Recreates one ReportTagLayout per tag, so the check states of earlier tag views are not
     * carried over. tags must be non-null here, because size() is called on it.
     */
    public final void refreshReportTags()
    {
        if (reportTagsLayout == null)
        {
            return;
        }

        reportTagsLayout.removeAllViews();

        if (tags.size() > 0)
        {
            reportTagsLayout.setVisibility(View.VISIBLE);
            for (ReportTagPOJO tag : tags)
            {
                final ReportTagLayout reportTagLayout = new ReportTagLayout(reportTagsLayout.getContext(), tag);
                reportTagLayout.setOnValueChangeListener(this::onReportTagsChanged);
                reportTagsLayout.addView(reportTagLayout);
            }
        }
        else
        {
            reportTagsLayout.setVisibility(View.GONE);
        }
    }

    public boolean videoTagSelected = false;
    /**
     * Collects the ids of all checked tags. Whether the tag with id 81 is among them decides the
     * publish-consent row. The row appears only if the contact section is already expanded,
     * meaning the top label is GONE. Clearing that tag hides the row and unchecks the switch, so
     * uploadReport sends no publication flag.
     */
    public final void onReportTagsChanged()
    {
        final ArrayList<Integer> checkedTagsIds = new ArrayList<Integer>();
        for (int i = 0; i < reportTagsLayout.getChildCount(); i ++)
        {
            final ReportTagLayout child = (ReportTagLayout) reportTagsLayout.getChildAt(i);
            if (child.isChecked())
            {
                checkedTagsIds.add(child.getReportTagPOJO().getId());
            }
        }

        if (checkedTagsIds.contains(81))
        {
            videoTagSelected = true;
            if (usernameTopLabel.getVisibility() == View.GONE)
                publishDataRow.setVisibility(View.VISIBLE);
        }
        else
        {
            videoTagSelected = false;
            publishDataRow.setVisibility(View.GONE);
            publishDataSwitch.setChecked(false);
        }
    }

    /**
     * In single mode, only the clicked box ends up checked and every other box is unchecked. In
     * the other mode, the clicked box stays checked only if no other box is checked, so a last
     * selected type cannot be cleared. Example: A is checked, B is not, and the user clicks A
     * again: the count of other checked boxes is 0, so A stays checked.
     */
    public final void setReportTypeChecked(boolean singleMode, FlexboxLayout layout, ReportTypeCheckBox clicked)
    {
        if (singleMode)
        {
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                final ReportTypeCheckBox child = (ReportTypeCheckBox) layout.getChildAt(i);
                if (child == clicked)
                {
                    child.setChecked(true);
                }
                else
                {
                    child.setChecked(false);
                }
            }
        }
        else
        {
            // calculate the number of checked checkboxes
            int checked = 0;
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                final ReportTypeCheckBox child = (ReportTypeCheckBox) layout.getChildAt(i);
                if (child != clicked && child.getCheckBox().isChecked())
                {
                    checked++;
                }
            }

            clicked.setChecked(checked == 0);
        }
    }

    /**
     * Checks the switch, then resubmits after 500 ms, so the change is visible first.
     * sensitiveDataDialog stays non-null until onSensitiveAgreed runs, which keeps a second dialog
     * from opening during the delay.
     */
    private void onSensitiveDialogAgree(DialogInterface dialog, int which)
    {
        sensitiveSwitch.setChecked(true);

        // Continue after 500 ms.
        sensitiveSwitch.postDelayed(this::onSensitiveAgreed, 500L);
    }

    /**
     * Setting the field to null allows showSensitiveDialog to open the dialog again on the next
     * send.
     */
    private void onSensitiveDialogDisagree(DialogInterface dialog, int which)
    {
        sensitiveDataDialog = null;
    }

    private void onSensitiveDialogCancel(DialogInterface dialog)
    {
        sensitiveDataDialog = null;
    }

    /**
     * Resubmits through the whole chain of checks. isSensitiveOk now passes, so the terms and
     * attachment checks come next.
     */
    private void onSensitiveAgreed()
    {
        sensitiveDataDialog = null;

        trySubmit(SendPromptSource.DIALOG_SENSITIVE_AGREE);
    }

    private void onTermsDialogCancel(DialogInterface dialog)
    {
        // Dismiss only.
        termsDialog = null;
    }

    private void onTermsNegative(DialogInterface dialog, int which)
    {
        // Dismiss only.
        termsDialog = null;
    }

    /**
     * Same pattern as the sensitive dialog: check the rules switch, wait 500 ms, then resubmit.
     * termsDialog stays set until onTermsAgreed runs.
     */
    private void onTermsPositive(DialogInterface dialog, int which)
    {
        rulesSwitch.setChecked(true);

        // Continue after 500 ms.
        rulesSwitch.postDelayed(this::onTermsAgreed, 500L);
    }

    private void onTermsAgreed()
    {
        termsDialog = null;

        trySubmit(SendPromptSource.DIALOG_TERMS_AGREE);
    }

    /**
     * A manual choice turns off phrase-based auto-selection until clearForm runs. The box's
     * checked state at click time decides between exclusive selection (unchecked) and the
     * keep-at-least-one rule (checked).
     */
    private void onReportTypeClicked(ReportTypeCheckBox reportTypeBox, FlexboxLayout layout, View view)
    {
        autoSelectReportType = false;
        final boolean clear = !reportTypeBox.isChecked();
        setReportTypeChecked(clear, layout, (ReportTypeCheckBox) view);
    }

    /**
     * Without storage permission, only the permission request happens here. After a grant,
     * onRequestPermissionsResult sets showAttachmentDialogOnResume and the dialog opens in
     * onResumeFragments.
     */
    private void onAddAttachmentClicked(View view)
    {
        if (!hasStoragePermission())
        {
            requestStoragePermission();
        }
        else
        {
            final AlertAttachmentDialog attachmentDialogFragment = new AlertAttachmentDialog();
            attachmentDialogFragment.show(getSupportFragmentManager(), "AlertAttachmentDialog");
        }
    }

    /**
     * Source 0 opens the document picker, 1 takes a photo and 2 records a video; other values do
     * nothing. The source is stored before the switch so that, after a camera permission prompt,
     * onRequestPermissionsResult can replay the same choice. Tracking is recorded only after the
     * picker or camera has been started.
     */
    @Override
    public void onAttachmentSourceSelected(final int source)
    {
        final EventTracker application = (EventTracker) getApplication();
        final boolean hasCamera = androidx.core.content.ContextCompat.checkSelfPermission(AlertActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        pendingAttachmentSource = source;

        switch (source)
        {
        case 0:
            {
                openFilePicker();

                application.trackReportMediaAction(EventTracker.AttachmentSource.PICK_FROM_DEVICE, false);
                break;
            }
        case 1:
            {
                // The camera sources return without tracking when the permission is missing. The
                // grant path calls this method again with the stored source.
                if (!hasCamera)
                {
                    androidx.core.app.ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, REQUEST_PERMISSION_CAMERA);
                    return;
                }

                startCameraCapture();

                application.trackReportMediaAction(EventTracker.AttachmentSource.TAKE_PHOTO, false);
                break;
            }

        case 2:
            {
                if (!hasCamera)
                {
                    androidx.core.app.ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, REQUEST_PERMISSION_CAMERA);
                    return;
                }

                startVideoCapture();

                application.trackReportMediaAction(EventTracker.AttachmentSource.RECORD_VIDEO, false);
                break;
            }
        }
    }

    /**
     * Calls setContactFieldsVisible only when the wanted visibility differs from the sensitive
     * row's current one, so typing into a field that is already visible does no relayout. Example:
     * typing the first character of an email switches the sensitive row from GONE to VISIBLE, and
     * later characters change nothing. focusAccessibility is false, so there is no scrolling here.
     */
    public final void updatePublishRowVisibility()
    {
        final boolean hasContactInfo = hasContactInfo();
        final int visibility = hasContactInfo ? View.VISIBLE : View.GONE;

        if (visibility != sensitiveCheckRow.getVisibility())
        {
            setContactFieldsVisible(hasContactInfo, false);
        }
    }

    /**
     * A null or empty list clears and hides the container. If the number of views equals the
     * number of messages, each view's tag is compared with the message title at the same index.
     * Only a full match skips the rebuild. Any difference in count or title rebuilds every view.
     */
    public final void updateMessages()
    {
        if (messages == null || messages.size() == 0)
        {
            messagesContainer.setVisibility(View.GONE);
            messagesContainer.removeAllViews();
            return;
        }

        if (messagesContainer.getChildCount() == messages.size())
        {
            // Check if messages on screen are equal to messages fetched from API.
            boolean changed = false;
            for (int i = 0; i < messagesContainer.getChildCount(); i++)
            {
                final View child = messagesContainer.getChildAt(i);

                // Views for messages with no title or colour have no tag, so they count as
                // changed.
                final String childText = (String) child.getTag();
                if (childText != null && childText.equals(messages.get(i).getTitle()))
                {
                    continue;
                }

                changed = true;
                break;
            }

            if (!changed)
            {
                // Messages on screen are equal to messages fetched from API, skip updating.
                return;
            }
        }

        messagesContainer.removeAllViews();
        messagesContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < messages.size(); i++)
        {
            View v = createMessageView(messages.get(i), inflater);
            messagesContainer.addView(v);
        }
    }

    /**
     * Inflates one message view. Literal backslash-n sequences in the title become real line
     * breaks. Color.parseColor throws IllegalArgumentException for colour strings it cannot parse.
     * A message without a title and text colour, or without a background colour, hides the whole
     * container, not only its own view. Only complete messages get their title as the view tag
     * that updateMessages compares.
     */
    public final View createMessageView(ReportMessagePOJO messagePOJO, LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.report_message_item_view, messagesContainer, false);
        TextView messageTextView = view.findViewById(R.id.report_message_item_text_view);

        if (messagePOJO.getTitle() != null && messagePOJO.getTextColor() != null)
        {
            messageTextView.setText(messagePOJO.getTitle().replace("\\n", "\n"));
            messageTextView.setTextColor(Color.parseColor(messagePOJO.getTextColor()));
            view.setTag(messagePOJO.getTitle());
        }
        else
        {
            messagesContainer.setVisibility(View.GONE);
        }

        if (messagePOJO.getBackgroundColor() != null)
        {
            view.setBackgroundColor(Color.parseColor(messagePOJO.getBackgroundColor()));
        }
        else
        {
            messagesContainer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Resets the form after a successful upload. It clears the content text and attachments, turns
     * auto-selection back on and reselects the default report type. Contact fields stay as they
     * are.
     */
    public final void clearForm()
    {
        contentEdit.setText("");
        attachmentAdapter.clearAttachments();
        autoSelectReportType = true;
        selectDefaultReportType();
    }

    /**
     * Shows the network error dialog at once if uploading is not possible. trySubmit checks the
     * same condition again before every send.
     */
    public final void initUploadConfig()
    {
        uploadConfig = new UploadConfigModel(getApplicationContext());
        if (!uploadConfig.isUploadPossible())
        {
            // Display error dialog
            showNetworkError();
        }
    }

    /**
     * Shows a back arrow while uploading and the home-as-up icon otherwise. updateNavigationIcon
     * applies this after the view switches.
     */
    @Override
    public int getActionBarIconRes()
    {
        return isUploading ? R.drawable.ic_back_arrow : R.drawable.ic_home_as_up_white_48dp;
    }

    @Override
    public String getActionBarTitle()
    {
        return getTitle().toString();
    }

    /**
     * @param items_layout Layout which contains toggle buttons and is subject for update
     *                     every time when layout configuration changes
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void populateReportTypes(final FlexboxLayout items_layout)
    {
        // Rebuilds the report type boxes from the types stored through ReportTypeDAO. The right
        // margin is the layout's own left margin, the bottom margin is twice that, and the left
        // and top margins are 2 dp in pixels. Example: left margin 16 px at density 3 gives right
        // 16, bottom 32, left and top 6. After all boxes are added, the default type is checked.
        items_layout.removeAllViews();
        final ReportTypePOJO.List reportTypes = ReportTypeDAO.getList(getContentResolver());

        if (reportTypes.size() > 0)
        {
            items_layout.setVisibility(View.VISIBLE);

            final int childLeftMargin = ((ViewGroup.MarginLayoutParams)
                    items_layout.getLayoutParams()).leftMargin;

            final int toggleMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getResources().getDisplayMetrics());

            for (ReportTypePOJO reportType : reportTypes)
            {
                final ReportTypeCheckBox reportTypeBox = createReportTypeBox(reportType, items_layout);
                final ViewGroup.MarginLayoutParams layoutParams =
                        new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = childLeftMargin;
                layoutParams.bottomMargin = childLeftMargin * 2;
                layoutParams.leftMargin = toggleMargin;
                layoutParams.topMargin = toggleMargin;

                // Each box's click goes through onReportTypeClicked, which also turns off
                // phrase-based auto-selection.
                reportTypeBox.setOnClickListener(view -> onReportTypeClicked(reportTypeBox, items_layout, view));

                items_layout.addView(reportTypeBox, layoutParams);
            }

            selectDefaultReportType();
        }
        else
        {
            items_layout.setVisibility(View.GONE);
        }
    }

    public final ReportTypeCheckBox createReportTypeBox(ReportTypePOJO reportType, FlexboxLayout items_layout)
    {
        final ReportTypeCheckBox box = new ReportTypeCheckBox(items_layout.getContext());
        box.setReportType(reportType);
        return box;
    }

    /**
     * Selects report type checkbox with server flag 'default'
     * or first available report type if none was marked.
     */
    public final void selectDefaultReportType()
    {
        // Returns early while the layout is missing or still empty, since selection needs boxes to
        // exist.
        if (reportTypesLayout == null)
        {
            return;
        }

        if (reportTypesLayout.getChildCount() == 0)
        {
            return;
        }

        // Example: types A (default false), B (default true) and C (default true) leave B checked
        // and A and C unchecked, and C's default flag is set to false on its model. Boxes whose
        // type or default flag is null are skipped and keep their current state.
        boolean hasAnyDefault = false;
        boolean first = true;
        for (int i = 0; i < reportTypesLayout.getChildCount(); i++)
        {
            final ReportTypeCheckBox child = (ReportTypeCheckBox) reportTypesLayout.getChildAt(i);

            final ReportTypePOJO reportType = child.getReportType();

            if (reportType == null || reportType.getDefault() == null)
            {
                continue;
            }

            if (reportType.getDefault() && first)
            {
                first = false;
                hasAnyDefault = true;
                child.setChecked(true);
            }
            else if (reportType.getDefault())
            {
                // Second one with default flag, remove to prevent ambiguity.
                child.setChecked(false);
                // Changes the shared ReportTypePOJO, so later calls and selectReportTypeByPhrase
                // see only one default.
                reportType.setDefault(false);
            }
            else
            {
                child.setChecked(false);
            }
        }

        // If no type is marked default, the first box's type is marked default and checked, so
        // later calls select it directly.
        if (!hasAnyDefault && reportTypesLayout.getChildAt(0) != null)
        {
            ReportTypeCheckBox child = (ReportTypeCheckBox) reportTypesLayout.getChildAt(0);
            if (child.getReportType() != null)
            {
                child.getReportType().setDefault(true);
                child.setChecked(true);
            }
        }
    }

    // Pick images or videos from the device
    public final void openFilePicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "image/*",
            "video/*"
        });
        boolean multiplyPick = ServerConfig.getMaxRetries() > 1;
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiplyPick);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    // Picture taken from Camera
    public final void startCameraCapture()
    {
        // Skips the capture with a toast when no app can handle the capture intent. Otherwise it
        // creates a temporary JPEG in the pictures directory from ServerConfig, exposes it through
        // FileProvider and passes it as EXTRA_OUTPUT. The result comes back under
        // CAPTURE_MEDIA_PATH and is read from takingPictureUri rather than from the result intent.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(this.getPackageManager()) == null)
        {
            ToastHelper.INSTANCE.showShortResource(this, R.string.alert_no_photo_app);
            return;
        }

        // The time in ms makes the prefix unique per shot, and createTempFile also adds its own
        // random part to the name.
        final String imageName = "exampleapp_" + System.currentTimeMillis();

        // Create the File where the photo should go
        File photoFile = null;
        try
        {
            photoFile = File.createTempFile(imageName, ".jpg",
                    ServerConfig.getPicturesDir(this));
        }
        catch (IOException ex)
        {
            // Error occurred while creating the File
        }

        // Continue only if the File was successfully created
        if (photoFile == null)
        {
            ToastHelper.INSTANCE.showShortResource(this, R.string.alert_file_add_error);
            return;
        }

        // The authority is the package name plus ".fileprovider", and it must match a FileProvider
        // declared for this app, otherwise getUriForFile throws.
        takingPictureUri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".fileprovider",
                photoFile);

        // The write-grant flag lets the camera app write into the app-private file behind this
        // URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, takingPictureUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(intent, CAPTURE_MEDIA_PATH);
    }

    // Video taken from Camera
    public final void startVideoCapture()
    {
        // EXTRA_VIDEO_QUALITY 1 asks for high quality. The camera app returns the recorded video's
        // URI in the result intent, which handleVideoRecorded reads.
        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(intent, CAPTURE_VIDEO_PATH);
        }
        else
        {
            ToastHelper.INSTANCE.showShortResource(this, R.string.alert_no_video_app);
        }
    }

    /**
     * Adds each selected URI as a picture or video depending on its MIME type. It first asks the
     * ContentResolver and falls back to the file extension through getMimeType. A failure for one
     * file does not stop the rest, and a batch shows at most one error toast.
     */
    @SuppressLint("WrongConstant")
    public final void handleFilesAdded(Intent data, HashSet<Uri> fileAddedSet, int requestCode)
    {
        Log.i(LOG_TAG, "onFileAdded requestCode:" + requestCode);
        final ArrayList<AlertAttachment> attachments = new ArrayList<>();

        // Exceptions are caught on a file-by-file basis
        boolean alreadyDisplayedToast = false;

        for (final Uri uri : fileAddedSet)
        {
            try
            {
                if (uri == null)
                {
                    throw new AttachmentException();
                }
                AlertAttachment alertAttachment = null;
                String mimeType = getContentResolver().getType(uri);
                if(mimeType == null){
                    mimeType = getMimeType(uri, getContentResolver());
                }
                // Keeps only the read and write grant bits of the result intent. Example: a result
                // carrying read plus persistable flags leaves just the read bit, which
                // takePersistableUriPermission accepts.
                final int takeFlags = data.getFlags() & (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                grantUriPermission(getPackageName(), uri, takeFlags);
                // Not every URI can be persisted, and takePersistableUriPermission throws for
                // those. The failure is ignored, so the attachment is still added with the
                // temporary grant.
                try {
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                } catch (Exception e) {}
                if (mimeType == null) {
                    throw new AttachmentException();
                }
                // A substring match, so any MIME type containing "image" counts as a picture. Both
                // branches clear takingPictureUri, so an earlier capture URI is not reused.
                if (mimeType.contains("image"))
                {
                    takingPictureUri = null;

                    alertAttachment = addPictureAttachment(uri);
                    attachments.add(alertAttachment);
                }
                else if (mimeType.contains("video"))
                {
                    takingPictureUri = null;

                    alertAttachment = addVideoAttachment(uri);
                }
                else
                {
                    // Neither a picture nor a video
                    throw new AttachmentException();
                }
            }
            catch (final Exception e)
            {
                if (!alreadyDisplayedToast)
                {
                    final String attachError = getResources().getString(
                            R.string.alert_file_add_error);

                    ToastHelper.INSTANCE.showShort(this, attachError);
                }

                alreadyDisplayedToast = true;
            }
        }
    }

    /**
     * The recorded video's URI comes from the result intent. A missing URI and an attachment
     * failure both end in the video error toast, because AttachmentException extends IOException.
     */
    public final void handleVideoRecorded(Intent data)
    {
        try
        {
            if (data.getData() == null)
            {
                throw new AttachmentException();
            }
            final Uri videoUri = data.getData();
            Log.i(LOG_TAG, "onMovieRecorded videoUri:" + videoUri);
            addVideoAttachment(videoUri);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            final String attachError = getResources().getString(
                    R.string.alert_video_save_error);

            ToastHelper.INSTANCE.showLong(this, attachError);
        }
    }

    /**
     * Adds the photo the camera wrote to takingPictureUri, then tries to copy it to the gallery
     * with PhotoUtils. The confirmation toast appears only when that copy returns a non-null
     * result. A failed copy is silent and keeps the attachment. Only a missing URI or a failed
     * attachment shows the error toast.
     */
    public final void handlePictureTaken()
    {
        Log.i(LOG_TAG, "onPictureTaken takingPictureUri:" + takingPictureUri);
        try
        {
            if (takingPictureUri == null)
            {
                throw new AttachmentException();
            }

            addPictureAttachment(takingPictureUri);

            try
            {
                final boolean hasSavedImage = PhotoUtils.INSTANCE.saveImageToGallery(this, takingPictureUri) != null;
                if (!hasSavedImage)
                {
                    return;
                }
            }
            catch (IOException e)
            {
                // Saving picture in gallery failed.
                return;
            }

            ToastHelper.INSTANCE.showLongResource(this, R.string.alert_save_attachment_confirm);
        }
        catch (AttachmentException e)
        {
            ToastHelper.INSTANCE.showLongResource(this, R.string.alert_picture_save_error);
        }
    }

    /**
     * Runs only while auto-selection is on. Boxes without a tag, the default type and types
     * without phrases are skipped. Otherwise the lowercased text is searched for each phrase as a
     * substring, and the first type with a match is checked exclusively and ends the search. After
     * each candidate that does not match, the default type is selected again. Example: "fire on
     * the road" with types Default, Traffic ("road") and Fire ("fire") skips Default, then matches
     * Traffic, checks it and stops.
     */
    public final void selectReportTypeByPhrase(String content)
    {
        if (!autoSelectReportType)
        {
            return;
        }

        for (int i = 0; i < reportTypesLayout.getChildCount(); i++)
        {
            final ReportTypeCheckBox child = (ReportTypeCheckBox) reportTypesLayout.getChildAt(i);

            if (child.getTag() == null)
            {
                continue;
            }

            final ReportTypePOJO reportType = child.getReportType();
            if (reportType.getDefault() != null && reportType.getDefault())
            {
                // Skip default one.
                continue;
            }

            if (reportType.getPhrases() == null)
            {
                continue;
            }

            boolean ok = false;
            for (String phrase : reportType.getPhrases())
            {
                // Once a phrase matches, ok stays true for the remaining phrases of the same type.
                if (content.contains(phrase) || ok)
                {
                    ok = true;
                }
            }

            if (ok)
            {
                setReportTypeChecked(true, reportTypesLayout, child);

                // Report Type found
                break;
            }

            selectDefaultReportType();
        }
    }

    /**
     * Builds a picture attachment from the URI, creates a square thumbnail sized by
     * alert_attachment_item_size and adds it to the adapter. IOException is rethrown as
     * AttachmentException. attachmentAdapter must already exist, which the order in init ensures
     * before handleSendIntent.
     */
    public final AlertAttachment addPictureAttachment(Uri uri) throws AttachmentException
    {
        try
        {
            final AlertAttachment alertAttachment = new AlertAttachment(getContentResolver(), uri,
                    22);

            alertAttachment.generateThumb(this, getResources()
                    .getDimensionPixelSize(R.dimen.alert_attachment_item_size));

            attachmentAdapter.addAttachment(alertAttachment);

            return alertAttachment;
        }
        catch (IOException e)
        {
            throw new AttachmentException();
        }
    }

    /**
     * Same steps as addPictureAttachment with the video kind constant. Any IOException from
     * reading or thumbnailing becomes AttachmentException.
     */
    public final AlertAttachment addVideoAttachment(Uri uri) throws AttachmentException
    {
        try
        {
            final AlertAttachment alertAttachment = new AlertAttachment(getContentResolver(), uri,
                    11);

            alertAttachment.generateThumb(this, getResources()
                    .getDimensionPixelSize(R.dimen.alert_attachment_item_size));

            attachmentAdapter.addAttachment(alertAttachment);

            return alertAttachment;
        }
        catch (IOException e)
        {
            throw new AttachmentException();
        }
    }

    /**
     * Does nothing while the activity is finishing or while a sensitive dialog is already showing.
     * The field stays non-null until a button or cancel callback clears it.
     */
    public final void showSensitiveDialog()
    {
        if (isFinishing())
        {
            return;
        }

        // Should not display more than one dialog.
        if (sensitiveDataDialog != null)
        {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        builder
                .setTitle(R.string.alert_sensitive_dialog_title)
                .setMessage(R.string.alert_sensitive_data_check)
                .setCancelable(true)
                .setOnCancelListener(this::onSensitiveDialogCancel)
                .setPositiveButton(R.string.alert_sensitive_dialog_positive,
                        this::onSensitiveDialogAgree)
                .setNegativeButton(R.string.alert_sensitive_dialog_negative,
                        this::onSensitiveDialogDisagree);

        sensitiveDataDialog = builder.show();
    }

    /**
     * Stays quiet while a terms dialog or a sensitive-data dialog is already open, so the user
     * answers the sensitive check first.
     */
    public final void showTermsDialog()
    {
        if (termsDialog != null || isFinishing())
        {
            return;
        }

        // Should not show terms dialog if sensitive data check is displayed.
        if (sensitiveDataDialog != null)
        {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        builder
                .setTitle(R.string.alert_terms_dialog_title)
                .setMessage(buildTermsText())
                .setCancelable(true)
                .setOnCancelListener(this::onTermsDialogCancel)
                .setPositiveButton(R.string.alert_sensitive_dialog_positive,
                        this::onTermsPositive)
                .setNegativeButton(R.string.alert_sensitive_dialog_negative,
                        this::onTermsNegative);

        termsDialog = builder.show();
        // The message TextView exists only after show(). It needs LinkMovementMethod for the rules
        // link inside the dialog to be clickable.
        if (termsDialog != null && termsDialog.findViewById(android.R.id.message) != null)
        {
            TextView messageTextView = termsDialog.findViewById(android.R.id.message);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Tries to save and send a report
     * - Checks sensitive and terms agreements if necessary
     * - Validates if content in EditTexts and attachments is fulfilled
     */
    public final void trySubmit(SendPromptSource source)
    {
        // The checks run in a fixed order: network, content, report type, sensitive consent,
        // terms, GPS readiness, attachments. Each blocking dialog resubmits from the top. Example:
        // email entered, sensitive switch and terms off: the sensitive dialog appears, agreeing
        // resubmits, the terms dialog appears, agreeing resubmits again and the send goes ahead.
        hideKeyboard();

        // Show information about no internet connection
        if (!uploadConfig.isUploadPossible())
        {
            showNetworkError();
            return;
        }

        if (!hasContent())
        {
            // No data to be send
            showToast(R.string.alert_empty_form_error);
            return;
        }

        // Does not block. When zero or several types are checked, the default type is selected
        // instead and sending goes on.
        if (!hasSingleReportType())
        {
            selectDefaultReportType();
        }

        if (!isSensitiveOk())
        {
            showSensitiveDialog();
            return;
        }

        if (!isTermsAccepted())
        {
            showTermsDialog();
            return;
        }

        // Location was requested but both coordinates are still exactly 0, which counts as no fix
        // yet. The dialog lets the user send without location.
        if (getGPSRequested() && getLatitudeInitial() == 0 && getLongitudeInitial() == 0)
        {
            showGPSNotReadyDialog();
            return;
        }

        // A report without attachments needs an explicit choice. The negative button of that
        // dialog sends the report anyway.
        if (attachmentAdapter.getAttachments().size() == 0)
        {
            showNoAttachmentsDialog();
            return;
        }

        // Proceed with sending.
        uploadReport(source);
        // Switches the screen to the progress view. The upload receiver then drives the progress
        // widgets.
        showUploadingView();
        // Storing the contact fields and switches on every send lets restoreFormPrefs fill them in
        // next time.
        saveFormPrefs();
    }

    public final void showNoAttachmentsDialog()
    {
        if (isFinishing())
        {
            return;
        }

        if (noAttachmentsDialog != null)
        {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        builder
                .setTitle(R.string.alert_no_attachments_dialog_title)
                .setCancelable(true)
                .setMessage(R.string.alert_no_attachments_dialog_message)
                .setPositiveButton(R.string.alert_no_attachments_dialog_positive,
                        this::onNoAttachmentsPositive)
                .setNegativeButton(R.string.alert_no_attachments_dialog_negavite,
                        this::onNoAttachmentsNegative)
                .setOnCancelListener(this::onNoAttachmentsCancel);

        noAttachmentsDialog = builder.show();
    }

    /**
     * Opens the attach flow instead of sending. Without storage permission, the permission grant
     * later opens the source dialog through showAttachmentDialogOnResume.
     */
    private void onNoAttachmentsPositive(DialogInterface dialog, int which)
    {
        if (!hasStoragePermission())
        {
            noAttachmentsDialog = null;
            requestStoragePermission();
        }
        else
        {
            final AlertAttachmentDialog attachmentDialogFragment = new AlertAttachmentDialog();
            attachmentDialogFragment.show(getSupportFragmentManager(), "AlertAttachmentDialog");

            noAttachmentsDialog = null;
        }
    }

    private void onNoAttachmentsNegative(DialogInterface dialog, int which)
    {
        // Dismiss only.
        noAttachmentsDialog = null;

        // Continue sending
        uploadReport(SendPromptSource.DIALOG_NO_ATTACHMENTS);
        // This path skips trySubmit, since every other check passed right before the dialog was
        // shown.
        showUploadingView();
        saveFormPrefs();
    }

    private void onNoAttachmentsCancel(DialogInterface dialog)
    {
        // Dismiss only
        noAttachmentsDialog = null;
    }

    /**
     * Builds the service intent. Text fields always go in; other extras are added only when they
     * apply. The service is started as a foreground service on API 26+, which obliges it to call
     * startForeground soon. isUploading is set to true, and the send is tracked with the text
     * lengths and the attachment counts by type.
     */
    public final void uploadReport(SendPromptSource source)
    {
        final String author = getTrimmedUtf8Text(usernameEdit).trim();
        final String email = getTrimmedUtf8Text(emailEdit).trim();
        final String phone = getTrimmedUtf8Text(phoneEdit).trim();
        final String message = getTrimmedUtf8Text(contentEdit).trim();
        final String subject = getTrimmedUtf8Text(subjectEdit).trim();

        final Intent service = new Intent(this, AlertUploadService.class)
                .putExtra("EXTRA_AUTHOR", author)
                .putExtra("EXTRA_EMAIL", email)
                .putExtra("EXTRA_PHONE", phone)
                .putExtra("EXTRA_MESSAGE", message)
                .putExtra("EXTRA_SUBJECT", subject);

        // The article link is sent only when the news checkbox is checked and an article id is
        // present.
        if (newsCheckBox.isChecked() && articleId > 0)
        {
            service.putExtra("EXTRA_NEWS", articleId);
        }

        if (sensitiveSwitch.isChecked())
        {
            // Extra flag 1 means consent to process the entered contact details.
            service.putExtra("EXTRA_GDPR_AGREEMENT", 1);
        }

        if (attachmentAdapter.getAttachments().size() > 0)
        {
            service.putParcelableArrayListExtra("EXTRA_ATTACHMENT_LIST",
                    attachmentAdapter.getAttachments());
        }

        if (getGPSRequested())
        {
            service.putExtra("EXTRA_LOC_LAT", getLatitudeInitial());
            service.putExtra("EXTRA_LOC_LNG", getLongitudeInitial());
            service.putExtra("EXTRA_LOC_ACC", getAccuracyInitial());
        }

        if (publishDataSwitch.isChecked())
        {
            service.putExtra("EXTRA_CONTACT_PUBLICATION", 1);
        }

        // Sends the names, not the ids, of every checked tag. The list is added, even if empty,
        // whenever any tag view exists.
        if (reportTagsLayout != null && reportTagsLayout.getChildCount() > 0)
        {
            final ArrayList<String> checkedTags = new ArrayList<String>();
            for (int i = 0; i < reportTagsLayout.getChildCount(); i ++)
            {
                final ReportTagLayout child = (ReportTagLayout) reportTagsLayout.getChildAt(i);
                if (child.isChecked())
                {
                    checkedTags.add(child.getReportTagPOJO().getName());
                }
            }

            service.putExtra("EXTRA_REPORT_TAG", checkedTags);
        }

        // Sends the id of the first checked box that has a type and remembers that type for
        // handleUploadFinished. If no box is checked, 0 is sent.
        if (reportTypesLayout != null && reportTypesLayout.getChildCount() > 0)
        {
            int reportTypeSelected = 0;
            for (int i = 0; i < reportTypesLayout.getChildCount(); i ++)
            {
                final ReportTypeCheckBox child = (ReportTypeCheckBox) reportTypesLayout.getChildAt(i);
                if (child.isChecked())
                {
                    ReportTypePOJO reportType = child.getReportType();
                    if (reportType != null)
                    {
                        reportTypeSelected = reportType.getId();
                        selectedReportType = reportType;
                        break;
                    }
                }
            }

            service.putExtra("EXTRA_REPORT_TYPE", reportTypeSelected);
        }

        // Use a foreground service on 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(service);
        }
        else
        {
            startService(service);
        }

        isUploading = true;

        final androidx.core.util.Pair<Integer, Integer> photosVideos = attachmentAdapter.countByType();
        getGATrackingInterface().trackReportSendingParams(source,
                articleId, message.length(), author.length(), email.length(), phone.length(),
                photosVideos.first, photosVideos.second, getGPSRequested(), false);
    }

    /**
     * Returns the text of the given field re-encoded as UTF-8.
     *
     * @param textEdit EditText to process
     * @return text of the field
     */
    public final String getTrimmedUtf8Text(EditText textEdit)
    {
        // Encodes the text to UTF-8 bytes and decodes them with the platform default charset,
        // which is UTF-8 on Android. No whitespace is removed here; callers call trim() on the
        // result.
        return new String(textEdit.getText().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Registers the receiver for upload actions
     * and resolves the uploading state.
     */
    public final void registerUploadReceiver()
    {
        // Listens only for the five local action strings. isUploading is taken from whether
        // AlertUploadService is currently running, so reopening the screen during an upload shows
        // progress. applyInitialState, which runs after this in init, depends on that value.
        uploadReceiver = new UploadStatusReceiver();
        IntentFilter intentFilter = new IntentFilter("ACTION_START");
        intentFilter.addAction("ACTION_UPDATE");
        intentFilter.addAction("ACTION_ERROR");
        intentFilter.addAction("ACTION_FINISHING");
        intentFilter.addAction("ACTION_FINISH");

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, intentFilter);
        isUploading = isUploadServiceRunning();
    }

    /**
     * Resolves possible scenario after receiving intents from AlertUploadService
     * State information and feedback from user
     */
    public class UploadStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Intents without an action are ignored, and an action not in the switch does nothing.
            final String action = intent.getAction();
            if (action == null)
            {
                return;
            }

            switch (action)
            {
                case "ACTION_START":
                {
                    handleUploadStart();
                    break;
                }
                case "ACTION_UPDATE":
                {
                    handleUploadProgress(intent);
                    break;
                }
                case "ACTION_FINISHING":
                {
                    handleUploadFinishing();
                    break;
                }
                case "ACTION_FINISH":
                {
                    handleUploadFinished();
                    break;
                }
                case "ACTION_ERROR":
                {
                    handleUploadError(intent);
                    break;
                }
            }
        }

        /**
         * Ignored once the activity is finishing. Otherwise it shows the result text from the
         * service in an error dialog and brings the form back so the user can retry.
         */
        public final void handleUploadError(Intent intent)
        {
            if (AlertActivity.this.isFinishing())
            {
                // Ignore event if activity is finishing.
                return;
            }

            final String result = intent.getStringExtra("EXTRA_RESULT");
            showUploadErrorDialog(result);
            isUploading = false;
            showForm();
        }

        /**
         * Returns at once if isUploading is already false, so a repeated finish broadcast does not
         * clear the form twice. After the success toast, it stops if the screen is not active. If
         * the activity was started for a result by TrafficWebActivity, it returns
         * RESULT_ALERT_SENT and finishes. Otherwise it opens the "report" web service page, if one
         * exists.
         */
        public final void handleUploadFinished()
        {
            if (!isUploading)
            {
                // Upload was already finished.
                return;
            }

            isUploading = false;
            clearForm();
            showForm();

            ToastHelper.INSTANCE.showLongResource(AlertActivity.this, R.string.alert_finish);

            if (!PelbetroApplication.isScreenActive())
            {
                return;
            }

            if (AlertActivity.this.getCallingActivity() != null)
            {
                final String callingActivityName = AlertActivity.this.getCallingActivity().getClassName();
                if (callingActivityName.equals(TrafficWebActivity.class.getName()))
                {
                    // If activity called from TrafficWebActivity, just finish
                    // activity and reload TrafficWebActivity
                    AlertActivity.this.setResult(TrafficWebActivity.RESULT_ALERT_SENT);
                    AlertActivity.this.finish();
                    return;
                }
            }

            final WebServicePOJO responseService = UrlRouter.getServiceByType(AlertActivity.this,
                    "report");
            if (responseService != null)
            {
                final String link;
                // Uses the selected type's own URL when it has text. Otherwise the users' reports
                // link is built from the service's primary base URL.
                if (selectedReportType != null
                        && TextFormatter.INSTANCE.hasText(selectedReportType.getUrl()))
                {
                    link = selectedReportType.getUrl();
                } else {
                    link = TrafficWebActivity.prepareUsersReportsLink(responseService.getPrimaryBaseUrl());
                }
                final Intent reportLink = ServiceWebActivity.createIntent(AlertActivity.this, responseService, link);
                AlertActivity.this.startActivity(reportLink);
            }
        }

        /**
         * An indeterminate bar and an empty percent while the service finishes the send.
         */
        public final void handleUploadFinishing()
        {
            uploadProgressBar.setIndeterminate(true);
            progressLabel.setText(R.string.alert_finishing);
            progressPercent.setText("");
            progressCompressing.setVisibility(View.GONE);
        }

        /**
         * A missing percent extra counts as 0, and 42 is shown as "42%". Any update makes the bar
         * determinate again. INVISIBLE rather than GONE keeps the compressing row's space, so the
         * layout does not jump between updates.
         */
        public final void handleUploadProgress(Intent intent)
        {
            final int progressPercentValue =
                    intent.getIntExtra("EXTRA_PROGRESS_PERCENT", 0);

            final boolean isCompressing = intent.getBooleanExtra("EXTRA_COMPRESS", false);
            final boolean isVideoCompressing =
                    intent.getBooleanExtra("EXTRA_VIDEO_COMPRESSING",
                            false);

            if (uploadProgressBar.isIndeterminate())
            {
                uploadProgressBar.setIndeterminate(false);
            }

            uploadProgressBar.setProgress(progressPercentValue);
            progressPercent.setText(String.valueOf(progressPercentValue).concat("%"));
            final String label = !isVideoCompressing ?
                    getResources().getString(R.string.alert_compressing_image)
                    : getResources().getString(R.string.alert_compressing_video);
            progressMessage.setText(label);
            progressCompressing.setVisibility(isCompressing ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Resets the progress view to a determinate bar and hides the compressing row.
         */
        public final void handleUploadStart()
        {
            uploadProgressBar.setIndeterminate(false);
            progressLabel.setText(R.string.alert_progress);
            progressCompressing.setVisibility(View.GONE);
        }
    }

    /**
     * Blank author, email or phone are stored as null, and putString with null removes the key, so
     * restoreFormPrefs finds nothing for them. Besides each send, it runs on every onPause.
     */
    public final void saveFormPrefs()
    {
        final SharedPreferences.Editor editor = prefs.edit();

        String authorText = usernameEdit.getText().toString();
        String emailText = emailEdit.getText().toString();
        String phoneText = phoneEdit.getText().toString();

        if (!TextFormatter.INSTANCE.hasText(authorText))
        {
            authorText = null;
        }

        if (!TextFormatter.INSTANCE.hasText(emailText))
        {
            emailText = null;
        }

        if (!TextFormatter.INSTANCE.hasText(phoneText))
        {
            phoneText = null;
        }

        editor
                .putString("author_key", authorText)
                .putString("email_key", emailText)
                .putString("phone_key", phoneText)
                .putBoolean("loc_key", getGPSRequested())
                .putBoolean("sensitive_key", sensitiveSwitch.isChecked())
                .putBoolean("terms_key", rulesSwitch.isChecked())
                .apply();
    }

    /**
     * Refills the contact fields, the two switches and the location choice from this activity's
     * preferences, then builds the report type boxes.
     */
    public final void restoreFormPrefs()
    {
        // Restore contents.

        boolean hasAnyEntry = false;
        boolean hasContactInfo = false;
        final String author = prefs.getString("author_key", null);
        final String email = prefs.getString("email_key", null);
        final String phone = prefs.getString("phone_key", null);
        final boolean noLocPref = !prefs.contains("loc_key");
        final boolean locPref = prefs.getBoolean("loc_key", false);
        final boolean sensitive = prefs.getBoolean("sensitive_key", false);
        final boolean rules = prefs.getBoolean("terms_key", false);

        // The author alone counts as an entry but not as contact info. It expands the section
        // without showing the sensitive row.
        if (TextFormatter.INSTANCE.hasText(author))
        {
            usernameEdit.setText(author);
            hasAnyEntry = true;
        }

        if (TextFormatter.INSTANCE.hasText(email))
        {
            emailEdit.setText(email);
            hasAnyEntry = true;
            hasContactInfo = true;
        }

        if (TextFormatter.INSTANCE.hasText(phone))
        {
            phoneEdit.setText(phone);
            hasAnyEntry = true;
            hasContactInfo = true;
        }

        // The switches are restored after setText, because the email and phone watchers uncheck
        // the sensitive switch whenever those fields change.
        sensitiveSwitch.setChecked(sensitive);
        rulesSwitch.setChecked(rules);

        if (hasAnyEntry)
        {
            setContactFieldsVisible(hasContactInfo, false);
        }

        // Handle GPS preferences

        if (hasGPS())
        {
            // On first run ask whether to use location.
            if (noLocPref)
            {
                // The first-run location dialog. Every answer, including cancel, stores loc_key,
                // so the question is asked only once.
                final AlertDialog.Builder gpsEnableDialogBuilder = new AlertDialog.Builder(this,
                        R.style.AppTheme_AlertDialog);
                gpsEnableDialogBuilder
                        .setTitle(R.string.alert_enable_gps_title)
                        .setMessage(R.string.alert_enable_gps_first_run_text)
                        .setCancelable(true)
                        .setOnCancelListener(this::onGpsDialogCancel)
                        .setPositiveButton(R.string.alert_enable_gps_first_run_positive,
                                this::onGpsFirstRunPositive)
                        .setNegativeButton(R.string.alert_enable_gps_first_run_negative,
                                this::onGpsFirstRunNegative);
                gpsEnableDialogBuilder.show();
            }
            else if (locPref)
            {
                // Else turn on if it was turned on before.

                setGPSRequested(true);
            }
        }

        // The report type boxes are built last, and this also selects the default type.
        populateReportTypes(reportTypesLayout);
    }

    /**
     * Stores the answer so later runs restore it, then applies it right away.
     */
    private void onGpsFirstRunPositive(DialogInterface dialog, int which)
    {
        saveLocationPreference(true);
        setGPSRequested(true);
    }

    private void onGpsFirstRunNegative(DialogInterface dialog, int which)
    {
        saveLocationPreference(false);
        setGPSRequested(false);
    }

    private void onGpsDialogCancel(DialogInterface dialog)
    {
        // Treat cancel as disabled.
        saveLocationPreference(false);
        setGPSRequested(false);
    }

    /**
     * Stores only the location choice, which restoreFormPrefs uses to decide whether to ask again.
     */
    public final void saveLocationPreference(boolean enabled)
    {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("loc_key", enabled);
        editor.apply();
    }

    /**
     * The adapter receives the restored attachments (null on a fresh start) and the size warning
     * view it updates. The list scrolls horizontally. The adapter's click callback starts the
     * add-attachment flow.
     */
    public final void initAttachments(ArrayList<AlertAttachment> restoredAttachments)
    {
        attachmentAdapter =
                new AlertAttachmentAdapter(AlertActivity.this, attachmentsSizeWarning, restoredAttachments);

        attachmentsRecycler.setLayoutManager(new RecyclerAdapterUtils.LinearLayoutAwareLayoutChildrenManager(this, LinearLayoutManager.HORIZONTAL, false));
        attachmentsRecycler.addItemDecoration(new RecyclerAdapterUtils.SpacingItemDecoration(this, false));
        attachmentsRecycler.setAdapter(attachmentAdapter);

        attachmentAdapter.setClickListener(this::onAddAttachmentClicked);
    }

    public final void initListeners()
    {
        // The application object is cast to EventTracker for tracking calls.
        final EventTracker application = (EventTracker) AlertActivity.this.getApplication();

        sendButton.setOnClickListener(this::onSendButtonClicked);

        gpsSwitch.setOnCheckedChangeListener(this::onGpsSwitchChanged);

        // Dials the number shown in the call text after removing every non-digit, for example "(0)
        // 12-34" becomes "01234". ACTION_DIAL only opens the dialer, so no call permission is
        // needed. The pick is tracked with whether content or attachments already exist.
        View.OnClickListener phoneCallListener = (view) ->
        {
            application.trackReportPhoneCallPicked(contentEdit.getText().length() > 0,
                    attachmentAdapter.getAttachments().size() > 0);

            final String phone = phoneCallText.getText().toString().replaceAll("[^0-9]", "");

            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        };

        phoneCallText.setOnClickListener(phoneCallListener);
        phoneCallDescText.setOnClickListener(phoneCallListener);

        // onPause clears this handler's pending callbacks.
        handler = new Handler();
    }

    /**
     * Preferences come from getPreferences, a file private to this activity. They must be set
     * before init, because restoreFormPrefs reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = getPreferences(MODE_PRIVATE);

        setContentView(R.layout.activity_alert);

        init(savedInstanceState);

        AlertLogFragment.attachTo((RelativeLayout) findViewById(R.id.activity_alert_layout), getSupportFragmentManager());
    }

    /**
     * The order is required. restoreState sets articleId and takingPictureUri. The views must
     * exist before listeners and the adapter are attached. The adapter must exist before shared
     * media is added. The receiver sets isUploading before applyInitialState reads it. Stored text
     * is restored only after its watchers are attached.
     */
    public final void init(Bundle savedInstanceState)
    {
        final ArrayList<AlertAttachment> restoredAttachments = restoreState(savedInstanceState);

        initLayoutVariables();

        initListeners();

        initAttachments(restoredAttachments);

        handleSendIntent();

        initActionBar();

        registerUploadReceiver();

        applyInitialState();

        restoreFormPrefs();

        initUploadConfig();
    }

    /**
     * Saved state takes priority, restoring the article id, the pending camera URI and the
     * attachment list. On a fresh start the article id comes from the intent extras, if it is not
     * already set.
     */
    public final ArrayList<AlertAttachment> restoreState(Bundle savedInstanceState)
    {
        ArrayList<AlertAttachment> restoredAttachments = null;

        if (savedInstanceState != null)
        {
            articleId = savedInstanceState.getInt("article_id", 0);
            takingPictureUri = savedInstanceState.getParcelable("taking_pic_uri");

            restoredAttachments = savedInstanceState.getParcelableArrayList("attachments_list");
        }
        else
        {
            if (articleId <= 0)
            {
                Bundle args = getIntent().getExtras();
                articleId = args != null ? args.getInt("article_id", 0) : 0;
            }
        }
        return restoredAttachments;
    }

    /**
     * Shows the progress view right away when an upload is already running, and loads the article
     * title when an article id is present.
     */
    public final void applyInitialState()
    {
        if (isUploading)
        {
            showUploadingView();
        }

        if (articleId > 0)
        {
            loadArticleTitle();
        }
    }

    public final boolean isTermsAccepted()
    {
        return rulesSwitch.isChecked();
    }

    /**
     * The news checkbox is shown and pre-checked only when a non-empty title is found for
     * articleId. Its text is the message resource followed by the title in double quotes.
     */
    public final void loadArticleTitle()
    {
        final String articleTitle = ArticleDAO.getArticleTitleById(getContentResolver(), articleId);
        if (TextFormatter.INSTANCE.hasText(articleTitle))
        {
            newsCheckBox.setVisibility(View.VISIBLE);
            newsDivider.setVisibility(View.VISIBLE);

            String checkBoxDescription = getResources().getString(R.string.alert_checkbox_msg)
                    .concat(" \"")
                    .concat(articleTitle)
                    .concat("\"");

            newsCheckBox.setText(checkBoxDescription);
            newsCheckBox.setChecked(true);
        }
    }

    /**
     * The send button below the form goes into the same chain of checks as the toolbar action,
     * with its own tracking source.
     */
    private void onSendButtonClicked(View view)
    {
        trySubmit(SendPromptSource.BUTTON_BELOW_FORM);
    }

    /**
     * Flips the requested location state on each change of the switch instead of reading
     * isChecked. onLocationEnabled and onLocationDisabled set the switch from code, which also
     * reaches this listener whenever the checked state really changes.
     */
    private void onGpsSwitchChanged(CompoundButton button, boolean isChecked)
    {
        setGPSRequested(!getGPSRequested());
    }

    /**
     * Hides the form and shows the upload progress.
     * The action bar is invalidated.
     */
    public final void showUploadingView()
    {
        // With sendVisible false, the send action disappears once the menu is invalidated.
        sendVisible = false;
        formScroll.setVisibility(View.GONE);
        uploadingLayout.setVisibility(View.VISIBLE);

        supportInvalidateOptionsMenu();
        updateNavigationIcon();
    }

    /**
     * Shows the form again and brings back the send action and the home-as-up icon.
     */
    public final void showForm()
    {
        sendVisible = true;

        formScroll.setVisibility(View.VISIBLE);

        uploadingLayout.setVisibility(View.GONE);

        supportInvalidateOptionsMenu();
        updateNavigationIcon();
    }

    /**
     * Matches the running services by AlertUploadService's class name. On newer platform versions
     * getRunningServices lists only this app's own services, which is enough for this check.
     */
    public final boolean isUploadServiceRunning()
    {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (AlertUploadService.class.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The toolbar can be missing, so the icon is updated only when it exists.
     */
    public final void updateNavigationIcon()
    {
        if (getToolbar() != null)
        {
            getToolbar().setNavigationIcon(getActionBarIconRes());
        }
    }

    /**
     * Only phone or email count as contact info; the username does not.
     */
    public final boolean hasContactInfo()
    {
        boolean hasContact = false;
        if (TextFormatter.INSTANCE.hasText(phoneEdit.getText().toString()))
        {
            hasContact = true;
        }
        if (TextFormatter.INSTANCE.hasText(emailEdit.getText().toString()))
        {
            hasContact = true;
        }
        return hasContact;
    }

    /**
     * Consent is needed only when contact info was entered. Without it, the check always passes.
     */
    public final boolean isSensitiveOk()
    {
        final boolean hasContactInfo = hasContactInfo();

        if (hasContactInfo)
        {
            return sensitiveSwitch.isChecked();
        }
        else
        {
            return true;
        }

    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE count as shares. Without storage permission it
     * only asks for it, and the permission result or the return from settings calls this method
     * again. Items whose MIME type is unknown or not image/video are skipped without a message.
     */
    public final void handleSendIntent()
    {
        if (!isShareIntent())
        {
            return;
        }

        if (!hasStoragePermission())
        {
            requestStoragePermission();
            return;
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()))
        {
            final ArrayList<Uri> imageUris =
                    getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris == null)
            {
                return;
            }

            // Each failing shared item shows its own error toast, unlike the picker path, which
            // shows one per batch.
            for (Uri currentUri : imageUris)
            {
                String mimeType = getContentResolver().getType(currentUri);
                if (mimeType == null)
                {
                    continue;
                }

                try
                {
                    if (mimeType.startsWith("image/"))
                    {
                        addPictureAttachment(currentUri);
                    }
                    else if (mimeType.startsWith("video/"))
                    {
                        addVideoAttachment(currentUri);
                    }
                }
                catch (final Exception e)
                {

                    final String attachError = getResources().getString(
                            R.string.alert_file_add_error);

                    ToastHelper.INSTANCE.showShort(this, attachError);
                }
            }
        }
        else if (Intent.ACTION_SEND.equals(getIntent().getAction()))
        {
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri == null)
            {
                return;
            }

            String mimeType = getContentResolver().getType(imageUri);
            if (mimeType == null)
            {
                return;
            }

            try
            {
                if (mimeType.startsWith("image/"))
                {
                    addPictureAttachment(imageUri);
                }
                else if (mimeType.startsWith("video/"))
                {
                    addVideoAttachment(imageUri);
                }
            }
            catch (final Exception e)
            {

                final String attachError = getResources().getString(
                        R.string.alert_file_add_error);

                ToastHelper.INSTANCE.showShort(this, attachError);
            }
        }
    }

    /**
     * Reads the current intent, which onNewIntent replaces, so a later share is recognized too.
     */
    public final boolean isShareIntent()
    {
        return getIntent() != null
                && (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
                    || Intent.ACTION_SEND.equals(getIntent().getAction()));
    }

    /**
     * API 33+ needs both media read permissions. API 30 to 32 needs only external read. Older
     * versions need read and write.
     */
    public final boolean hasStoragePermission()
    {
        final boolean storagePermission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            storagePermission = androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Don't request android.permission.WRITE_EXTERNAL_STORAGE on 11+
            storagePermission = androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            storagePermission = androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return storagePermission;
    }

    /**
     * Asks for the same set of permissions that hasStoragePermission checks on the current API
     * level, all with REQUEST_PERMISSION_STORAGE.
     */
    public final void requestStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            Log.i(LOG_TAG, "requestStoragePermission 33+" );
            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    MEDIA_PERMISSIONS,
                    REQUEST_PERMISSION_STORAGE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            Log.i(LOG_TAG, "requestStoragePermission 30+" );
            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    STORAGE_PERMISSIONS_30,
                    REQUEST_PERMISSION_STORAGE);
        }
        else
        {
            Log.i(LOG_TAG, "requestStoragePermission legacy <30" );
            androidx.core.app.ActivityCompat.requestPermissions(
                    this,
                    STORAGE_PERMISSIONS_LEGACY,
                    REQUEST_PERMISSION_STORAGE);
        }
    }

    /**
     * Shown after storage permission is denied. Its positive button opens the app settings page,
     * and the result is checked again in onActivityResult.
     */
    public final void showStoragePermissionDenied()
    {
        final AlertDialog.Builder noPermissionDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        noPermissionDialogBuilder
                .setTitle(R.string.dialog_no_permission_title)
                .setMessage(R.string.dialog_no_permission_storage_msg)
                .setPositiveButton(R.string.dialog_no_permission_btn_pos,
                        this::openAppSettingsForStorage)
                .setNegativeButton(R.string.dialog_no_permission_btn_neg,
                        (dialog, which) -> {
                        });
        noPermissionDialogBuilder.show();
    }

    /**
     * The "package:" URI opens this app's details page in the system settings.
     */
    private void openAppSettingsForStorage(DialogInterface dialog, int which)
    {
        // Open the app details page
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_OPEN_APP_SETTINGS_STORAGE);
    }

    public final void showCameraPermissionDenied()
    {
        final AlertDialog.Builder noPermissionDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        noPermissionDialogBuilder
                .setTitle(R.string.dialog_no_permission_title)
                .setMessage(R.string.dialog_no_permission_photo_msg)
                .setPositiveButton(R.string.dialog_no_permission_btn_pos,
                        this::openAppSettingsForCamera)
                .setNegativeButton(R.string.dialog_no_permission_btn_neg,
                        (dialog, which) -> {
                        });
        noPermissionDialogBuilder.show();
    }

    private void openAppSettingsForCamera(DialogInterface dialog, int which)
    {
        // Open the app details page
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_OPEN_APP_SETTINGS_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // After returning from settings, a granted permission either queues the attachment dialog
        // or continues a pending share.
        case REQUEST_OPEN_APP_SETTINGS_STORAGE:
            {
                final boolean storagePermission = hasStoragePermission();
                if (!storagePermission)
                {
                    break;
                }

                if (!isShareIntent())
                {
                    showAttachmentDialogOnResume = true;
                }
                else
                {
                    handleSendIntent();
                }
                break;
            }
        // A camera grant in settings only reopens the source dialog. The user then picks the
        // camera source again.
        case REQUEST_OPEN_APP_SETTINGS_CAMERA:
            {
                final boolean cameraPermission =
                        androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                if (!cameraPermission)
                {
                    break;
                }
                showAttachmentDialogOnResume = true;
                break;
            }
        case REQUEST_PICK_FILE:
            {
                if (resultCode != RESULT_OK)
                {
                    break;
                }
                // Keep unique uri`s
                final HashSet<Uri> fileAddedSet = new HashSet<>();

                // i is the number of free attachment slots left under the
                // ServerConfig.getMaxRetries() cap. Example: cap 5 with 3 attached gives 2. A pick
                // of 4 files adds two, then sets no_any_files and shows the limit toast. With no
                // free slot, nothing is added.
                int i = ServerConfig.getMaxRetries() - attachmentAdapter.getAttachments().size();
                if (i <= 0)
                {
                    String mess = getResources().getString(R.string.alert_too_much_attachments);
                    ToastHelper.INSTANCE.showLong(this,
                            String.format(mess, "" + ServerConfig.getMaxRetries()));
                    break;
                }

                // Picker results can carry a single URI, a ClipData, or both. The HashSet makes
                // sure a URI present in both is added and counted once.
                final Uri singleFileUri = data.getData();
                if (singleFileUri != null)
                {
                    // Singular File selected
                    fileAddedSet.add(singleFileUri);
                    i--;
                }

                // Multiple Files selected
                final ClipData clipData = data.getClipData();
                boolean no_any_files = false;
                if (clipData != null)
                {
                    for (int curClip = 0; curClip < clipData.getItemCount(); curClip++)
                    {

                        // Null clip items are skipped without using a slot.
                        Uri uri = clipData.getItemAt(curClip).getUri();
                        if(uri == null){
                            continue;
                        }
                        if (i <= 0)
                        {
                            no_any_files = true;
                            break;
                        }

                        if (!fileAddedSet.contains(uri))
                        {
                            fileAddedSet.add(uri);
                            i--;
                        }
                    }
                }
                if (no_any_files)
                {
                    String mess = getResources().getString(R.string.alert_too_much_attachments);
                    ToastHelper.INSTANCE.showLong(this,
                            String.format(mess, "" + ServerConfig.getMaxRetries()));

                }

                handleFilesAdded(data, fileAddedSet, requestCode);

                break;
            }
        // Photo results are read from takingPictureUri, not from the intent, since the camera
        // wrote to the file it was given.
        case CAPTURE_MEDIA_PATH:
            {
                if (resultCode != RESULT_OK)
                {
                    break;
                }

                handlePictureTaken();
                break;
            }
        // Only a successful result is handled. Cancelled captures add nothing.
        case CAPTURE_VIDEO_PATH:
            {
                if (resultCode != RESULT_OK)
                {
                    break;
                }

                handleVideoRecorded(data);
                break;
            }
        default:
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Logs every grant result, then checks only the first entry of each request. A storage grant
     * queues the source dialog or resumes a pending share, and a denial offers the settings page.
     * A camera grant replays pendingAttachmentSource, which onAttachmentSourceSelected set before
     * asking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        StringBuilder grantedList = new StringBuilder();
        for (int i = 0; i < grantResults.length; i++)
        {
            grantedList.append(grantResults[i]);
            grantedList.append(" ");
        }
        Log.i(LOG_TAG, "onRequestPermissionsResult requestCode:" + requestCode + " grantedList:" + grantedList.toString().trim());

        if (requestCode == REQUEST_PERMISSION_STORAGE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (!isShareIntent())
                {
                    showAttachmentDialogOnResume = true;
                }
                else
                {
                    handleSendIntent();
                }
            }
            else
            {
                showStoragePermissionDenied();
            }
        }
        else if (requestCode == REQUEST_PERMISSION_CAMERA)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                onAttachmentSourceSelected(pendingAttachmentSource);
            }
            else
            {
                showCameraPermissionDenied();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The form counts as filled if the content, the subject or the attachments are non-empty.
     * Contact fields do not count.
     */
    public final boolean hasContent()
    {
        return TextFormatter.INSTANCE.hasText(contentEdit.getText().toString())
            || attachmentAdapter.getAttachments().size() > 0
            || TextFormatter.INSTANCE.hasText(subjectEdit.getText().toString());
    }

    /**
     * True only when exactly one box is checked and its tag is a ReportTypePOJO. Otherwise
     * trySubmit selects the default type again.
     */
    public final boolean hasSingleReportType()
    {
        if (reportTypesLayout == null || reportTypesLayout.getChildCount() == 0)
        {
            return false;
        }

        int reportTypesTotal = 0;

        for (int i = 0; i < reportTypesLayout.getChildCount(); i++)
        {
            final ReportTypeCheckBox child = (ReportTypeCheckBox) reportTypesLayout.getChildAt(i);
            if (child.isChecked()
                    && child.getTag() != null
                    && child.getTag() instanceof ReportTypePOJO)
            {
                reportTypesTotal++;
            }
        }

        return reportTypesTotal == 1;
    }

    @Override
    public boolean enableLocationFeature()
    {
        return true;
    }

    /**
     * The location callbacks only update the switch, which in turn flips the requested state
     * through onGpsSwitchChanged.
     */
    @Override
    public void onLocationDisabled()
    {
        gpsSwitch.setChecked(false);
    }

    @Override
    public void onLocationEnabled()
    {
        gpsSwitch.setChecked(true);
    }

    /**
     * setIntent is needed so isShareIntent and handleSendIntent read the new share, not the one
     * the activity was first started with.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);

        handleSendIntent();
    }

    /**
     * Shows the attachment source dialog that permission or settings results queued, now that
     * fragment transactions can be committed.
     */
    @Override
    public void onResumeFragments()
    {
        super.onResumeFragments();

        if (showAttachmentDialogOnResume)
        {
            showAttachmentDialogOnResume = false;

            final AlertAttachmentDialog attachmentDialogFragment = new AlertAttachmentDialog();
            attachmentDialogFragment.show(getSupportFragmentManager(), "AlertAttachmentDialog");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        if (id == R.id.action_send)
        {
            trySubmit(SendPromptSource.TOOLBAR_ICON);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.alert, menu);
        return true;
    }

    /**
     * Called after each supportInvalidateOptionsMenu, which hides the send action during an
     * upload.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.action_send).setVisible(sendVisible);
        return true;
    }

    /**
     * Stores the article id, the attachments and the pending camera URI under the keys
     * restoreState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("article_id", articleId);
        outState.putParcelableArrayList("attachments_list",
                attachmentAdapter.getAttachments());
        outState.putParcelable("taking_pic_uri", takingPictureUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each resume restarts the config loop, with the remaining delay counted from the last
     * successful load.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        startReportConfigRefresh();
    }

    /**
     * A configuration change also restarts the loop, which again replaces any reload that was
     * pending.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        startReportConfigRefresh();
    }

    /**
     * Marks the activity active and refreshes its weak reference. It registers the
     * background-restriction receiver once on API 24+, which updates the adapter's size warning.
     * For article reports it stops there. Otherwise it schedules a reload for the rest of the
     * two-minute interval. Example: last load 30 s ago gives 120000 − 30000 = 90000 ms. A gap at
     * or over the interval reloads at once.
     */
    public final void startReportConfigRefresh()
    {
        isActive = true;
        activityRef = new WeakReference<>(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && restrictBackgroundReceiver == null)
        {
            restrictBackgroundReceiver = new BroadcastReceiver()
            {
                @TargetApi(Build.VERSION_CODES.N)
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Update background data restriction warning.
                    if (attachmentAdapter != null)
                    {
                        attachmentAdapter.updateWarning();
                    }
                }
            };

            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

            registerReceiver(restrictBackgroundReceiver, intentFilter);
        }

        if (articleId > 0)
        {
            return;
        }

        long timeSinceLastRefresh = System.currentTimeMillis() - lastReportConfigTime;

        if (timeSinceLastRefresh < REPORT_CONFIG_REFRESH_INTERVAL)
        {
            scheduleConfigRefresh(REPORT_CONFIG_REFRESH_INTERVAL - timeSinceLastRefresh);
        }
        else
        {
            scheduleConfigRefresh(0L);
        }
    }

    /**
     * Stops pending posts and the config loop, unregisters the restriction receiver, cancels
     * in-flight config requests by their tag, and dismisses and forgets the sensitive dialog so it
     * can be shown again. Then it stores the form fields.
     */
    @Override
    public void onPause()
    {
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }

        if (refreshHandler != null)
        {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        if (restrictBackgroundReceiver != null)
        {
            unregisterReceiver(restrictBackgroundReceiver);
            restrictBackgroundReceiver = null;
        }

        isActive = false;
        activityRef = null;

        hideKeyboard();

        ImageCacheManager.getInstance(this).cancelRequest("alert_activity");

        if (sensitiveDataDialog != null && sensitiveDataDialog.isShowing())
        {
            sensitiveDataDialog.dismiss();
        }
        sensitiveDataDialog = null;

        saveFormPrefs();

        super.onPause();
    }

    /**
     * The upload receiver stays registered across pauses until here, so progress received while
     * paused still updates the views.
     */
    @Override
    public void onDestroy()
    {
        if (uploadReceiver != null)
        {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        }

        super.onDestroy();
    }

    /**
     * The positive answer requests location when the location API client is connected. Otherwise
     * it opens the system location settings. The negative answer stores "off" and turns location
     * off.
     */
    @Override
    public AlertDialog prepareEnableGPSDialog()
    {
        AlertDialog.Builder enableGPSDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        enableGPSDialogBuilder
                .setTitle(R.string.alert_enable_gps_title)
                .setMessage(R.string.alert_enable_gps_text)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_enable_gps_positive, this::onGpsEnableClicked)
                .setNegativeButton(R.string.alert_enable_gps_negative, this::onGpsDisabledNegative);
        return enableGPSDialogBuilder.show();
    }

    private void onGpsEnableClicked(DialogInterface dialog, int which)
    {
        if (isGoogleApiConnected())
        {
            setGPSRequested(true);
        }
        else
        {
            openLocationSettings();
        }
    }

    private void onGpsDisabledNegative(DialogInterface dialog, int which)
    {
        saveLocationPreference(false);
        setGPSRequested(false);
    }

    /**
     * Not cancelable, so the user must choose. Sending without location turns the request off and
     * resubmits, so the GPS readiness check passes. The negative button only closes the dialog.
     */
    @Override
    public AlertDialog prepareGPSNotReadyDialog()
    {
        AlertDialog.Builder gpsNotReadyDialogBuilder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        gpsNotReadyDialogBuilder
                .setTitle(R.string.alert_enable_gps_title)
                .setMessage(R.string.alert_gps_not_ready_text)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_gps_not_ready_positive, this::onGpsNotReadyPositive)
                .setNegativeButton(R.string.alert_gps_not_ready_negative, (dialog, which) ->
                {

                });
        return gpsNotReadyDialogBuilder.show();
    }

    private void onGpsNotReadyPositive(DialogInterface dialog, int which)
    {
        setGPSRequested(false);
        trySubmit(SendPromptSource.DIALOG_NO_GPS_YET_SEND_WITHOUT);
    }

    /**
     * Tracks voice input only when the superclass handled it. Words are runs of non-whitespace,
     * for example "open the door" counts 3, and blank text counts 0.
     */
    @Override
    public boolean onNewVoiceMatches(String newText)
    {
        final boolean handled = super.onNewVoiceMatches(newText);
        if (handled)
        {
            int words =
                    !newText.trim().isEmpty() ? newText.trim().split("\\s+").length : 0;
            // Update statistics
            getGATrackingInterface().trackReportVoiceRecognized(newText.length(), words, false);
        }
        return handled;
    }

    /**
     * Both text-to-speech overrides do nothing, so no speech layout appears on this screen.
     */
    @Override
    public void showArticleToSpeechLayout(TtsArticle m_ttsArticle, boolean hasFocus, boolean autoPlayOnClick)
    {

    }

    @Override
    public void hideArticleToSpeechLayout(boolean sendToBackground)
    {

    }

    /**
     * Shown only while the activity is resumed. The title switches to the offline variant when
     * there is no connection. The retry button, whose label is a string literal rather than a
     * resource, sends again through the whole chain of checks.
     */
    public final void showUploadErrorDialog(String result)
    {
        if (!AlertActivity.isActive)
        {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);

        int title = R.string.alert_title_error;
        if (!ConnectivityHelper.INSTANCE.isOnline(getApplicationContext()))
        {
            title = R.string.alert_title_error_offline;
        }
        builder
                .setTitle(title)
                .setMessage(result)
                .setNegativeButton(R.string.confirm, (dialog, which) ->
                {
                })
                .setPositiveButton("Wy\u015blij ponownie", (dialog, which) ->
                {
                    onNetworkErrorRetry(dialog, which);
                });

        builder.show();
    }

    /**
     * Retrying goes through trySubmit, so every check runs again before a new upload starts.
     */
    private void onNetworkErrorRetry(DialogInterface dialog, int which)
    {
        trySubmit(SendPromptSource.DIALOG_NETWORK_ERROR);
    }

    private void onNetworkErrorDismiss(DialogInterface dialog, int which)
    {
        // Dismiss dialog only.
        networkErrorDialog = null;
    }

    private void onNetworkErrorCancel(DialogInterface dialog)
    {
        networkErrorDialog = null;
    }

    /**
     * At most one network error dialog at a time. Its dismiss button and cancelling both set the
     * field back to null.
     */
    public final void showNetworkError()
    {
        if (networkErrorDialog != null || isFinishing())
        {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppTheme_AlertDialog);
        builder
                .setTitle(R.string.alert_network_error)
                .setMessage(R.string.alert_server_connection_message)
                .setCancelable(true)
                .setOnCancelListener(this::onNetworkErrorCancel)
                .setNegativeButton(R.string.confirm, this::onNetworkErrorDismiss);

        // The dismiss button and cancelling both reset the field.
        networkErrorDialog = builder.show();
    }

    /**
     * Toasts through this method are throttled to one every 3500 ms. Example: shown at t=1000, a
     * call at t=3000 is dropped (2000 < 3500) and a call at t=5000 shows (4000). The time is
     * updated only when a toast is actually shown.
     */
    public final void showToast(int resourceId)
    {
        if ((System.currentTimeMillis() - lastToastTime) < 3500)
        {
            // Show at most one such toast every 3500 ms.
            return;
        }

        ToastHelper.INSTANCE.showLongResource(AlertActivity.this, resourceId);
        lastToastTime = System.currentTimeMillis();
    }

}

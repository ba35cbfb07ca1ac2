/*
 * Renders one contest inside an article and runs its entry form: reward, details, dates,
 * questions, personal-data fields, consent checkboxes and a send button. The contest-taking
 * constructor inflates the layout, wires the listeners in initViews and then fills everything in
 * bindContest, where the contest's state string decides which sections show. Every edit or
 * checkbox change copies the form into ContestFormStore through saveForm, and bindContest writes
 * the stored values back into the fields. Sending runs validateForm, then sendContest queues a
 * ContestEntryRequest whose callbacks re-enable the button or mark the contest answered and
 * rebind. Links open only after attach has supplied a live activity.
 */
package pl.pelbetro.mobile.widgets.article;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.cache.ContestFormStore;
import app.config.UrlRouter;
import app.api.ContestEntryRequest;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.StatsDatabase;
import app.imageloader.ImageCacheManager;
import app.util2.ToastHelper;
import app.util2.TextFormatter;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.ContestDAO;
import pl.pelbetro.mobile.model.pojo.ContestPOJO;
import pl.pelbetro.mobile.model.pojo.ContestQuestionPOJO;
import pl.pelbetro.mobile.widgets.imageview.ScalableAspectRatioNetworkImageView;

/**
 * Vertical LinearLayout that inflates contest_layout into itself, so every child view is found
 * directly with findViewById on this widget.
 */
public class ArticleContestWidget extends LinearLayout {

    /**
     * Holds the activity weakly so the widget does not keep it alive; it wraps null until attach
     * runs, and openLink does nothing in that state.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Optional analytics sink; each use checks it for null, so tracking is skipped when attach was
     * never called or passed null.
     */
    public EventTracker tracker = null;
    /**
     * May be null. When present it records which contests were sent, so a new widget for the same
     * contest starts out answered.
     */
    public StatsDatabase contestStore;

    public LayoutInflater inflater;

    public ScalableAspectRatioNetworkImageView photo;
    public TextView titleText;
    public TextView rewardHeader;
    public ImageView rewardIcon;
    public TextView rewardNumber;
    public TextView rewardText;
    public TextView detailsHeader;
    public TextView detailsText;
    public TextView timeHeader;
    public TextView timeText;
    public TextView answersHeader;
    public TextView answersNumberText;
    public TextView winnersHeader;
    public TextView winnersText;
    public TextView questionsHeader;
    public LinearLayout questionsLayout;
    public View userForm;
    public EditText nameInput;
    public EditText surnameInput;
    public EditText mailInput;
    public EditText phoneInput;
    public EditText cityInput;
    public EditText peselInput;
    public CheckBox regCheckBox;
    public CheckBox policyCheckBox;
    public TextView regText;
    public TextView policyText;
    public View bottomButtons;
    public TextView policyButton;
    public TextView sendButton;
    public View sendSuccessView;
    public View winnersButton;

    /**
     * One shared watcher for all text inputs, including the question fields added in bindContest,
     * so any edit triggers saveForm.
     */
    public TextWatcher textWatcher;
    /**
     * Stays null with the view-only constructors; saveForm, sendContest, validateForm and
     * bindContest all dereference it, so it must be set before any of them runs.
     */
    public ContestPOJO contest = null;
    /**
     * Set by bindContest while stored values are written back, so the watcher does not save the
     * half-restored form.
     */
    public boolean updatingFields = false;

    /**
     * Returns this so it can be chained after construction; only the activity and tracker change,
     * and the current binding is kept.
     */
    public ArticleContestWidget attach(FragmentActivity fragmentActivity, EventTracker tracker) {
        this.activityRef = new WeakReference<Activity>(fragmentActivity);
        this.tracker = tracker;
        return this;
    }

    /**
     * Builds and binds the widget in one step; the sent-check comes before bindContest so an
     * already-sent contest is drawn with its form hidden.
     */
    public ArticleContestWidget(final Context context, final ContestPOJO contestPOJO, StatsDatabase contestStore) {
        super(context);

        this.contestStore = contestStore;

        contest = contestPOJO;

        // The contest is marked answered only in memory here; the stored flag is persisted only by
        // onSendResult.
        if (contestStore != null && contestStore.isContestSent(contestPOJO.getId())) {
            contest.setAnswered(true);
        }

        initViews(context);
        bindContest(context);
    }

    /**
     * Like the other two constructors below, this inflates and wires the views but binds no
     * contest.
     */
    public ArticleContestWidget(final Context context) {
        super(context);
        initViews(context);
    }

    public ArticleContestWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ArticleContestWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps the photo at two fifths of the widget width, e.g. a measured width of 1000 px
        // gives 400 px. It is compared first so requestLayout is called only on a real change,
        // which avoids a layout pass on every onLayout.
        int widthSpec = 2 * getMeasuredWidth() / 5;
        if (photo.getLayoutParams().width != widthSpec) {
            photo.getLayoutParams().width = widthSpec;
            photo.requestLayout();
        }
    }

    public void setAdditionalBottomPadding(final boolean additionalPadding) {
        int topPadding = 0;
        // Converts 8 dp to pixels for the current screen, e.g. 16 px at density 2.0; padding on
        // the other sides is always reset to 0.
        int bottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics());
        int leftPadding = 0;
        int rightPadding = 0;
        setPadding(leftPadding, topPadding, rightPadding, additionalPadding ? bottomPadding : 0);
    }

    /**
     * Final because the constructors call it; it must run before anything touches the view fields,
     * which it fills.
     */
    public final void initViews(final Context context) {
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);

        inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this widget and
        // findViewById below can find them.
        inflater.inflate(R.layout.contest_layout, this, true);
        photo = findViewById(R.id.contest_image);
        titleText = findViewById(R.id.contest_title);
        rewardHeader = findViewById(R.id.contest_reward_header);
        rewardText = findViewById(R.id.contest_reward_text);
        rewardNumber = findViewById(R.id.contest_reward_number);
        rewardIcon = findViewById(R.id.contest_reward_icon);
        detailsHeader = findViewById(R.id.contest_details_header);
        detailsText = findViewById(R.id.contest_details_text);
        timeHeader = findViewById(R.id.contest_time_header);
        timeText = findViewById(R.id.contest_time_text);
        answersHeader = findViewById(R.id.contest_answers_number_header);
        answersNumberText = findViewById(R.id.contest_answers_number_text);
        winnersHeader = findViewById(R.id.contest_winners_header);
        winnersText = findViewById(R.id.contest_winners_text);
        questionsLayout = findViewById(R.id.contest_questions);
        questionsHeader = findViewById(R.id.contest_questions_header);
        userForm = findViewById(R.id.contest_user_form);
        nameInput = findViewById(R.id.contest_user_form_name);
        surnameInput = findViewById(R.id.contest_user_form_surn);
        mailInput = findViewById(R.id.contest_user_form_mail);
        // Only the four fields after the surname input get editor-action handlers, so the keyboard
        // action can skip to the next visible field.
        mailInput.setOnEditorActionListener((v, actionId, event) -> onMailEditorAction(v, actionId, event));
        phoneInput = findViewById(R.id.contest_user_form_phone);
        phoneInput.setOnEditorActionListener((v, actionId, event) -> onPhoneEditorAction(v, actionId, event));
        cityInput = findViewById(R.id.contest_user_form_city);
        cityInput.setOnEditorActionListener((v, actionId, event) -> onCityEditorAction(v, actionId, event));
        peselInput = findViewById(R.id.contest_user_form_pesel);
        peselInput.setOnEditorActionListener((v, actionId, event) -> onPeselEditorAction(v, actionId, event));
        regCheckBox = findViewById(R.id.contest_checkbox_reg_check);
        policyCheckBox = findViewById(R.id.contest_checkbox_policy_check);
        regText = findViewById(R.id.contest_checkbox_reg_text);
        policyText = findViewById(R.id.contest_checkbox_policy_text);
        // The whole row of each consent option is clickable and just flips its checkbox, which
        // then fires the checked listener and saves.
        findViewById(R.id.contest_checkbox_policy_layout).setOnClickListener(v -> onPolicyRowClick(v));
        findViewById(R.id.contest_checkbox_reg_layout).setOnClickListener(v -> onRegRowClick(v));
        bottomButtons = findViewById(R.id.contest_bottom_buttons);
        policyButton = findViewById(R.id.contest_policy_btn);
        sendButton = findViewById(R.id.contest_send_btn);
        sendButton.setOnClickListener(v -> onSendClick(v));
        sendSuccessView = findViewById(R.id.contest_send_success);
        winnersButton = findViewById(R.id.contest_show_winners_button);

        // Only afterTextChanged does any work; the other two callbacks are required by the
        // interface.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updatingFields) {
                    saveForm();
                }
            }
        };

        nameInput.addTextChangedListener(textWatcher);
        surnameInput.addTextChangedListener(textWatcher);
        mailInput.addTextChangedListener(textWatcher);
        phoneInput.addTextChangedListener(textWatcher);
        cityInput.addTextChangedListener(textWatcher);
        peselInput.addTextChangedListener(textWatcher);
        // Checkbox changes call saveForm directly, without looking at updatingFields.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> onCheckedChanged(buttonView, isChecked);
        policyCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        regCheckBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Ignores which box changed; the whole form is saved again each time.
     */
    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        saveForm();
    }

    /**
     * For Done, Next or Go, moves focus to the first visible field among phone, city and pesel, in
     * that order; if none is visible it closes the keyboard. Returning true consumes the action,
     * and any other action id is left to the default handling.
     */
    private boolean onMailEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO) {

            if (phoneInput.getVisibility() == View.VISIBLE) {
                phoneInput.requestFocus();
            } else if (cityInput.getVisibility() == View.VISIBLE) {
                cityInput.requestFocus();
            } else if (peselInput.getVisibility() == View.VISIBLE) {
                peselInput.requestFocus();
            } else {
                hideKeyboard(v);
            }

            return true;
        }
        return false;
    }

    /**
     * Same chain as for mail, starting one field later: city, then pesel, else close the keyboard.
     */
    private boolean onPhoneEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO) {

            if (cityInput.getVisibility() == View.VISIBLE) {
                cityInput.requestFocus();
            } else if (peselInput.getVisibility() == View.VISIBLE) {
                peselInput.requestFocus();
            } else {
                hideKeyboard(v);
            }

            return true;
        }
        return false;
    }

    /**
     * Last step before pesel; with pesel hidden, the action closes the keyboard.
     */
    private boolean onCityEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO) {

            if (peselInput.getVisibility() == View.VISIBLE) {
                peselInput.requestFocus();
            } else {
                hideKeyboard(v);
            }

            return true;
        }

        return false;
    }

    /**
     * Pesel is the last field, so any of the three actions just closes the keyboard.
     */
    private boolean onPeselEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO) {

            hideKeyboard(v);

            return true;
        }

        return false;
    }

    private void onPolicyRowClick(View view) {
        policyCheckBox.setChecked(!policyCheckBox.isChecked());
    }

    private void onRegRowClick(View view) {
        regCheckBox.setChecked(!regCheckBox.isChecked());
    }

    /**
     * The policy and winners handlers both go through openLink so they get the same activity check
     * and tracking.
     */
    private void onPolicyClick(final String url, View view) {
        openLink(url);
    }

    private void onWinnersClick(final String url, View view) {
        openLink(url);
    }

    /**
     * Opens the URL with UrlRouter, then logs the click with the contest and article ids.
     */
    public final void openLink(final String url) {
        Activity activity = activityRef.get();
        // A finished or collected activity means the click is silently dropped; the click is not
        // tracked in that case either.
        if (activity != null && !activity.isFinishing()) {
            UrlRouter.openLink(activity, url);
            if (tracker != null) {
                tracker.trackContestUrlClick(contest.getArticleId(), contest.getId(), url);
            }
        }
    }

    /**
     * Validation shows its own toast on failure, so nothing else happens here in that case; the
     * sent event is tracked before the request is queued.
     */
    private void onSendClick(View view) {
        if (validateForm()) {
            if (tracker != null) {
                tracker.trackContestAnswersSent(contest.getArticleId(), contest.getId());
            }
            sendContest();
            // findFocus can be null, in which case hideKeyboard falls back to this widget's window
            // token.
            hideKeyboard(findFocus());
        }
    }

    /**
     * Snapshots the whole form into ContestFormStore; the answers are keyed by question id, so
     * stored answers follow the questions.
     */
    public final void saveForm() {
        SparseArray<String> answers = new SparseArray<>();
        // SparseArray.get takes a key, not a position, so this loop finds the questions only when
        // they are keyed 0 to size-1; the same holds in sendContest, validateForm and bindContest.
        for (int i = 0; i < contest.getQuestions().size(); i++) {
            ContestQuestionPOJO question = contest.getQuestions().get(i);
            // bindContest tags each answer EditText with its question object, so the field is
            // found by that object rather than by id.
            View questionView = findViewWithTag(question);
            if (questionView instanceof EditText) {
                answers.put(question.getQuestionId(), ((EditText) questionView).getText().toString());
            }
        }
        // Plain strings are stored even when a field is hidden, so an empty hidden field is saved
        // as an empty string.
        ContestFormStore.saveForm(contest,
                nameInput.getText().toString(),
                surnameInput.getText().toString(),
                mailInput.getText().toString(),
                phoneInput.getText().toString(),
                cityInput.getText().toString(),
                peselInput.getText().toString(),
                answers,
                regCheckBox.isChecked(),
                policyCheckBox.isChecked());
    }

    /**
     * Answers are sent as an ordered list in question-key order, without their ids; questions
     * without an EditText on screen are skipped.
     */
    public final void sendContest() {
        // The button stays disabled while the request runs. The error handler and a failed result
        // enable it again; on success bindContest hides the buttons.
        sendButton.setEnabled(false);

        ArrayList<String> answers = new ArrayList<>();
        if (contest.getQuestions() != null) {
            for (int i = 0; i < contest.getQuestions().size(); i++) {
                ContestQuestionPOJO question = contest.getQuestions().get(i);
                View questionView = findViewWithTag(question);
                if (questionView instanceof EditText) {
                    answers.add(((EditText) questionView).getText().toString());
                }
            }
        }
        // onSendResult and onSendError are passed as method references and run later, once the
        // request completes or fails.
        ContestEntryRequest request = new ContestEntryRequest(contest.getId(),
                this::onSendResult,
                this::onSendError,
                nameInput.getText().toString(),
                surnameInput.getText().toString(),
                mailInput.getText().toString(),
                answers,
                phoneInput.getText().toString(),
                cityInput.getText().toString(),
                peselInput.getText().toString());

        // The request goes through the queue owned by ImageCacheManager rather than one created
        // here.
        ImageCacheManager.getInstance(getContext()).addRequest(request);
    }

    /**
     * result.first is the success flag and result.second an optional server message; the message
     * is toasted whether or not the send succeeded.
     */
    private void onSendResult(Pair<Boolean, String> result) {
        if (TextFormatter.INSTANCE.hasText(result.second)) {
            ToastHelper.INSTANCE.showShort(getContext(), result.second);
        }

        if (result.first) {
            //sent
            contest.setAnswered(true);
            // Persists the answered flag along with the contest, so later loads from the database
            // also show it as answered.
            ContestDAO.saveContest(getContext().getContentResolver(), contest, contest.getCategoryId());
            // Clears the draft so the sent values are not restored into a later form.
            ContestFormStore.removeForm(contest);
            // Set just before rebinding so the form hiding and the success view appearing are
            // animated.
            setLayoutTransition(new LayoutTransition());
            // With answered now true and the state still continue, bindContest hides the form and
            // buttons, shows the success view and hides the answer fields.
            bindContest(getContext());
            // Recorded last, after the UI is updated; skipped when no store was given.
            if (contestStore != null) contestStore.insertContestSent(contest.getId());
        } else {
            // A failed result keeps the form as it is so the user can change it and try again.
            sendButton.setEnabled(true);
        }
    }

    /**
     * Any network or server error shows the generic connection message; the entered data stays in
     * the fields.
     */
    private void onSendError(VolleyError error) {
        ToastHelper.INSTANCE.showShortResource(getContext(), R.string.load_error_internet);
        sendButton.setEnabled(true);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees at most one
     * toast per tap: questions, name, surname, mail, phone, city, pesel, then both checkboxes.
     */
    public final boolean validateForm() {
        boolean valid = true;

        // A contest with no question array at all cannot be sent, while an empty array passes this
        // step.
        if (contest.getQuestions() == null) {
            valid = false;
        } else if (contest.getQuestions().size() == 0) {
            valid = true;
        } else {
            int sum = contest.getQuestions().size();
            int answered = 0;
            for (int i = 0; i < contest.getQuestions().size(); i++) {
                ContestQuestionPOJO entry = contest.getQuestions().get(i);
                View questionView = findViewWithTag(entry);
                if (questionView instanceof EditText) {
                    if (TextFormatter.INSTANCE.hasText(((EditText) questionView).getText().toString())) {
                        answered++;
                    }
                }
            }
            // Every question must have a non-empty answer; e.g. 3 questions with 2 filled give
            // answered 2, sum 3, and fail.
            valid = (answered == sum);
        }

        if (!valid) {
            ToastHelper.INSTANCE.showShortResource(getContext(), R.string.contest_validation_err_question);
            return false;
        }

        if (!validateField(nameInput, R.string.contest_validation_err_name)) {
            return false;
        }

        if (!validateField(surnameInput, R.string.contest_validation_err_surname)) {
            return false;
        }

        // Mail is always checked against the platform's address pattern after trimming, whatever
        // its visibility; the other fields use validateField.
        if (!Patterns.EMAIL_ADDRESS.matcher(mailInput.getText().toString().trim()).matches()) {
            ToastHelper.INSTANCE.showShortResource(getContext(), R.string.contest_validation_err_mail);
            return false;
        }

        if (!validateField(phoneInput, R.string.contest_validation_err_phone)) {
            return false;
        }

        if (!validateField(cityInput, R.string.contest_validation_err_city)) {
            return false;
        }

        if (!validateField(peselInput, R.string.contest_validation_err_pesel)) {
            return false;
        }

        // Both consents are required; the regulations box is checked first.
        if (!validateCheckBox(regCheckBox, R.string.contest_validation_err_reg_check)) {
            return false;
        }

        if (!validateCheckBox(policyCheckBox, R.string.contest_validation_err_pol_check)) {
            return false;
        }

        return true;
    }

    /**
     * A hidden field always passes, so phone, city and pesel are required only when bindContest
     * showed them. Text is trimmed first, so "  " counts as empty.
     */
    public final boolean validateField(TextView textView, int errMsg) {
        boolean valid = true;

        if ((textView.getVisibility() == View.VISIBLE) && (!TextFormatter.INSTANCE.hasText(textView.getText().toString().trim()))) {
            valid = false;
        }

        if (!valid) {
            ToastHelper.INSTANCE.showShortResource(getContext(), errMsg);
        }

        return valid;
    }

    /**
     * Shows errMsg and returns false when the box is unchecked.
     */
    public final boolean validateCheckBox(CheckBox checkBox, int errMsg) {
        boolean valid = true;

        if (!checkBox.isChecked()) {
            valid = false;
        }

        if (!valid) {
            ToastHelper.INSTANCE.showShortResource(getContext(), errMsg);
        }

        return valid;
    }

    /**
     * Can be called again on the same widget, as onSendResult does; existing question rows are
     * reused, and stored form values are applied last so they win over anything set earlier.
     */
    public final void bindContest(final Context context) {
        // The image comes through the in-memory loader from ImageCacheManager; without a URL the
        // photo is removed from the layout.
        boolean hasPhoto = TextFormatter.INSTANCE.hasText(contest.getPhotoUrl());
        if (hasPhoto) {
            ImageLoader loader = ImageCacheManager.getInstance(context).getMemoryLoader();
            photo.setImageUrl(contest.getPhotoUrl(), loader);
            photo.setVisibility(View.VISIBLE);
        } else {
            photo.setVisibility(View.GONE);
        }

        // The trimmed title is kept because the finished and canceled cases append a suffix to it.
        String title = contest.getTitle().trim();
        titleText.setText(title);

        String reward = contest.getReward().trim();
        boolean hasReward = TextFormatter.INSTANCE.hasText(reward);
        if (hasReward) {
            try {
                // Splits on whitespace to pull out a leading number. E.g. "100 gift cards" gives
                // three parts: number "100" and text "gift" and "cards" on two lines. "50 points"
                // gives number "50" and text "points".
                String[] rewardParts = reward.split("\\s+");
                if (rewardParts.length > 1) {
                    // Used only to throw when the first word is not a number; with a single word
                    // nothing is parsed, so "Book" shows as the number with empty text.
                    Integer.parseInt(rewardParts[0]);
                }
                rewardNumber.setText(rewardParts[0]);
                rewardNumber.setVisibility(View.VISIBLE);
                if (rewardParts.length == 3) {
                    rewardText.setText(rewardParts[1] + "\n" + rewardParts[2]);
                } else {
                    // With two or four or more parts, the text is the whole reward with its first
                    // word removed, so the original spacing between the later words is kept.
                    final String other = reward.replaceFirst(rewardParts[0], "");
                    rewardText.setText(other.trim());
                }
            } catch (Exception e) {
                rewardNumber.setVisibility(View.GONE);
                rewardText.setText(reward);
            }
        } else {
            rewardText.setVisibility(View.GONE);
            rewardHeader.setVisibility(View.GONE);
        }

        // Details and time follow the same rule: shown trimmed when non-empty, otherwise both the
        // text and its header are hidden.
        String details = contest.getDetails();
        boolean hasDetails = TextFormatter.INSTANCE.hasText(details);
        if (hasDetails) {
            detailsText.setText(contest.getDetails().trim());
        } else {
            detailsText.setVisibility(View.GONE);
            detailsHeader.setVisibility(View.GONE);
        }

        String time = contest.getTimeRange();
        boolean hasTime = TextFormatter.INSTANCE.hasText(time);
        if (hasTime) {
            timeText.setText(contest.getTimeRange().trim());
        } else {
            timeText.setVisibility(View.GONE);
            timeHeader.setVisibility(View.GONE);
        }

        // The header wording depends on whether there is one question or several.
        SparseArray<ContestQuestionPOJO> questions = contest.getQuestions();
        boolean hasQuestions = contest.getQuestions() != null && contest.getQuestions().size() > 0;
        if (hasQuestions) {
            questionsHeader.setText(questions.size() > 1 ? R.string.contest_form_question_multi : R.string.contest_form_question_single);

            for (int i = 0; i < questions.size(); i++) {
                ContestQuestionPOJO question = questions.get(i);
                // Looks for a field already tagged with this question, so a rebind updates the
                // existing row instead of adding a second one.
                View questionView = questionsLayout.findViewWithTag(question);
                View questionLayout;
                if (questionView != null) {
                    questionLayout = (View) questionView.getParent();
                } else {
                    // New rows are inflated with attachToRoot false and added explicitly, so
                    // questionLayout refers to the row itself.
                    questionLayout = inflater.inflate(R.layout.contest_question_layout, questionsLayout, false);
                    questionsLayout.addView(questionLayout);
                }
                ((TextView) (questionLayout.findViewById(R.id.contest_question_text))).setText(question.getQuestion().trim());
                EditText editText = questionLayout.findViewById(R.id.contest_question_edit);
                // The tag is what saveForm, sendContest and validateForm use to find this field
                // again.
                editText.setTag(question);
                editText.addTextChangedListener(textWatcher);
                // The answer field shows only while the contest is open and not yet answered; in
                // other states the question text stays visible without an input.
                boolean canAnswer = !contest.getAnswered() && "continue".equals(contest.getState());
                editText.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
            }
        }

        // These flags decide the editor-action chain and whether validateField requires each
        // field.
        phoneInput.setVisibility(contest.getPhone() ? View.VISIBLE : View.GONE);
        cityInput.setVisibility(contest.getCity() ? View.VISIBLE : View.GONE);
        peselInput.setVisibility(contest.getPesel() ? View.VISIBLE : View.GONE);

        String regUrl = contest.getRegUrl();
        boolean hasRegUrl = TextFormatter.INSTANCE.hasText(regUrl);
        if (hasRegUrl) {
            final String linkedPart = getResources().getString(R.string.contest_checkbox_reg_linked_part);
            String sourceText = regText.getText().toString();
            SpannableStringBuilder cs = new SpannableStringBuilder();
            cs.append(sourceText);
            // If the phrase is not in the text, the text is set back unchanged with no spans.
            int linkIndex = sourceText.indexOf(linkedPart);
            boolean linkFound = (linkIndex >= 0);
            if (linkFound) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openLink(regUrl);
                    }
                };
                // The link span opens the regulations URL through openLink, so the click is
                // tracked like the other links.
                cs.setSpan(clickableSpan, linkIndex, linkIndex + linkedPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Text around the link toggles the checkbox without link styling
                ClickableSpan regClickSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        regCheckBox.setChecked(!regCheckBox.isChecked());
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }
                };
                // The same span object is passed to both setSpan calls; the plain text stays
                // unstyled because updateDrawState is empty.
                cs.setSpan(regClickSpan, 0, linkIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cs.setSpan(regClickSpan, linkIndex + linkedPart.length() + 1, sourceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView would not pass taps to the clickable
                // spans.
                regText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            regText.setText(cs);
        }

        String policyUrl = contest.getPolicyUrl();
        boolean hasPolicyUrl = TextFormatter.INSTANCE.hasText(policyUrl);
        if (hasPolicyUrl) {
            // The URL is captured in the listener; the underline flag is added to the existing
            // paint flags so the others are kept.
            policyButton.setOnClickListener(v -> onPolicyClick(policyUrl, v));
            policyButton.setPaintFlags(policyButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            policyButton.setVisibility(View.GONE);
        }

        // Stays null in the finished and canceled cases, which leaves the reward accent at the
        // default color below.
        String color = null;
        String state = contest.getState();
        // Each known state sets the visibility of every state-dependent section; a state outside
        // these four changes none of them and leaves the accent at the default.
        switch (state) {
            case "finished":
                titleText.setText(title + " " + getResources().getString(R.string.contest_state_finished_suffix));

                // Questions stay visible as read-only text after the end, because their answer
                // fields were hidden above.
                questionsLayout.setVisibility(hasQuestions ? View.VISIBLE : View.GONE);
                userForm.setVisibility(View.GONE);
                bottomButtons.setVisibility(View.GONE);

                rewardHeader.setText(R.string.contest_info_reward_finished);

                boolean hasWinners = TextFormatter.INSTANCE.hasText(contest.getWinners());
                winnersHeader.setVisibility(hasWinners ? View.VISIBLE : View.GONE);
                winnersText.setVisibility(hasWinners ? View.VISIBLE : View.GONE);
                if (hasWinners) {
                    winnersText.setText(contest.getWinners().trim());
                }

                answersNumberText.setText(String.valueOf(contest.getAnswersNumber()));
                // The count is shown only when positive; a count of zero hides both the header and
                // the number.
                answersHeader.setVisibility(contest.getAnswersNumber() > 0 ? View.VISIBLE : View.GONE);
                answersNumberText.setVisibility(contest.getAnswersNumber() > 0 ? View.VISIBLE : View.GONE);

                sendSuccessView.setVisibility(View.GONE);

                String winnersUrl = contest.getWinnersUrl();
                // The winners button needs both a non-empty URL and a match with the platform's
                // web URL pattern; the listener is set only when it is shown.
                boolean showWinnersLink = (TextFormatter.INSTANCE.hasText(winnersUrl)) && (Patterns.WEB_URL.matcher(winnersUrl).matches());
                winnersButton.setVisibility(showWinnersLink ? View.VISIBLE : View.GONE);
                if (showWinnersLink) {
                    winnersButton.setOnClickListener(v -> onWinnersClick(winnersUrl, v));
                }

                // The finished and canceled states dim the photo to half opacity, and the other
                // two states set it back to full.
                photo.setAlpha(0.5f);
                break;
            // While the contest is open, answered decides between the entry form with its buttons
            // and the success view.
            case "continue":
                boolean answered = contest.getAnswered();

                questionsLayout.setVisibility(hasQuestions ? View.VISIBLE : View.GONE);
                userForm.setVisibility(answered ? View.GONE : View.VISIBLE);
                bottomButtons.setVisibility(answered ? View.GONE : View.VISIBLE);

                rewardHeader.setText(R.string.contest_info_reward);

                winnersHeader.setVisibility(View.GONE);
                winnersText.setVisibility(View.GONE);
                answersHeader.setVisibility(View.GONE);
                answersNumberText.setVisibility(View.GONE);

                sendSuccessView.setVisibility(answered ? View.VISIBLE : View.GONE);

                winnersButton.setVisibility(View.GONE);

                photo.setAlpha(1f);

                // Accent for an open contest, parsed by Color.parseColor below.
                color = "#229d50";
                break;
            // A contest that has not started shows only its info; the form and questions stay
            // hidden.
            case "before":

                questionsLayout.setVisibility(View.GONE);
                userForm.setVisibility(View.GONE);
                bottomButtons.setVisibility(View.GONE);

                rewardHeader.setText(R.string.contest_info_reward);

                winnersHeader.setVisibility(View.GONE);
                winnersText.setVisibility(View.GONE);
                answersHeader.setVisibility(View.GONE);
                answersNumberText.setVisibility(View.GONE);

                sendSuccessView.setVisibility(View.GONE);

                winnersButton.setVisibility(View.GONE);

                photo.setAlpha(1f);

                color = "#f2a207";
                break;
            // Canceled contests append their own title suffix and hide everything interactive,
            // like before, but dim the photo.
            case "canceled":
                titleText.setText(title + " " + getResources().getString(R.string.contest_state_canceled_suffix));

                questionsLayout.setVisibility(View.GONE);
                userForm.setVisibility(View.GONE);
                bottomButtons.setVisibility(View.GONE);

                rewardHeader.setText(R.string.contest_info_reward);

                winnersHeader.setVisibility(View.GONE);
                winnersText.setVisibility(View.GONE);
                answersHeader.setVisibility(View.GONE);
                answersNumberText.setVisibility(View.GONE);

                sendSuccessView.setVisibility(View.GONE);
                winnersButton.setVisibility(View.GONE);

                photo.setAlpha(0.5f);

                break;
        }

        // The accent is applied to the reward icon, number and text together, so they always share
        // one color.
        int messageColor = Color.BLACK;
        if (color != null) {
            messageColor = Color.parseColor(color);
        }

        rewardIcon.setColorFilter(messageColor);
        rewardNumber.setTextColor(messageColor);
        rewardText.setTextColor(messageColor);

        // Suppress autosave while restoring the stored form values
        updatingFields = true;
        ContestFormStore.restoreForm(contest,
                nameInput,
                surnameInput,
                mailInput,
                phoneInput,
                cityInput,
                peselInput,
                regCheckBox,
                policyCheckBox,
                questionsLayout);
        // Cleared right after restoring so later user edits are saved again.
        updatingFields = false;
    }

    /**
     * With a null view it uses this widget's window token, and it returns without doing anything
     * when there is no token, e.g. while the widget is detached.
     */
    public final void hideKeyboard(View v) {
        IBinder windowToken = null;
        if (v == null) {
            windowToken = getWindowToken();
        } else {
            windowToken = v.getWindowToken();
        }

        if (windowToken == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (v != null) {
            // Focus is cleared first so the closed keyboard does not come back for the same field.
            v.clearFocus();
        }
        // HIDE_NOT_ALWAYS leaves the keyboard open when the user opened it explicitly.
        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}

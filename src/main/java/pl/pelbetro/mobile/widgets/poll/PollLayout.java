/*
 * Shows one poll as a question, one row per answer option and buttons for voting, results and
 * opinions, and sends a chosen vote over the network. setPoll, after an optional bindToArticle or
 * bindToHomeCategory, looks up an earlier vote in the stats store and calls populate. populate
 * builds one AnswerHolder per option and, through animateBars, queues bar animations in
 * pendingAnimations. Tapping a row sends a PollVoteRequest whose callbacks update and persist the
 * counts and run the result animations, or roll back the choice. Bar end listeners queue reverse
 * animations in finishingAnimations, which returnToVoting plays.
 */
package pl.pelbetro.mobile.widgets.poll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import app.config.UrlRouter;
import app.api.PollVoteRequest;
import app.imageloader.ImageCacheManager;
import app.analytics.tracking.EventTracker;
import app.analytics.tracking.StatsDatabase;
import app.util2.TextFormatter;
import app.util2.ToastHelper;

import pl.pelbetro.mobile.R;
import pl.pelbetro.mobile.model.db.dao.PollDAO;
import pl.pelbetro.mobile.model.db.dao.PollOptionDAO;
import pl.pelbetro.mobile.model.pojo.PollOptionPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;

/**
 * Acts as the click listener for every answer row; subclasses change only the inflated layout,
 * through getLayoutId.
 */
public class PollLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Changed in place as votes succeed, and must be non-null before populate, animateBars or a
     * vote callback runs.
     */
    public PollPOJO poll;
    public ContentResolver contentResolver;
    public EventTracker tracker = null;
    /**
     * Set only by the bind methods; while null, no earlier vote is found and a successful vote is
     * not recorded for any option.
     */
    public StatsDatabase voteStore = null;

    /**
     * Plural labels used by the static formatVoteCount; every init refills them, so a layout must
     * have been constructed before that method gives proper text.
     */
    public static String opinionOneText;
    public static String opinionFewText;
    public static String opinionManyText;

    public LayoutInflater inflater;
    public TextView questionText;
    public TextView opinionsButton;
    public TextView voteButton;
    public TextView voteCountText;
    public TextView resultsButton;
    public LinearLayout answersContainer;

    /**
     * Started together by startAnimations; animateBars clears and refills it, so it has to run
     * before animateAnswers adds its image fades.
     */
    public List<ValueAnimator> pendingAnimations = new ArrayList<>();
    /**
     * Reverse bar animations, added only after a bar's grow animation ends;
     * startFinishingAnimations plays and empties it.
     */
    public List<ValueAnimator> finishingAnimations = new ArrayList<>();

    /**
     * Row i pairs with poll.getOptions().valueAt(i); populate adds one holder per option in that
     * order.
     */
    public List<AnswerHolder> answerHolders = new ArrayList<>();
    /**
     * Number the stats store kept for an earlier vote on this poll, or -1 when there is none or no
     * store is bound.
     */
    public int answeredIndex = -1;
    /**
     * categoryId and articleId are mutually exclusive: each bind method resets the other to -1,
     * and handleVoteResult reports the vote for whichever is non-negative.
     */
    public int categoryId = -1;
    public int articleId = -1;
    /**
     * Base text size in sp that other sizes multiply, e.g. 16 gives a 20.8 question and 14.4 for
     * the footer texts.
     */
    public int fontSize = 16;
    /**
     * elapsedRealtime of the last accepted row tap, for the one-second guard in onClick.
     */
    public long lastClickTime = 0L;

    /**
     * Both flags are raised only in setPoll and are never cleared in this class.
     */
    public boolean wasAnswered = false;
    public boolean closed = false;

    public PollLayout(final Context context) {
        super(context);
        init(context);
    }

    public PollLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Like the other constructors, this one ends in init.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PollLayout(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Called from init during construction, so an override runs before the subclass's own fields
     * are set and should return a constant.
     */
    public int getLayoutId() {
        return R.layout.poll_layout;
    }

    /**
     * Inflates the layout into this view, refills the static plural labels and wires the three
     * buttons; the lookups expect the inflated layout to define all these ids.
     */
    public final void init(final Context context) {

        inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(), this, true);

        fontSize = 16;

        PollLayout.opinionOneText = getResources().getString(R.string.opinion_vote_one);
        PollLayout.opinionFewText = getResources().getString(R.string.opinion_vote_234);
        PollLayout.opinionManyText = getResources().getString(R.string.opinion_vote_more);

        questionText = findViewById(R.id.poll_question);

        opinionsButton = findViewById(R.id.opinions_button);
        voteButton = findViewById(R.id.poll_vote_text);
        voteCountText = findViewById(R.id.vote_count_text);
        resultsButton = findViewById(R.id.poll_results_text);

        answersContainer = findViewById(R.id.poll_answers);

        voteButton.setOnClickListener(view -> onVoteButtonClick(view));

        resultsButton.setOnClickListener(view -> onResultsButtonClick(view));

        opinionsButton.setOnClickListener(view -> onOpinionsButtonClick(view));
    }

    /**
     * populate runs straight away, so font size and bindings must be set before this call; with a
     * null poll the field is cleared but the old rows stay on screen.
     */
    public void setPoll(PollPOJO poll, ContentResolver contentResolver) {
        this.poll = poll;
        this.contentResolver = contentResolver;
        if (null != poll) {
            // The stats store is only consulted if bindToArticle or bindToHomeCategory was
            // called before this; otherwise the result is -1.
            answeredIndex = findVoteIndex(poll.getId());
            if (answeredIndex >= 0) {
                wasAnswered = true;
            }
            if (poll.getClosed()) {
                closed = true;
            }
            populate();
        }
    }

    /**
     * Call before setPoll so the earlier-vote lookup and the vote tracking use this store; votes
     * are then reported as article votes.
     */
    public void bindToArticle(StatsDatabase voteStore, EventTracker tracker, int articleId) {
        this.voteStore = voteStore;
        this.tracker = tracker;
        this.articleId = articleId;
        this.categoryId = -1;
    }

    /**
     * Like bindToArticle, but votes are reported as home-category votes.
     */
    public void bindToHomeCategory(StatsDatabase voteStore, EventTracker tracker, int categoryId) {
        this.voteStore = voteStore;
        this.tracker = tracker;
        this.categoryId = categoryId;
        this.articleId = -1;
    }

    /**
     * Handles taps on answer rows. It disables every row, marks the option at the tapped row's
     * index as answered and sends that option's number; handleVoteResult later looks for this
     * flag.
     */
    @Override
    public void onClick(View view) {
        // ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // Rows become unclickable even when there are no options; only handleVoteError makes them
        // clickable again.
        for (int i = 0; i < answerHolders.size(); ++i) {
            AnswerHolder holder = answerHolders.get(i);
            holder.root.setClickable(false);
            if (holder.root == view) {
                if (poll.getOptions() == null || poll.getOptions().size() <= 0) {
                    continue;
                }
                poll.getOptions().valueAt(i).setAnswered(true);

                sendVote((poll.getOptions().valueAt(i).getNr()));
            }
        }
    }

    /**
     * Queues the vote on the Volley queue held by ImageCacheManager; the tag groups poll requests
     * so the queue can cancel them together, and the reply goes to voteCallback or errorCallback.
     */
    public final void sendVote(int nr) {
        Request<Pair<Boolean, String>> pollVoteRequest = new PollVoteRequest(poll.getId(), nr, voteCallback, errorCallback);
        pollVoteRequest.setTag("VOLLEY_POLL_TAG");
        ImageCacheManager.getInstance(getContext()).addRequest(pollVoteRequest);
    }

    /**
     * Built with the instance, so these listener objects serve every request this layout sends.
     */
    public final Response.Listener<Pair<Boolean, String>> voteCallback = response -> handleVoteResult(response);

    public final Response.ErrorListener errorCallback = error -> handleVoteError(error);

    /**
     * Cancels and empties both animation lists and drops the holders; fades started with animate()
     * are not in these lists.
     */
    @Override
    public void onDetachedFromWindow() {
        cancelAnimations();
        answerHolders.clear();
        super.onDetachedFromWindow();
    }

    /**
     * On success it raises the total by one, credits the answered option, saves options and total,
     * then runs the bar and answer animations; on refusal it clears the answered flags and shows
     * results. In both cases a non-blank server message is shown and the outcome is tracked.
     */
    private void handleVoteResult(Pair<Boolean, String> response) {
        if (response.first) {
            if (poll.getOptions() != null) {
                poll.setVotesNumber((poll.getVotesNumber() + 1));
                for (int index = 0; index < poll.getOptions().size(); ++index) {
                    PollOptionPOJO option = poll.getOptions().valueAt(index);
                    // Without a voteStore no option is counted or recorded, though the total
                    // above has already grown.
                    if (option.getAnswered() && null != voteStore) {
                        voteStore.insertPollAnswer(poll.getId(), option.getNr());

                        option.setVotes(option.getVotes() + 1);
                        // Only this option's percent is recomputed here, e.g. 3 votes of 9 become
                        // 4 of 10, giving round(40.0) = 40; animateBars recomputes every shown
                        // share.
                        option.setPercent(Math.round(option.getVotes() / (float) poll.getVotesNumber() * 100.0f));
                        // Only the first answered option is credited.
                        break;
                    }
                }
                PollOptionDAO.saveList(contentResolver, this.poll.getOptions(), this.poll.getId());
                PollDAO.saveVotesNumber(contentResolver, this.poll.getId(), this.poll.getVotesNumber());
            }

            // animateBars rebuilds pendingAnimations from the new counts, and then animateAnswers
            // adds its fades and starts the whole list.
            animateBars();
            animateAnswers();
        } else {
            if (poll.getOptions() != null) {
                for (int index = 0; index < poll.getOptions().size(); ++index) {
                    PollOptionPOJO option = poll.getOptions().valueAt(index);
                    if (option.getAnswered()) {
                        option.setAnswered(false);
                    }
                }
            }
            showResults();
        }

        // The message is trimmed first, so whitespace-only text shows no toast.
        if (response.second != null && response.second.trim().length() != 0) {
            ToastHelper.INSTANCE.showLong(getContext(), response.second.trim());
        }

        if (null != tracker) {
            // articleId is checked first; if neither bind method was called, both ids are -1 and
            // nothing is tracked.
            if (articleId >= 0) {
                tracker.trackArticlePollVoted(articleId, poll.getId(), response.first);
            } else if (categoryId >= 0) {
                tracker.trackHomePollVoted(categoryId, new androidx.core.util.Pair<>(poll.getId(), response.first));
            }
        }
    }

    /**
     * Network failure: clears every answered flag and makes all rows clickable again so the reader
     * can retry; the counts stay untouched.
     */
    private void handleVoteError(VolleyError error) {
        if (poll.getOptions() != null) {
            for (int index = 0; index < poll.getOptions().size(); ++index) {
                poll.getOptions().valueAt(index).setAnswered(false);
            }
        }
        for (AnswerHolder holder : answerHolders) {
            holder.root.setClickable(true);
        }
        ToastHelper.INSTANCE.showShortResource(getContext(), R.string.load_error_internet);
    }

    /**
     * Only stored: it applies at the next populate and to holders built after that.
     */
    public void setFontSize(int size) {
        this.fontSize = size;
    }

    /**
     * Rebuilds every row from poll after removing the old rows and holders and emptying both
     * animation lists.
     */
    public final void populate() {

        answersContainer.removeAllViews();
        answerHolders.clear();
        pendingAnimations.clear();
        finishingAnimations.clear();

        // Without a link the opinions button keeps its space (INVISIBLE, not GONE); a positive
        // count is appended, e.g. the label plus " (5)".
        boolean opinionLinkExists = TextFormatter.INSTANCE.hasText(poll.getOpinionUrl());
        if (opinionLinkExists) {
            String opinionsText = getResources().getString(R.string.poll_row_opinion_button);
            int opinionCount = poll.getOpinionCount();
            if (opinionCount > 0) {
                opinionsText += " (" + opinionCount + ")";
            }

            opinionsButton.setText(opinionsText);
            opinionsButton.setVisibility(View.VISIBLE);
        } else {
            opinionsButton.setVisibility(View.INVISIBLE);
        }

        questionText.setText(poll.getQuestion());
        questionText.setTextSize(fontSize * 1.3f);

        voteCountText.setText(formatVoteCount(poll.getVotesNumber()));
        voteCountText.setTextSize(fontSize * 0.9f);
        resultsButton.setTextSize(fontSize * 0.9f);
        voteButton.setTextSize(fontSize * 0.9f);
        opinionsButton.setTextSize(fontSize * 0.9f);

        SparseArray<PollOptionPOJO> pollOptions = poll.getOptions();
        if (pollOptions != null && pollOptions.size() > 0) {
            for (int i = 0; i < pollOptions.size(); ++i) {
                AnswerHolder holder = new AnswerHolder(inflater, answersContainer);
                answerHolders.add(holder);
                holder.root.setOnClickListener(this);

                ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) holder.text.getLayoutParams();
                ConstraintLayout.LayoutParams percentParams = (ConstraintLayout.LayoutParams) holder.percentage.getLayoutParams();

                // margins scale with the font size
                if (fontSize > 16) {
                    // Above 16 the margin grows with the spacing dimension, e.g. fontSize 26 gives
                    // exactly that spacing.
                    textParams.leftMargin = (int) (getResources().getDimension(R.dimen.poll_layout_spacing) * fontSize / 26.0f);
                    percentParams.leftMargin = (int) (getResources().getDimension(R.dimen.poll_layout_spacing) * fontSize / 26.0f);
                } else {
                    // At 16 or below, fontSize 16 gives an 8 px text margin and a 0.5 bias;
                    // integer division drops halves, so 15 gives 7 px and a 0.46875 bias.
                    textParams.leftMargin = fontSize / 2;
                    percentParams.horizontalBias = fontSize / 16.0f / 2.0f;
                }

                // Holders are inflated unattached, so they are added here in option order.
                answersContainer.addView(holder.root);
            }
        }

        // Builds the bar animations without starting them; animateAnswers or showResults starts
        // them.
        animateBars();

        if (wasAnswered) {
            // The stored number serves both as a 1-based row position (holder answeredIndex - 1)
            // and as a key into the options SparseArray, so 0, a value above the row count or an
            // absent key leaves no choice marked.
            if (answerHolders.size() >= answeredIndex && answeredIndex >= 1) {
                if (null != answerHolders.get(answeredIndex - 1) && null != pollOptions && null != pollOptions.get(answeredIndex)) {
                    pollOptions.get(answeredIndex).setAnswered(true);

                    animateAnswers();
                }
            }
        } else if (closed) {
            showResults();
        }
    }

    /**
     * Puts every row in result mode: answered options are highlighted and the rest grayed, each
     * row image fades and gives way to its percentage, the vote button is hidden and the results
     * button fades into the vote count. startAnimations then also runs the bar animations queued
     * by animateBars.
     */
    public final void animateAnswers() {
        for (int i = 0; i < answerHolders.size(); ++i) {
            final AnswerHolder holder = answerHolders.get(i);

            if (null != this.poll && this.poll.getOptions() != null && this.poll.getOptions().valueAt(i) != null && this.poll.getOptions().valueAt(i).getAnswered()) {
                holder.background.setBackgroundResource(R.drawable.poll_answer_background);
                holder.background.setAlpha(0.5f);
                holder.text.setTypeface(null, Typeface.BOLD);
            } else {
                holder.background.setBackgroundResource(R.drawable.poll_answer_background_gray);
            }

            holder.root.setClickable(false);
            holder.percentage.setAlpha(1.0f);
            // setImageAlpha takes 0 to 255, so 255 is fully opaque, unlike setAlpha's 0 to 1
            // range used elsewhere.
            holder.image.setImageAlpha(255);

            // No duration is set, so ValueAnimator's default applies.
            final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.addUpdateListener(valueAnimator -> holder.image.setAlpha((float) valueAnimator.getAnimatedValue()));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    holder.image.setVisibility(INVISIBLE);
                    holder.percentage.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            pendingAnimations.add(animator);
            voteCountText.setText(formatVoteCount(poll.getVotesNumber()));
            voteButton.setVisibility(GONE);

            voteCountText.setAlpha(1.0f);
            // Issued once per row; its end action swaps the results button for the vote count.
            resultsButton.animate()
                    .alpha(0.0f)
                    .setDuration(600)
                    .withEndAction(() -> showVoteCount());
        }

        startAnimations();
    }

    private void showVoteCount() {
        voteCountText.setVisibility(VISIBLE);
        resultsButton.setVisibility(INVISIBLE);
    }

    /**
     * Does nothing without a link or a resolvable intent; the tracking event is sent only after
     * the activity is started.
     */
    public final void openOpinion() {
        String opinionUrl = (null == poll) ? null : poll.getOpinionUrl();
        if (!TextFormatter.INSTANCE.hasText(opinionUrl)) {
            return;
        }

        Intent intent = UrlRouter.createIntentForUrl(getContext(), opinionUrl);
        if (null == intent) {
            return;
        }

        getContext().startActivity(intent);

        if (null != tracker) {
            tracker.trackVotingAction(poll.getId(), EventTracker.VotingAction.OPEN_OPINIONS);
        }
    }

    /**
     * Shows percentages without a vote: the results button fades and is replaced by the vote count
     * and, unless closed, the vote button; rows lock and their images fade into percentages.
     * Tracking is skipped when the reader has already voted.
     */
    public final void showResults() {
        if (null != tracker && !this.wasAnswered) {
            if (null != poll) {
                tracker.trackVotingAction(poll.getId(), EventTracker.VotingAction.SHOW_RESULTS);
            }
        }
        resultsButton.setEnabled(false);
        resultsButton.animate()
                .alpha(0.0f)
                .setDuration(600)
                .withEndAction(() -> restoreVoting());

        for (int i = 0; i < answerHolders.size(); ++i) {
            final AnswerHolder holder = answerHolders.get(i);
            holder.root.setClickable(false);
            holder.percentage.setAlpha(1.0f);
            holder.image.animate()
                    .alpha(0.0f)
                    .setDuration(600)
                    .withEndAction(() -> {
                        holder.image.setVisibility(INVISIBLE);
                        holder.percentage.setVisibility(VISIBLE);
                    });
        }
        // Starts the bar animations from the last animateBars; the list is not emptied, so a
        // repeat call starts them again.
        startAnimations();
    }

    /**
     * End action of the results fade; a closed poll gets no vote button.
     */
    private void restoreVoting() {
        resultsButton.setVisibility(INVISIBLE);
        voteCountText.setVisibility(VISIBLE);
        voteCountText.setAlpha(1.0f);
        voteCountText.setEnabled(true);

        if (closed) {
            voteButton.setVisibility(GONE);
        } else {
            voteButton.setVisibility(VISIBLE);
            voteButton.setAlpha(1.0f);
            voteButton.setEnabled(true);
        }
    }

    /**
     * Reverses showResults: rows unlock and swap percentages back to images, the vote button and
     * count fade out, the results button returns and the queued reverse bar animations play.
     */
    public final void returnToVoting() {
        if (null != tracker) {
            if (null != poll) {
                tracker.trackVotingAction(poll.getId(), EventTracker.VotingAction.RETURN_TO_VOTING);
            }
        }
        voteButton.setEnabled(false);
        voteCountText.setEnabled(false);
        voteButton.animate()
                .alpha(0.0f)
                .setDuration(600)
                .withEndAction(() -> showVoteButton());
        voteCountText.animate()
                .alpha(0.0f)
                .setDuration(600);

        for (int i = 0; i < answerHolders.size(); ++i) {
            final AnswerHolder holder = answerHolders.get(i);
            holder.root.setClickable(true);
            holder.image.setAlpha(1.0f);
            holder.percentage.animate()
                    .alpha(0.0f)
                    .setDuration(600)
                    .withEndAction(() -> {
                        holder.percentage.setVisibility(INVISIBLE);
                        holder.image.setVisibility(VISIBLE);
                    });
        }
        startFinishingAnimations();
    }

    /**
     * End action of the vote button fade, leaving the results button as the way back to results.
     */
    private void showVoteButton() {
        voteButton.setVisibility(INVISIBLE);
        resultsButton.setVisibility(VISIBLE);
        resultsButton.setEnabled(true);
        voteCountText.setVisibility(INVISIBLE);
        resultsButton.setAlpha(1.0f);
        voteButton.setText(getResources().getString(R.string.vote));
    }

    public final void startAnimations() {
        for (ValueAnimator animator : pendingAnimations) {
            animator.start();
        }
    }

    /**
     * Emptied after starting, so the reverse animations play once; new ones are queued only when a
     * grow animation ends again.
     */
    public final void startFinishingAnimations() {
        for (ValueAnimator animator : finishingAnimations) {
            animator.start();
        }
        finishingAnimations.clear();
    }

    public final void cancelAnimations() {
        for (ValueAnimator animator : pendingAnimations) {
            animator.cancel();
        }

        for (ValueAnimator animator : finishingAnimations) {
            animator.cancel();
        }

        pendingAnimations.clear();
        finishingAnimations.clear();
    }

    /**
     * The vote button returns to voting instead of sending a vote; only a tap on a row sends one.
     */
    private void onVoteButtonClick(View view) {
        returnToVoting();
    }

    private void onResultsButtonClick(View view) {
        showResults();
    }

    private void onOpinionsButtonClick(View view) {
        openOpinion();
    }

    // picks the plural form of the vote count label
    public static String formatVoteCount(int value) {
        StringBuilder builder = new StringBuilder(String.valueOf(value));
        builder.append(" ");
        if (value == 1) {
            builder.append(opinionOneText);
        } else {
            // lastTwo holds the last digit and lastDigit the tens digit: 22 gives 2 and 2, the few
            // form; 12 has a tens digit of 1, the many form; 25 and 101 also give the many form.
            int lastTwo = value % 10;
            int lastDigit = (value - lastTwo) / 10 % 10;
            if (lastDigit == 1) {
                builder.append(opinionManyText);
            } else {
                if ((lastTwo >= 2 && lastTwo <= 4)) {
                    builder.append(opinionFewText);
                } else {
                    builder.append(opinionManyText);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns whatever number the store kept for this poll, or -1 with no store bound.
     */
    public final int findVoteIndex(int pollId) {
        if (null != voteStore) {
            return voteStore.getPollAnswerNumber(pollId);
        }
        return -1;
    }

    /**
     * Sets each row's percent and option text and queues a 600 ms scale-in of its bar, whose end
     * listener narrows the bar to the option's share and queues the reverse. It reads one holder
     * per option, as populate builds them.
     */
    public final void animateBars() {
        pendingAnimations.clear();
        final SparseArray<PollOptionPOJO> pollOptions = poll.getOptions();
        if (pollOptions == null || pollOptions.size() <= 0) {
            return;
        }
        if (answerHolders == null || answerHolders.size() <= 0) {
            return;
        }

        for (int i = 0; i < pollOptions.size(); ++i) {
            final AnswerHolder holder = answerHolders.get(i);
            // Share of all votes, e.g. 3 of 8 gives 0.375; a total of 0 gives 0, and a full share
            // is capped at 0.99.
            float value = (poll.getVotesNumber() != 0) ? pollOptions.valueAt(i).getVotes() / (float) poll.getVotesNumber() : 0.0f;

            if (value >= 1.0f) {
                value = 0.99f;
            }
            ValueAnimator sizeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            sizeAnimator.addUpdateListener(valueAnimator -> {
                float val = (float) valueAnimator.getAnimatedValue();
                holder.background.setScaleX(val);
                holder.background.setScaleY(val);
            });
            final float finalValue = value;
            sizeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.background.getLayoutParams();

                    // Dropping the end constraint lets matchConstraintPercentWidth set the width,
                    // starting from the bar's measured fraction of the row so the change starts at
                    // its present size.
                    params.endToEnd = -1;
                    float constraint = holder.background.getWidth() / (float) holder.root.getWidth();
                    params.matchConstraintPercentWidth = constraint;
                    holder.background.setLayoutParams(params);
                    ValueAnimator anim = ValueAnimator.ofFloat(constraint, finalValue);

                    anim.addUpdateListener(valueAnimator -> {
                        params.matchConstraintPercentWidth = (float) valueAnimator.getAnimatedValue();
                        holder.background.setLayoutParams(params);
                    });
                    anim.setDuration(300);
                    anim.start();

                    final float maxConstraint = constraint;

                    // reverse animation, run when returning to voting
                    final ValueAnimator finishAnim = ValueAnimator.ofFloat(finalValue, maxConstraint);
                    finishAnim.addUpdateListener(valueAnimator -> {
                        final ConstraintLayout.LayoutParams tempParams = (ConstraintLayout.LayoutParams) holder.background.getLayoutParams();
                        tempParams.matchConstraintPercentWidth = (float) valueAnimator.getAnimatedValue();
                        holder.background.setLayoutParams(tempParams);
                    });
                    finishAnim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Pins the bar to all four sides of the box again (size 0 means match
                            // constraints), then scales it down to nothing, the reverse of the
                            // grow step.
                            ConstraintLayout.LayoutParams tempParams = new ConstraintLayout.LayoutParams(0, 0);
                            tempParams.startToStart = holder.box.getId();
                            tempParams.topToTop = holder.box.getId();
                            tempParams.bottomToBottom = holder.box.getId();
                            tempParams.endToEnd = holder.box.getId();
                            holder.background.setLayoutParams(tempParams);

                            final ValueAnimator sizeFinishAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
                            sizeFinishAnimator.addUpdateListener(valueAnimator -> {
                                float val = (float) valueAnimator.getAnimatedValue();
                                holder.background.setScaleX(val);
                                holder.background.setScaleY(val);
                            });
                            sizeFinishAnimator.setDuration(300);
                            sizeFinishAnimator.start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    finishAnim.setDuration(300);

                    // Queued only here, so returning to voting before a bar has finished growing
                    // plays no reverse for that bar.
                    finishingAnimations.add(finishAnim);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            sizeAnimator.setDuration(300);

            // The same share as a rounded percent, e.g. 3 of 8 gives round(37.5) = 38.
            final int percent = (poll.getVotesNumber() > 0) ? Math.round(poll.getOptions().valueAt(i).getVotes() / (float) poll.getVotesNumber() * 100.0f) : 0;
            holder.percentage.setText(String.format(getResources().getString(R.string.percent_format), percent));
            holder.text.setText(pollOptions.valueAt(i).getOption());
            // This 600 ms replaces the 300 ms set above.
            sizeAnimator.setDuration(600);
            pendingAnimations.add(sizeAnimator);
        }
    }

    /**
     * Inner class, so each row reads the layout's current fontSize and context when it is built.
     */
    public class AnswerHolder {

        public final View root;
        public final TextView text;
        public final TextView percentage;
        public final ImageView image;
        public final View background;
        public final View box;

        public AnswerHolder(LayoutInflater inflater, ViewGroup root) {
            // Inflated without attaching; populate adds it to the container.
            this.root = inflater.inflate(R.layout.poll_answer_item, root, false);

            this.background = this.root.findViewById(R.id.answer_background);
            this.text = this.root.findViewById(R.id.answer_text);
            this.box = this.root.findViewById(R.id.answer_box);
            this.percentage = this.root.findViewById(R.id.answer_percentage);
            this.image = this.root.findViewById(R.id.answer_image_view);

            this.root.setClickable(true);
            // Sizes follow fontSize: at 16 the image scales to about 0.94 and the percentage text
            // is 19.
            image.setScaleX(fontSize / 17.0f);
            image.setScaleY(fontSize / 17.0f);
            percentage.setTextSize(fontSize + 3);
            text.setTextSize(fontSize);

            // Resolves the theme's selectable background so a tapped row shows the platform's
            // press feedback.
            TypedValue outValue = new TypedValue();
            getContext().getTheme()
                    .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            this.root.setBackgroundResource(outValue.resourceId);
        }
    }
}

package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.pelbetro.mobile.activity.ArticleSingleActivity;
import pl.pelbetro.mobile.widgets.article.ArticleContestWidget;
import pl.pelbetro.mobile.widgets.poll.PollLayout;
import pl.pelbetro.mobile.widgets.widget.ContestTeaserRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.MottoRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.PollRecyclerItem;
import stub.ApiServer;

/**
 * Polls (in an article and on the home screen), the motto's likes and contest entries, against the
 * stand-in server, which counts the votes and stores the entries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen lays out every home block
public class VotingTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void articlePollVoteIsCountedShownAndNotOfferedAgain() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        PollLayout poll = only(openArticle(110), PollLayout.class);
        assertEquals("Szopka z bursztynu+ | Szopka z piernika+ | Ruchoma szopka+", rows(poll));
        tap(poll.answerHolders.get(1).root);
        assertTrue(AppHost.until(5, () -> !server.received("poll/vote/51").isEmpty() && poll.voteButton.getVisibility() == View.GONE));
        assertEquals(List.of(Map.of("option", "2")), server.received("poll/vote/51"));
        AppHost.settle(1);
        assertEquals("Szopka z bursztynu 55% | Szopka z piernika 36%* | Ruchoma szopka 9%", rows(poll));

        PollLayout again = only(openArticle(110), PollLayout.class);
        AppHost.settle(1);
        assertEquals("Szopka z bursztynu 55% | Szopka z piernika 36%* | Ruchoma szopka 9%", rows(again));
        assertEquals(View.GONE, again.voteButton.getVisibility());
        assertEquals("11 głosów", again.voteCountText.getText().toString());
    }

    @Test
    public void aVoteThatFailsLeavesEveryAnswerOpen() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        PollLayout poll = only(openArticle(110), PollLayout.class);
        server.stop(); // the vote finds no server
        tap(poll.answerHolders.get(1).root);
        AppHost.settle(2);
        assertEquals("Szopka z bursztynu+ | Szopka z piernika+ | Ruchoma szopka+", rows(poll));
    }

    @Test
    public void homePollAndMottoVotesAreCountedAndContestsListed() throws Exception {
        server = AppHost.serve(AppHost.data("config.json", homeConfig("news", "poll", "motto", "contests_teaser")));
        Activity home = AppHost.startApp();
        assertTrue(AppHost.until(10, () -> all(home.getWindow().getDecorView(), PollRecyclerItem.class).size() == 1
                && only(home, PollRecyclerItem.class).hasContent() && only(home, MottoRecyclerItem.class).hasContent()));
        PollLayout poll = only(home, PollRecyclerItem.class).pollLayout;
        assertEquals("Czy nowy most poprawił dojazd do centrum?", poll.questionText.getText().toString());
        tap(poll.answerHolders.get(0).root);
        assertTrue(AppHost.until(5, () -> !server.received("poll/vote/52").isEmpty() && poll.voteButton.getVisibility() == View.GONE));
        assertEquals(List.of(Map.of("option", "1")), server.received("poll/vote/52"));
        AppHost.settle(1);
        assertEquals("Tak, wyraźnie 71%* | Nie widzę różnicy 24% | Jest gorzej 5%", rows(poll));

        MottoRecyclerItem motto = only(home, MottoRecyclerItem.class);
        assertEquals("12", motto.upvoteCountView.getText().toString());
        tap(motto.likeLayout);
        assertTrue(AppHost.until(5, () -> "13".equals(motto.upvoteCountView.getText().toString())));
        assertEquals(List.of(Map.of("option", "1")), server.received("motto/vote/7"));
        assertEquals(1, ((PelbetroApplication) AppHost.app()).getTracker().getMottoOption(7));

        List<String> teaser = new ArrayList<>();
        AppHost.texts(only(home, ContestTeaserRecyclerItem.class), teaser);
        assertTrue(teaser.toString(), teaser.contains("Wygraj bilety na koncert kolęd"));
    }

    @Test
    public void contestEntryIsCheckedSentAndRemembered() throws Exception {
        server = AppHost.serve(AppHost.EXAMPLE);
        ArticleContestWidget contest = only(openArticle(110), ArticleContestWidget.class);
        contest.nameInput.setText("Jan");
        contest.surnameInput.setText("Kowalski");
        answer(contest).setText("Z bursztynu");
        tap(contest.sendButton);
        assertEquals(contest.getContext().getString(R.string.contest_validation_err_mail), toast());

        // the draft outlives the screen
        ArticleContestWidget reopened = only(openArticle(110), ArticleContestWidget.class);
        assertEquals("Jan", reopened.nameInput.getText().toString());
        assertEquals("Z bursztynu", answer(reopened).getText().toString());
        reopened.mailInput.setText("jan.kowalski@example.com");
        tap(reopened.sendButton);
        assertEquals(reopened.getContext().getString(R.string.contest_validation_err_reg_check), toast());
        AppHost.settle(1);
        assertTrue(server.received("contest/send/3").isEmpty());

        tap(reopened.regCheckBox);
        tap(reopened.policyCheckBox);
        tap(reopened.sendButton);
        assertTrue(AppHost.until(5, () -> reopened.sendSuccessView.getVisibility() == View.VISIBLE));
        assertEquals(List.of(Map.of("imie", "Jan", "nazwisko", "Kowalski", "email", "jan.kowalski@example.com", "odpowiedz", "Z bursztynu")),
                server.received("contest/send/3"));
        assertEquals(View.GONE, reopened.userForm.getVisibility());

        ArticleContestWidget sent = only(openArticle(110), ArticleContestWidget.class);
        assertEquals(View.VISIBLE, sent.sendSuccessView.getVisibility());
        assertEquals(View.GONE, sent.bottomButtons.getVisibility());
    }

    @Test
    public void resultsCanBeSeenBeforeVotingAndAClosedPollTakesNoVote() throws Exception {
        JsonArray polls = JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("polls.json"))).getAsJsonArray();
        polls.get(1).getAsJsonObject().addProperty("closed", true);
        JsonObject article = JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("articles/110.json"))).getAsJsonObject();
        article.getAsJsonObject("att").add("polls", JsonParser.parseString("[{\"id\": 51}, {\"id\": 52}]"));
        server = AppHost.serve(AppHost.data("polls.json", polls.toString(), "articles/110.json", article.toString()));
        List<PollLayout> shown = all(openArticle(110).getWindow().getDecorView(), PollLayout.class);
        PollLayout open = shown.get(0), closed = shown.get(1);

        tap(open.resultsButton);
        AppHost.settle(1);
        assertEquals("Szopka z bursztynu 60% | Szopka z piernika 30% | Ruchoma szopka 10%", rows(open));
        assertEquals(View.VISIBLE, open.voteButton.getVisibility());
        tap(open.voteButton);
        AppHost.settle(1);
        assertEquals("Szopka z bursztynu+ | Szopka z piernika+ | Ruchoma szopka+", rows(open));

        AppHost.settle(1);
        assertEquals("Tak, wyraźnie 70% | Nie widzę różnicy 25% | Jest gorzej 5%", rows(closed));
        assertEquals(View.GONE, closed.voteButton.getVisibility());
        tap(closed.answerHolders.get(0).root);
        AppHost.settle(1);
        assertTrue(server.received("poll/vote/52").isEmpty());
    }

    /** The poll's rows as the reader sees them: option, its share when shown, "*" on the marked one
     *  (bold),
     *  and "+" on those that take a tap. */
    static String rows(PollLayout poll) {
        List<String> rows = new ArrayList<>();
        for (PollLayout.AnswerHolder holder : poll.answerHolders) {
            Typeface face = holder.text.getTypeface();
            rows.add(holder.text.getText() + (holder.percentage.getVisibility() == View.VISIBLE ? " " + holder.percentage.getText() : "")
                    + (face != null && (face.getStyle() & Typeface.BOLD) != 0 ? "*" : "") + (holder.root.isClickable() ? "+" : ""));
        }
        return String.join(" | ", rows);
    }

    /** A tap as the screen delivers it: only a view that takes clicks gets one. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the last toast (the app's toasts have their own view). */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toaster_text)).getText().toString();
    }

    static EditText answer(ArticleContestWidget contest) {
        return (EditText) contest.questionsLayout.findViewWithTag(contest.contest.getQuestions().get(0));
    }

    /** Opens the article screen as the app does (PelbetroActivity.openNewArticle) and waits for the article. */
    static ArticleSingleActivity openArticle(int id) throws Exception {
        ArticleSingleActivity screen = (ArticleSingleActivity) AppHost.launch(new Intent(AppHost.app(), ArticleSingleActivity.class).putExtra("articleId", id));
        assertTrue(AppHost.until(10, () -> screen.articleFragment != null && screen.articleFragment.article != null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the reader looks before tapping
        return screen;
    }

    /** The example config with only the home blocks of the given types, in that order. */
    static String homeConfig(String... types) throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(AppHost.EXAMPLE.resolve("config.json"))).getAsJsonObject();
        JsonArray widgets = new JsonArray();
        for (String type : types) {
            for (JsonElement e : config.getAsJsonArray("widgets")) {
                JsonObject widget = e.getAsJsonObject();
                if (widget.get("type").getAsString().equals(type)) {
                    widget.addProperty("page_index", widgets.size());
                    widgets.add(widget);
                    break;
                }
            }
        }
        config.add("widgets", widgets);
        return config.toString();
    }

    static <T> T only(Activity activity, Class<T> type) {
        List<T> found = all(activity.getWindow().getDecorView(), type);
        assertEquals(type.getSimpleName(), 1, found.size());
        return found.get(0);
    }

    static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}

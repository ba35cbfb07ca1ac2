package pl.pelbetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.NetworkResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.ConfigRequest;
import app.api.NewsWidgetRequest;
import app.api.PollRequest;
import app.widget.request.SliderRequest;
import pl.pelbetro.mobile.activity.WidgetCategoryActivity;
import pl.pelbetro.mobile.model.db.DatabaseHelper;
import pl.pelbetro.mobile.model.db.PelbetroContract;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.PollDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleTableDAO;
import pl.pelbetro.mobile.model.db.dao.widget.SliderDAO;
import pl.pelbetro.mobile.model.pojo.ConfigPOJO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;
import pl.pelbetro.mobile.model.pojo.PollPOJO;
import pl.pelbetro.mobile.model.pojo.article.ArticleTablePOJO;
import pl.pelbetro.mobile.widgets.widget.NewsRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.SliderRecyclerItem;
import pl.pelbetro.mobile.widgets.widget.WidgetCategoryRecyclerItem;

/** The content provider under the DAOs, the schema, a deserializer, and the blocks' cursor reads. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static final String PAGE = "[{\"id\": 101, \"title\": \"Most otwarty\", \"photo_url\": \"https://dev.portal.example/images/most.png\", \"comments_number\": 12, \"publicate_date\": \"2026-12-18 08:15:00\", \"is_important\": 1, \"is_new\": 1, \"is_sponsored\": 0, \"visible_on_mainpage\": true, \"url\": \"u1\"},"
            + "{\"id\": 102, \"title\": \"Zima na drogach\", \"photo_url\": \"https://dev.portal.example/images/zima.png\", \"comments_number\": 3, \"publicate_date\": \"2026-12-18 07:40:00\", \"is_important\": 0, \"is_new\": 1, \"is_sponsored\": 0, \"visible_on_mainpage\": true, \"url\": \"u2\"},"
            + "{\"id\": 103, \"title\": \"Jarmark\", \"photo_url\": \"https://dev.portal.example/images/jarmark.png\", \"comments_number\": 0, \"publicate_date\": \"2026-12-17 18:05:00\", \"is_important\": 0, \"is_new\": 0, \"is_sponsored\": 0, \"visible_on_mainpage\": true, \"url\": \"u3\"}]";

    private static NewsPOJO.List page(String json) {
        return new NewsWidgetRequest("najnowsze", 0, null, null).parseNetworkResponse(response(json)).result;
    }

    private static PollPOJO poll(String json) {
        return new PollRequest(4, true, null, null).parseNetworkResponse(response(json)).result;
    }

    private static NetworkResponse response(String json) {
        return new NetworkResponse(json.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> titles(ContentResolver cr) {
        List<String> titles = new ArrayList<>();
        for (NewsPOJO n : NewsDAO.getNewsByCategoryId(cr, 1, 25)) titles.add(n.getTitle());
        return titles;
    }

    @Test
    public void newsDaoSavesAPageAndAFreshPageUpdatesAndDropsRowsInOneNotifiedBatch() {
        ContentResolver cr = AppHost.app().getContentResolver();
        AtomicInteger changes = new AtomicInteger();
        cr.registerContentObserver(PelbetroContract.News.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.incrementAndGet();
            }
        });

        assertTrue(NewsDAO.saveList(cr, page(PAGE), 1, true, true));
        assertEquals(List.of("Most otwarty", "Zima na drogach", "Jarmark"), titles(cr));
        NewsPOJO zima = NewsDAO.getNewsById(cr, 102);
        assertEquals(3, zima.getCommentsNumber());
        assertEquals(page(PAGE).get(1).getPublicateDate(), zima.getPublicateDate());
        assertEquals(102, NewsDAO.getNewsIdForPosition(cr, 1, 1));
        assertEquals(1, NewsDAO.getPositionForNewsId(cr, 102, 1));
        assertTrue(changes.get() > 0);

        // A fresh first page: 102 is updated in the batch, 104 inserted, 101 and 103 deleted.
        changes.set(0);
        assertTrue(NewsDAO.saveList(cr, page("[" + PAGE.substring(PAGE.indexOf("{\"id\": 102"), PAGE.indexOf(",{\"id\": 103"))
                .replace("Zima na drogach", "Zima odpuszcza").replace("\"comments_number\": 3", "\"comments_number\": 8")
                + ",{\"id\": 104, \"title\": \"Nowy park\", \"photo_url\": \"p\", \"publicate_date\": \"2026-12-18 09:00:00\", \"is_important\": 0, \"is_new\": 1, \"is_sponsored\": 0, \"visible_on_mainpage\": false, \"url\": \"u4\"}]"),
                1, true, true));
        assertEquals(List.of("Zima odpuszcza", "Nowy park"), titles(cr));
        assertEquals(8, NewsDAO.getNewsById(cr, 102).getCommentsNumber());
        assertNull(NewsDAO.getNewsById(cr, 101));
        assertEquals(2, NewsDAO.countAllNewsByCategoryID(cr, 1));
        assertTrue(changes.get() > 0);
    }

    @Test
    public void aPollDeserializedFromItsJsonIsStoredAndTheNextOneReplacesItAndItsOptions() {
        PollPOJO first = poll("{\"id\": 31, \"question\": \"Czy most jest potrzebny?\", \"votes_number\": 10, \"closed\": false, \"show_results\": true,"
                + " \"opinion_count\": 5, \"options\": [{\"nr\": 2, \"votes\": 4, \"option\": \"Nie\", \"percent\": 40, \"answered\": false},"
                + " {\"nr\": 1, \"votes\": 6, \"option\": \"Tak\", \"percent\": 60, \"answered\": true}]}");
        assertEquals(31, first.getId());
        assertEquals(Integer.valueOf(4), first.getCategoryId());
        assertEquals("Czy most jest potrzebny?", first.getQuestion());
        // Options are keyed by nr; opinion_count counts only with an opinion_url.
        assertEquals("Tak", first.getOptions().get(1).getOption());
        assertTrue(first.getOptions().get(1).getAnswered());
        assertEquals(31, first.getOptions().get(2).getPollId());
        assertEquals(0, first.getOpinionCount());

        ContentResolver cr = AppHost.app().getContentResolver();
        assertTrue(PollDAO.savePoll(cr, first, 4));
        assertEquals(List.of(31), pollIds(cr));
        assertEquals(2, PollDAO.getPolls(cr, -1).get(0).getOptions().size());

        PollPOJO next = poll("{\"id\": 32, \"question\": \"Jarmark co roku?\", \"votes_number\": 0, \"closed\": false, \"show_results\": false,"
                + " \"opinion_url\": \"https://dev.portal.example/opinie/32\", \"opinion_count\": 7,"
                + " \"options\": [{\"nr\": 1, \"votes\": 0, \"option\": \"Tak\", \"percent\": 0, \"answered\": false}]}");
        assertEquals(7, next.getOpinionCount());
        assertTrue(PollDAO.savePoll(cr, next, 4));
        assertEquals(List.of(32), pollIds(cr));
        try (Cursor options = cr.query(PelbetroContract.PollOption.CONTENT_URI, null, "poll_id=?", new String[]{"31"}, null)) {
            assertEquals(0, options.getCount());
        }
    }

    private static List<Integer> pollIds(ContentResolver cr) {
        List<Integer> ids = new ArrayList<>();
        try (Cursor c = cr.query(PelbetroContract.Poll.CONTENT_URI, new String[]{"id"}, "category_id=?", new String[]{"4"}, null)) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        }
        return ids;
    }

    @Test
    public void theSchemaHoldsEveryColumnTheContractReadsAndAnUpgradeKeepsSavedNewsOnly() throws Exception {
        ContentResolver cr = AppHost.app().getContentResolver();
        int tables = 0;
        for (Class<?> table : PelbetroContract.class.getDeclaredClasses()) {
            Field uri, projection;
            try {
                uri = table.getField("CONTENT_URI");
                projection = table.getField("PROJECTION_ALL");
            } catch (NoSuchFieldException e) {
                continue;
            }
            try (Cursor c = cr.query((Uri) uri.get(null), (String[]) projection.get(null), null, null, null)) {
                assertEquals(table.getSimpleName(), 0, c.getCount());
            }
            tables++;
        }
        assertTrue(tables > 30);

        // An installed database one version older: its cached news go, saved news stay.
        AppHost.app().getContentResolver().query(PelbetroContract.News.CONTENT_URI, null, null, null, null).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("trojmiastopl").getPath(), null, 0);
        db.execSQL("INSERT INTO news (_id, category_id, title, photo_url, publicate_date, comments_number, weight, is_important, is_new, is_sponsored, newest) VALUES (1, 1, 't', 'p', 0, 0, 1, 0, 0, 0, 1)");
        db.execSQL("INSERT INTO news_stored (_id, category_id, title, photo_url, publicate_date, comments_number, weight, is_important, is_new, is_sponsored, newest, added) VALUES (2, 1, 's', 'p', 0, 0, 1, 0, 0, 0, 1, 5)");
        db.setVersion(65);
        db.close();
        SQLiteDatabase upgraded = new DatabaseHelper(AppHost.app()).getReadableDatabase();
        assertEquals(66, upgraded.getVersion());
        try (Cursor news = upgraded.rawQuery("SELECT _id FROM news", null);
             Cursor stored = upgraded.rawQuery("SELECT _id FROM news_stored", null)) {
            assertEquals(0, news.getCount());
            assertEquals(1, stored.getCount());
        }
    }

    @Test
    public void aSavedArticlesTableStaysSavedWhenTheArticleIsReadAgain() {
        ContentResolver cr = AppHost.app().getContentResolver();
        SparseArray<ArticleTablePOJO> tables = new SparseArray<>();
        tables.put(0, new ArticleTablePOJO().setArticleId(7).setIndex(0).setTableContent("<table><tr><td>1</td></tr></table>").setStored(1));
        ArticleTableDAO.saveList(cr, tables);
        // The same article read again from the server, then the cache clean-up.
        tables.get(0).setStored(0);
        ArticleTableDAO.saveList(cr, tables);
        ArticleTableDAO.truncate(cr, false);
        assertEquals(1, ArticleTableDAO.getArticleTables(cr, 7).get(0).getStored());
    }

    @Test
    public void theMainScreenBlocksReadTheStoredRowsThroughAsyncDatabaseReader() throws Exception {
        // What the splash stored before; the server is down now.
        AppHost.serve(AppHost.EXAMPLE).stop();
        ContentResolver cr = AppHost.app().getContentResolver();
        ConfigPOJO config = new ConfigRequest(AppHost.app(), -1, null, null)
                .parseNetworkResponse(response(Files.readString(AppHost.EXAMPLE.resolve("config.json")))).result;
        assertTrue(WidgetCategoryDAO.saveList(cr, config.getWidgetList()));
        assertTrue(WebServiceDAO.saveList(cr, config.getWebServicesList()));
        assertTrue(NewsDAO.saveList(cr, page(PAGE), 1, true, true));
        assertTrue(SliderDAO.saveList(cr, new SliderRequest(null, null).parseNetworkResponse(response(
                "[{\"id\": 7, \"title\": \"Most z lotu ptaka\", \"photo_url\": \"https://dev.portal.example/images/most.png\", \"url\": \"https://dev.portal.example/most-n7.html\"}]")).result, 2));

        Activity main = AppHost.launch(new Intent(AppHost.app(), WidgetCategoryActivity.class));
        assertTrue(AppHost.until(20, () -> AppHost.texts(main).containsAll(List.of("Zima na drogach  3", "Most z lotu ptaka"))));
        List<WidgetCategoryRecyclerItem> blocks = new ArrayList<>();
        blocks(main.getWindow().getDecorView(), blocks);
        int read = 0;
        for (WidgetCategoryRecyclerItem block : blocks) {
            int category = block.getWidgetCategory().getCategoryId();
            if (block instanceof NewsRecyclerItem && category == 1 || block instanceof SliderRecyclerItem && category == 2) {
                assertEquals(AsyncTask.Status.FINISHED, block.databaseReader.getStatus());
                read++;
            }
        }
        assertEquals(2, read);
    }

    private static void blocks(View view, List<WidgetCategoryRecyclerItem> out) {
        if (view instanceof WidgetCategoryRecyclerItem) out.add((WidgetCategoryRecyclerItem) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) blocks(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

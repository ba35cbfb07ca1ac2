/*
 * Defines the app's local SQLite schema and offers static helpers that empty stored content
 * through the ContentResolver. SQLiteOpenHelper opens the database under a fixed name at schema
 * version 66. It calls onCreate for a new file and onUpgrade when the file carries a lower
 * version. onCreate issues CREATE TABLE IF NOT EXISTS for each table, so it also serves as the
 * last step of onUpgrade: onUpgrade drops most content tables, trims or alters the tables it
 * keeps, then lets onCreate rebuild whatever is missing. The two clear methods leave the schema
 * alone and only call truncate on the DAOs.
 */
package pl.pelbetro.mobile.model.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.pelbetro.mobile.appwidget.ReportAppWidgetProvider;
import pl.pelbetro.mobile.model.db.dao.ContestDAO;
import pl.pelbetro.mobile.model.db.dao.ContestQuestionDAO;
import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.PollDAO;
import pl.pelbetro.mobile.model.db.dao.PollOptionDAO;
import pl.pelbetro.mobile.model.db.dao.PushMessageDAO;
import pl.pelbetro.mobile.model.db.dao.ReportDAO;
import pl.pelbetro.mobile.model.db.dao.ReportTypeDAO;
import pl.pelbetro.mobile.model.db.dao.WebServiceDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleAdDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleBeforeAfterDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleEventRelatedDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleGalleryPhotoDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleLinkDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleListDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleOpinionDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticlePanoramaDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticlePhotoDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticlePlaceRelatedDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleRankDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleRankObjectDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleRelatedDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleSportResultDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleTableDAO;
import pl.pelbetro.mobile.model.db.dao.article.ArticleVideoDAO;
import pl.pelbetro.mobile.model.db.dao.widget.AdBannerDAO;
import pl.pelbetro.mobile.model.db.dao.widget.ContestTeaserDAO;
import pl.pelbetro.mobile.model.db.dao.widget.MottoDAO;
import pl.pelbetro.mobile.model.db.dao.widget.MoviePremiereDAO;
import pl.pelbetro.mobile.model.db.dao.widget.TVNewsDAO;
import pl.pelbetro.mobile.model.db.dao.widget.UpcomingEventDAO;
import pl.pelbetro.mobile.model.db.dao.widget.WeatherDAO;

/**
 * The static clear methods work through the ContentResolver and need only a Context, not an open
 * helper instance, while onCreate and onUpgrade work on the raw SQLiteDatabase handed in by
 * SQLiteOpenHelper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The version argument drives the upgrade path: raising 66 makes SQLiteOpenHelper call
     * onUpgrade on the next open with the file's old number, and each threshold in onUpgrade is
     * compared against that old number. The null factory selects the default cursor factory.
     */
    public DatabaseHelper(Context context) {
        super(context, "trojmiastopl", null, 66);
    }

    /**
     * Empties only the three configuration lists, leaving news, articles and widget data in place.
     * clearOldData starts with the same three calls, so calling both is redundant rather than
     * harmful.
     */
    public static void clearOldConfigLists(Context context) {
        ContentResolver cr = context.getContentResolver();
        WidgetCategoryDAO.truncate(cr);
        WebServiceDAO.truncate(cr);
        ReportTypeDAO.truncate(cr);
    }

    /**
     * Empties every content table reachable through these DAOs, config lists included. Each call
     * goes through the ContentResolver, so the work happens wherever the matching provider runs,
     * not directly on a SQLiteDatabase.
     */
    public static void clearOldData(Context context) {
        ContentResolver cr = context.getContentResolver();
        WidgetCategoryDAO.truncate(cr);
        WebServiceDAO.truncate(cr);
        ReportTypeDAO.truncate(cr);
        NewsDAO.truncate(cr);
        ArticleDAO.truncate(cr);
        // These ten DAOs take a second boolean argument, passed as false in every call here. The
        // DAOs above and below them take only the resolver.
        ArticleLinkDAO.truncate(cr, false);
        ArticlePhotoDAO.truncate(cr, false);
        ArticleVideoDAO.truncate(cr, false);
        ArticleSportResultDAO.truncate(cr, false);
        ArticleBeforeAfterDAO.truncate(cr, false);
        ArticlePanoramaDAO.truncate(cr, false);
        ArticleListDAO.truncate(cr, false);
        ArticleTableDAO.truncate(cr, false);
        ArticleRankDAO.truncate(cr, false);
        ArticleRankObjectDAO.truncate(cr, false);
        // From here on each DAO is truncated with the resolver alone; the order of calls carries
        // no dependency that the shown code enforces.
        ArticleRelatedDAO.truncate(cr);
        ArticleEventRelatedDAO.truncate(cr);
        ArticlePlaceRelatedDAO.truncate(cr);
        ArticleOpinionDAO.truncate(cr);
        ArticleGalleryPhotoDAO.truncate(cr);
        ArticleAdDAO.truncate(cr);
        PollDAO.truncate(cr);
        PollOptionDAO.truncate(cr);
        ContestDAO.truncate(cr);
        ContestQuestionDAO.truncate(cr);
        MoviePremiereDAO.truncate(cr);
        UpcomingEventDAO.truncate(cr);
        TVNewsDAO.truncate(cr);
        WeatherDAO.truncate(cr);
        ContestTeaserDAO.truncate(cr);
        MottoDAO.truncate(cr);
        PushMessageDAO.truncate(cr);
        AdBannerDAO.truncate(cr);
        // The flag is true only when getWidgetIds returns at least one id, that is when a report
        // widget is on the home screen. With no widgets placed, the length is 0 and false is
        // passed.
        ReportDAO.truncate(cr, ReportAppWidgetProvider.getWidgetIds(context).length > 0);
    }

    /**
     * Reports whether a column is present by reading only the result header. Any failure, for
     * example a table that does not exist, leaves the answer false, so callers cannot tell a
     * missing table from a missing column.
     */
    private boolean isColumnExistsInTable(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            // LIMIT 0 returns no rows but still gives the cursor the full column list, so the
            // check costs no data reads. tableName is concatenated straight into the SQL, so it
            // has to be a plain table identifier.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            // getColumnIndex returns -1 for a name not among the result columns. An index of 0 or
            // more means the column exists.
            if (cursor.getColumnIndex(columnName) != -1) {
                exists = true;
            }
        } catch (Exception e) {
        } finally {
            // The cursor stays null if rawQuery throws, so the null check keeps close from failing
            // in that case.
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this on a database that already holds some
     * tables creates only the missing ones and never touches existing rows. onUpgrade relies on
     * that when it calls this method last.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // category_id is UNIQUE, so inserting a second row with the same category fails; _id is
        // only an autoincrement row key.
        db.execSQL("CREATE TABLE IF NOT EXISTS widget_category (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL UNIQUE, page_index INTEGER NOT NULL, name TEXT NOT NULL, fullname TEXT NOT NULL, last_update_date INTEGER NOT NULL, show_live INTEGER NOT NULL, type TEXT NOT NULL, color TEXT, url TEXT, options TEXT, shortname TEXT);");
        // web_service has no declared primary key, so duplicate rows are possible.
        // bottom_bar_index defaults to 1000 when an insert omits it.
        db.execSQL("CREATE TABLE IF NOT EXISTS web_service (fullname TEXT NOT NULL, shortname TEXT, icon TEXT NOT NULL, orderr INTEGER NOT NULL, base_url TEXT NOT NULL, type TEXT NOT NULL, visible BOOLEAN DEFAULT TRUE, pinnable BOOLEAN DEFAULT TRUE, color TEXT, share_excl TEXT DEFAULT NULL, ptr_excl TEXT DEFAULT NULL, single_item TEXT DEFAULT NULL, bottom_bar_index INTEGER DEFAULT 1000);");
        db.execSQL("CREATE TABLE IF NOT EXISTS report_type (_id INTEGER, name TEXT NOT NULL, url TEXT NOT NULL, _default BOOLEAN NOT NULL, phrases TEXT DEFAULT NULL)");
        // The key pairs _id with category_id, so the same news id can be stored once per category;
        // for example id 5 in categories 1 and 2 gives two rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS news (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, title TEXT NOT NULL, photo_url TEXT NOT NULL, publicate_date INTEGER NOT NULL, comments_number INTEGER NOT NULL, weight INTEGER NOT NULL, is_important INTEGER NOT NULL, is_new INTEGER NOT NULL,is_sponsored INTEGER NOT NULL, sponsored_label TEXT DEFAULT NULL,newest INTEGER NOT NULL, visible_on_mainpage BOOLEAN DEFAULT TRUE, open_in_webview INTEGER DEFAULT 0, url TEXT DEFAULT NULL, PRIMARY KEY (_id,category_id));");
        // Shares its column set with article_stored; keeping the two definitions in step matters
        // because onUpgrade adds columns to article_stored with ALTER but drops and recreates
        // article.
        db.execSQL("CREATE TABLE IF NOT EXISTS article (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, title TEXT NOT NULL, title_PLUS TEXT, content TEXT NOT NULL, author TEXT NOT NULL, publicate_date INTEGER NOT NULL, update_date INTEGER NOT NULL, comments_count INTEGER NOT NULL, photos_count INTEGER NOT NULL, videos_count INTEGER NOT NULL, share_url TEXT NOT NULL, mobile_url TEXT NOT NULL, is_sport INTEGER NOT NULL, is_sponsored INTEGER NOT NULL, sponsored_label TEXT DEFAULT NULL,author_ids TEXT DEFAULT NULL, opinion_allowed INTEGER DEFAULT 1, opinions_title TEXT DEFAULT NULL, opinions_tooltip TEXT DEFAULT NULL, opinions_show_highlighted INTEGER DEFAULT 0, open_in_webview INTEGER DEFAULT 0, PRIMARY KEY (_id,category_id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_related (article_id INTEGER NOT NULL, title TEXT NOT NULL, photo TEXT NOT NULL, related_article_id INTEGER NOT NULL, publicate_date TEXT NOT NULL, comments_number INTEGER NOT NULL, is_important INTEGER NOT NULL, is_new INTEGER NOT NULL, is_sponsored INTEGER NOT NULL, sponsored_label TEXT DEFAULT NULL,open_in_webview INTEGER DEFAULT 0,PRIMARY KEY (article_id,related_article_id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_event_related (_id INTEGER NOT NULL, type INTEGER NOT NULL, related_article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, title TEXT NOT NULL, data TEXT NOT NULL, url TEXT NOT NULL, image_url TEXT DEFAULT NULL, PRIMARY KEY (_id,type,related_article_id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_place_related (_id INTEGER NOT NULL, related_article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, title TEXT NOT NULL, address TEXT DEFAULT NULL, url TEXT NOT NULL, PRIMARY KEY (_id,related_article_id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS live_event (_id INTEGER NOT NULL, transmission_id INTEGER NOT NULL, content TEXT NOT NULL, ico INTEGER NOT NULL, ico_url TEXT NOT NULL, minute TEXT NOT NULL, current_score TEXT NOT NULL, show_score INTEGER NOT NULL, url TEXT, PRIMARY KEY (_id,transmission_id));");
        // The key (article_id, id) lets one poll id be stored under several articles. category_id
        // defaults to -1 when no category is given.
        db.execSQL("CREATE TABLE IF NOT EXISTS poll (article_id INTEGER NOT NULL, id INTEGER NOT NULL, question TEXT NOT NULL, votes_number INTEGER NOT NULL, closed INTEGER NOT NULL, show_results BOOLEAN DEFAULT TRUE, category_id INTEGER DEFAULT -1, opinion_url TEXT DEFAULT NULL, opinion_count INTEGER DEFAULT 0, PRIMARY KEY (article_id,id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS poll_option (poll_id INTEGER NOT NULL, nr INTEGER NOT NULL, votes INTEGER NOT NULL, option TEXT NOT NULL, percent INTEGER NOT NULL, answered INTEGER NOT NULL, PRIMARY KEY (poll_id,nr));");
        db.execSQL("CREATE TABLE IF NOT EXISTS contest (article_id INTEGER NOT NULL, id INTEGER NOT NULL, answered BOOLEAN DEFAULT FALSE, state TEXT NOT NULL, title TEXT NOT NULL, reward TEXT NOT NULL, details TEXT NOT NULL, time_range TEXT NOT NULL, photo_url TEXT DEFAULT NULL, winners TEXT DEFAULT NULL, answers_number INTEGER DEFAULT 0, policy_url TEXT NOT NULL, reg_url TEXT NOT NULL, category_id INTEGER DEFAULT -1, ext_phone INTEGER DEFAULT 0, ext_city INTEGER DEFAULT 0, ext_pesel INTEGER DEFAULT 0, winners_url TEXT DEFAULT NULL, PRIMARY KEY (article_id,id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS contest_question (contest_id INTEGER NOT NULL, question_id INTEGER NOT NULL, question TEXT NOT NULL, orderr INTEGER NOT NULL, PRIMARY KEY (contest_id,question_id));");
        // Each article part table below is keyed by article_id plus indeks, the part's position,
        // so an article holds at most one row per position. The stored column defaults to 0, and
        // onUpgrade deletes rows still at 0 while keeping others.
        db.execSQL("CREATE TABLE IF NOT EXISTS article_link (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, url TEXT NOT NULL, label TEXT NOT NULL, stored INTEGER DEFAULT 0, crosslink INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        // ratio is NOT NULL with a default of 0, so an insert that omits it still succeeds and
        // reads back 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS article_photo (photo_id INTEGER NOT NULL, article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, url TEXT NOT NULL, description TEXT NOT NULL, author TEXT NOT NULL, ratio REAL NOT NULL DEFAULT 0, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        // Unlike article_photo, this table has no stored column, and onUpgrade drops it outright.
        db.execSQL("CREATE TABLE IF NOT EXISTS article_gallery_photo (photo_id INTEGER NOT NULL, article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, url TEXT NOT NULL, description TEXT NOT NULL, author TEXT NOT NULL, ratio REAL NOT NULL DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_video (video_id INTEGER NOT NULL, article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, description TEXT NOT NULL, author TEXT NOT NULL, url_video TEXT NOT NULL, url_thumb TEXT NOT NULL, ratio REAL NOT NULL DEFAULT 0, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_sport_result (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, team_1 TEXT NOT NULL, team_2 TEXT NOT NULL, logo_1 TEXT NOT NULL, logo_2 TEXT NOT NULL, score TEXT NOT NULL, score_plus TEXT, discipline_id INTEGER NOT NULL, transmission_id INTEGER NOT NULL, share_url TEXT NOT NULL, stored INTEGER DEFAULT 0, url TEXT DEFAULT NULL, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_before_after (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, before_url TEXT NOT NULL, after_url TEXT NOT NULL, stored INTEGER DEFAULT 0, alt TEXT DEFAULT NULL, ratio REAL NOT NULL DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_panorama (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, url TEXT NOT NULL, alt TEXT DEFAULT NULL, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_opinion (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL, author_name TEXT, post_date BIGINT DEFAULT 0, plus INT DEFAULT 0, minus INT DEFAULT 0, highlighted INT DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_list (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, type TEXT NOT NULL, rows TEXT NOT NULL, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_table (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, caption TEXT, table_content TEXT NOT NULL, footer TEXT, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_rank (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, rank INTEGER, name TEXT NOT NULL, category TEXT NOT NULL, address TEXT NOT NULL, url_rank TEXT, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_rank_object (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, rank TEXT, name TEXT NOT NULL, address TEXT, city TEXT, rating TEXT, url TEXT, url_rate TEXT, url_logo TEXT, stored INTEGER DEFAULT 0, PRIMARY KEY (article_id,indeks));");
        // article_author has no primary key and onUpgrade never drops it, so its rows survive
        // upgrades and duplicates are not rejected.
        db.execSQL("CREATE TABLE IF NOT EXISTS article_author (_id INTEGER NOT NULL, name TEXT NOT NULL, email TEXT DEFAULT NULL, photo_url TEXT DEFAULT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS article_ad (article_id INTEGER NOT NULL, indeks INTEGER NOT NULL, source_url TEXT NOT NULL, options TEXT NOT NULL, PRIMARY KEY (article_id,indeks));");
        // Same columns as news plus added, a NOT NULL timestamp-sized value. onUpgrade never drops
        // news_stored, so its rows persist across upgrades and its newer columns arrive through
        // ALTER statements there.
        db.execSQL("CREATE TABLE IF NOT EXISTS news_stored (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, title TEXT NOT NULL, photo_url TEXT NOT NULL, publicate_date INTEGER NOT NULL, comments_number INTEGER NOT NULL, weight INTEGER NOT NULL, is_important INTEGER NOT NULL, is_new INTEGER NOT NUll, is_sponsored INTEGER NOT NULL, sponsored_label TEXT DEFAULT NULL,newest INTEGER NOT NULL, visible_on_mainpage BOOLEAN DEFAULT TRUE, open_in_webview INTEGER DEFAULT 0, added BIGINT NOT NULL, url TEXT DEFAULT NULL, PRIMARY KEY (_id,category_id));");
        // news_read keeps only ids and is never dropped by onUpgrade, so its contents survive each
        // version change.
        db.execSQL("CREATE TABLE IF NOT EXISTS news_read (_id INTEGER NOT NULL);");
        // Kept across upgrades like news_stored. Column order here differs from article
        // (author_ids before sponsored_label), so code should read columns by name, not by
        // position.
        db.execSQL("CREATE TABLE IF NOT EXISTS article_stored (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, title TEXT NOT NULL, title_PLUS TEXT, content TEXT NOT NULL, author TEXT NOT NULL, publicate_date INTEGER NOT NULL, update_date INTEGER NOT NULL, comments_count INTEGER NOT NULL, photos_count INTEGER NOT NULL, videos_count INTEGER NOT NULL, share_url TEXT NOT NULL, mobile_url TEXT NOT NULL, is_sport INTEGER NOT NULL, is_sponsored INTEGER NOT NULL, author_ids TEXT DEFAULT NULL, sponsored_label TEXT DEFAULT NULL, opinion_allowed INTEGER DEFAULT 1, opinions_title TEXT DEFAULT NULL, opinions_tooltip TEXT DEFAULT NULL, opinions_show_highlighted INTEGER DEFAULT 0, open_in_webview INTEGER DEFAULT 0, PRIMARY KEY (_id,category_id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS movie_premieres (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, url TEXT NOT NULL, photo_url TEXT NOT NULL, title TEXT NOT NULL, premiere_date TEXT NOT NULL, comments_number INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS upcoming_events (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, type TEXT NOT NULL, url TEXT NOT NULL, day TEXT NOT NULL, time TEXT NOT NULL, title TEXT NOT NULL, photo_url TEXT NOT NULL, label TEXT, orderr INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tv_news (_id INTEGER NOT NULL, category_id INTEGER NOT NULL, url TEXT NOT NULL, title TEXT NOT NULL, views INTEGER NOT NULL, author TEXT NOT NULL, photo_url TEXT NOT NULL, comments_number INTEGER NOT NULL, publicate_date TEXT NOT NULL, video_preview_url TEXT DEFAULT NULL, is_new INTEGER NOT NULL,is_sponsored INTEGER DEFAULT 0, sponsored_label TEXT DEFAULT NULL);");
        // weather and the other widget tables below use autoincrement or plain ids and are dropped
        // wholesale on upgrade, then recreated empty.
        db.execSQL("CREATE TABLE IF NOT EXISTS weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL, description TEXT NOT NULL, icon TEXT NOT NULL, temp_min INTEGER NOT NULL, temp_max INTEGER NOT NULL, polish_day TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS slider (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_link INTEGER DEFAULT 0, category_id INTEGER NOT NULL, title TEXT NOT NULL, url TEXT NOT NULL, photo_url TEXT DEFAULT NULL, has_video INTEGER DEFAULT 0, orderr INTEGER DEFAULT 0 );");
        db.execSQL("CREATE TABLE IF NOT EXISTS contest_teaser (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER NOT NULL, title TEXT NOT NULL, reward TEXT NOT NULL, date TEXT NOT NULL, url TEXT NOT NULL, photo_url TEXT DEFAULT NULL, active INTEGER DEFAULT 0, color TEXT DEFAULT NULL, orderr INTEGER DEFAULT 0, ended INTEGER DEFAULT 0 );");
        db.execSQL("CREATE TABLE IF NOT EXISTS motto (_id INTEGER PRIMARY KEY NOT NULL, category_id INTEGER NOT NULL, text TEXT NOT NULL, author TEXT NOT NULL, upvote INTEGER DEFAULT 0, downvote INTEGER DEFAULT 0, opinion_url TEXT DEFAULT NULL, opinion_count INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, option INTEGER DEFAULT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS push_message (_id INTEGER NOT NULL, message TEXT NOT NULL, type TEXT NOT NULL, type_id INTEGER DEFAULT -1, url TEXT DEFAULT NULL, send_date TEXT DEFAULT NULL, category INTEGER NOT NULL, opened INTEGER DEFAULT 0);");
        // report is kept across upgrades unless the old version is 30 or lower; onUpgrade drops it
        // in that case.
        db.execSQL("CREATE TABLE IF NOT EXISTS report (_id INTEGER PRIMARY KEY, orderr INTEGER, title TEXT NOT NULL, time TEXT NOT NULL, last_update INTEGER NOT NULL, important INTEGER DEFAULT 0, url TEXT NOT NULL, url_scroll_to TEXT NOT NULL, date TEXT NOT NULL, photo_count INTEGER DEFAULT 0, video_count INTEGER DEFAULT 0, opinion_count INTEGER DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ad_banner (vast_url TEXT NOT NULL, content TEXT NOT NULL, click_through TEXT NOT NULL, impression TEXT NOT NULL, width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, type TEXT NOT NULL);");
    }

    /**
     * Drops content tables, deletes unsaved rows from tables it keeps, adds columns to kept
     * tables, and finally calls onCreate. Traced for an old version of 40: widget_category is
     * dropped, article_link and its four siblings lose rows whose stored is 0, report is kept,
     * panorama and list are trimmed, table and rank are not, crosslink is added, and onCreate
     * rebuilds the dropped tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For old versions 8 and below, news_category is dropped instead of widget_category. In
        // that case widget_category is left in place, and onCreate's IF NOT EXISTS keeps any
        // version of it that exists.
        if (oldVersion <= 8) {
            db.execSQL("DROP TABLE IF EXISTS news_category");
        } else {
            db.execSQL("DROP TABLE IF EXISTS widget_category");
        }
        db.execSQL("DROP TABLE IF EXISTS web_service");
        db.execSQL("DROP TABLE IF EXISTS report_type");
        db.execSQL("DROP TABLE IF EXISTS news");
        db.execSQL("DROP TABLE IF EXISTS article");
        db.execSQL("DROP TABLE IF EXISTS article_related");
        db.execSQL("DROP TABLE IF EXISTS article_event_related");
        db.execSQL("DROP TABLE IF EXISTS article_place_related");
        db.execSQL("DROP TABLE IF EXISTS article_opinion");
        db.execSQL("DROP TABLE IF EXISTS article_gallery_photo");
        db.execSQL("DROP TABLE IF EXISTS article_ad");
        db.execSQL("DROP TABLE IF EXISTS live_event");
        db.execSQL("DROP TABLE IF EXISTS poll");
        db.execSQL("DROP TABLE IF EXISTS poll_option");
        db.execSQL("DROP TABLE IF EXISTS contest");
        db.execSQL("DROP TABLE IF EXISTS contest_question");
        // Up to version 13 these five part tables are dropped and rebuilt by onCreate. Later
        // versions keep them and delete only rows whose stored is 0. SQLite compares the integer
        // column with the text '0' as the number 0, so a row with stored = 1 survives.
        if (oldVersion <= 13) {
            db.execSQL("DROP TABLE IF EXISTS article_link");
            db.execSQL("DROP TABLE IF EXISTS article_photo");
            db.execSQL("DROP TABLE IF EXISTS article_video");
            db.execSQL("DROP TABLE IF EXISTS article_sport_result");
            db.execSQL("DROP TABLE IF EXISTS article_before_after");
        } else {
            db.execSQL("DELETE FROM article_link WHERE stored='0'");
            db.execSQL("DELETE FROM article_photo WHERE stored='0'");
            db.execSQL("DELETE FROM article_video WHERE stored='0'");
            db.execSQL("DELETE FROM article_sport_result WHERE stored='0'");
            db.execSQL("DELETE FROM article_before_after WHERE stored='0'");
        }
        db.execSQL("DROP TABLE IF EXISTS movie_premieres");
        db.execSQL("DROP TABLE IF EXISTS upcoming_events");
        db.execSQL("DROP TABLE IF EXISTS tv_news");
        db.execSQL("DROP TABLE IF EXISTS weather");
        db.execSQL("DROP TABLE IF EXISTS slider");
        db.execSQL("DROP TABLE IF EXISTS contest_teaser");
        db.execSQL("DROP TABLE IF EXISTS motto");
        db.execSQL("DROP TABLE IF EXISTS push_message");
        db.execSQL("DROP TABLE IF EXISTS ad_banner");

        // A failing ALTER throws, so each is wrapped in a try whose exception is ignored, letting
        // the upgrade go on. For an old version up to 13 the table was just dropped, so the ALTER
        // throws, and onCreate later creates the table with the alt column already in place.
        if (oldVersion <= 14) {
            try {
                db.execSQL("ALTER TABLE article_before_after ADD COLUMN alt TEXT DEFAULT NULL");
            } catch (Exception e) {
            }
        }
        // ads_photo is not part of the schema that onCreate builds, so once dropped here it is not
        // recreated.
        if (oldVersion <= 18) {
            db.execSQL("DROP TABLE IF EXISTS ads_photo");
        }
        if (oldVersion <= 24) {
            try {
                db.execSQL("ALTER TABLE article_sport_result ADD COLUMN url TEXT DEFAULT NULL");
            } catch (Exception e) { }
        }
        // At exactly version 30 both this drop and the panorama trim below run, because the two
        // conditions overlap at that value.
        if (oldVersion <= 30) {
            db.execSQL("DROP TABLE IF EXISTS report");
        }
        // This DELETE is not inside a try, so it throws, and fails the upgrade, if
        // article_panorama is missing on a database that reaches it. The same holds for the list,
        // table, rank and rank_object trims below.
        if (oldVersion >= 30) {
            db.execSQL("DELETE FROM article_panorama WHERE stored='0'");
        }
        if (oldVersion >= 34) {
            db.execSQL("DELETE FROM article_list WHERE stored='0'");
        }
        // Adds author_ids to article_stored, which is never dropped, so existing saved articles
        // get NULL in the new column.
        if (oldVersion <= 34) {
            try {
                db.execSQL("ALTER TABLE article_stored ADD COLUMN author_ids TEXT DEFAULT NULL");
            } catch (Exception e) {
            }
        }
        // Two separate try blocks, so a failure adding opinion_allowed does not stop the ratio
        // column from being attempted.
        if (oldVersion <= 37) {
            try {
                db.execSQL("ALTER TABLE article_stored ADD COLUMN opinion_allowed INTEGER DEFAULT 1");
            } catch (Exception e) {
            }
            try {
                // With NOT NULL and DEFAULT 0 together, existing rows take the value 0. SQLite
                // accepts NOT NULL in ADD COLUMN only when a non-null default is given.
                db.execSQL("ALTER TABLE article_before_after ADD COLUMN ratio REAL NOT NULL DEFAULT 0");
            } catch (Exception e) {
            }
        }
        // This threshold uses a strict less-than, unlike the earlier less-or-equal checks, so an
        // old version of 42 skips this ALTER.
        if (oldVersion < 42) {
            try {
                db.execSQL("ALTER TABLE article_link ADD COLUMN crosslink INTEGER DEFAULT 0");
            } catch (Exception e) {
            }
        }
        if (oldVersion < 43) {
            try {
                db.execSQL("ALTER TABLE tv_news ADD COLUMN video_preview_url TEXT DEFAULT NULL");
            } catch (Exception e) {
            }
        }
        // The trims below start at consecutive versions 43, 44 and 45, so each table is trimmed
        // only for databases whose version is at or above its threshold.
        if (oldVersion >= 43) {
            db.execSQL("DELETE FROM article_table WHERE stored='0'");
        }
        if (oldVersion >= 44) {
            db.execSQL("DELETE FROM article_rank WHERE stored='0'");
        }
        if (oldVersion >= 45) {
            db.execSQL("DELETE FROM article_rank_object WHERE stored='0'");
        }
        // Both statements share one try, so if the first throws the second is skipped.
        if (oldVersion < 54) {
            try {
                db.execSQL("ALTER TABLE article_stored ADD COLUMN sponsored_label TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE news_stored ADD COLUMN sponsored_label TEXT DEFAULT NULL");
            } catch (Exception e) {}
        }
        if (oldVersion < 58) {
            try {
                db.execSQL("ALTER TABLE slider ADD COLUMN id_link INTEGER DEFAULT 0");
            } catch (Exception e) {}
        }
        // The article and article_stored pairs sit in separate tries, so a failure on article does
        // not prevent the article_stored columns from being added.
        if (oldVersion < 60) {
            try {
                db.execSQL("ALTER TABLE article ADD COLUMN opinions_title TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE article ADD COLUMN opinions_tooltip TEXT DEFAULT NULL");
            } catch (Exception e) {}
            try {
                db.execSQL("ALTER TABLE article_stored ADD COLUMN opinions_title TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE article_stored ADD COLUMN opinions_tooltip TEXT DEFAULT NULL");
            } catch (Exception e) {}
        }
        // add the opinion columns only where they are still missing
        if (oldVersion < 61) {
            // Only opinions_title is probed; when it is absent, both it and opinions_tooltip are
            // added.
            if (!isColumnExistsInTable(db, "article", "opinions_title")) {
                try {
                    db.execSQL("ALTER TABLE article ADD COLUMN opinions_title TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE article ADD COLUMN opinions_tooltip TEXT DEFAULT NULL");
                } catch (Exception e) {}
            }
            // For an old version below 60, the earlier block has already attempted these columns,
            // so this check normally finds them and skips the ALTER.
            if (!isColumnExistsInTable(db, "article_stored", "opinions_title")) {
                try {
                    db.execSQL("ALTER TABLE article_stored ADD COLUMN opinions_title TEXT DEFAULT NULL");
                    db.execSQL("ALTER TABLE article_stored ADD COLUMN opinions_tooltip TEXT DEFAULT NULL");
                } catch (Exception e) {}
            }
        }
        // Adds the highlighted-opinions flag only to article_stored; article gets the column when
        // onCreate rebuilds it.
        if (oldVersion < 62) {
            try {
                db.execSQL("ALTER TABLE article_stored ADD COLUMN opinions_show_highlighted INTEGER DEFAULT 0");
            } catch (Exception e) {}
        }
        // Three statements share one try, so a failure on the first or second skips the rest of
        // them.
        if (oldVersion < 64) {
            try {
                db.execSQL("ALTER TABLE article_stored ADD COLUMN open_in_webview INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE news_stored ADD COLUMN open_in_webview INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE news_stored ADD COLUMN url TEXT DEFAULT NULL");
            } catch (Exception e) {}
        }
        // DROP TABLE IF EXISTS does not fail on a missing table; the try only guards other errors.
        if (oldVersion < 65) {
            try {
                db.execSQL("DROP TABLE IF EXISTS report_tag");
            } catch (Exception e) {}
        }
        // The error, if any, is ignored like the others, so news_stored stays as it is when this
        // ALTER throws.
        if (oldVersion < 66) {
            try {
                db.execSQL("ALTER TABLE news_stored ADD COLUMN is_new TEXT DEFAULT NULL");
            } catch (Exception e) {}
        }
        // Recreates every table dropped above with the current definitions. Tables that were kept
        // stay as they are, with their rows and the columns added by the ALTER statements.
        onCreate(db);
    }
}

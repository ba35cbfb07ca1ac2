/*
 * Defines the local SQLite schema and the content-provider addressing for every table of the app,
 * as string and URI constants. Each nested class stands for one table: it names the table, derives
 * its content URI from the shared root URI, builds its directory and item MIME types from a vendor
 * type suffix, and lists its columns, a PROJECTION_ALL array and a CREATE statement. Some classes
 * also carry drop, cleanup or ordering strings. No SQL runs here; other code hands these strings
 * to the database or a ContentResolver. The two stored-copy classes extend their base table
 * classes to reuse its column names, and one of them builds its projection with the shared join
 * helper.
 */
package pl.pelbetro.mobile.model.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Array;

/**
 * Holds only static members and nested classes. Nesting lets the table classes read the private
 * root CONTENT_URI and call the private join helper, and lets NewsStored and ArticleStored call
 * their parents' private constructors.
 */
public final class PelbetroContract {

    /**
     * Every table CONTENT_URI below is built on this authority, so changing it changes the URI of
     * every table at once. The same prefix also opens each table's MIME type suffix.
     */
    public static final String AUTHORITY = "pl.pelbetro.mobile";
    /**
     * Database file name as a plain string. Nothing in this class reads it; it is kept here so the
     * schema and its storage name change together.
     */
    public static final String DATABASE_NAME = "trojmiastopl";
    /**
     * No code in this class reads this number. The CREATE statements all use IF NOT EXISTS, so
     * running one against a table that already exists leaves its old columns as they were. A
     * column added to a statement below reaches an existing database file only if the code that
     * opens the database drops and recreates or alters the table. In Android's SQLiteOpenHelper,
     * that upgrade path starts when the version passed to it rises.
     */
    public static final int DATABASE_VERSION = 66;

    /**
     * This is the root URI that every table URI extends. Each nested class declares its own
     * CONTENT_URI, which hides this one. That is why they all reach it through the qualified name
     * PelbetroContract.CONTENT_URI.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // Concatenates two arrays into a new array of the first array's component type.
    private static <T> T[] join(T[] arr1, T[] arr2) {
        // Reading .length on either argument throws NullPointerException if that array is null. If
        // one input is empty, the result is simply a copy of the other.
        int len1 = arr1.length;
        int len2 = arr2.length;

        // The new array takes its runtime element type from arr1, not from T, so joining two
        // String arrays yields a real String[] and not an Object[] that would fail a later cast.
        // Example: News.PROJECTION_ALL, a String[15], plus a one-element array gives a new
        // String[16]. If arr2 held elements that arr1's component type cannot store, the second
        // arraycopy would throw ArrayStoreException.
        @SuppressWarnings("unchecked") T[] arr = (T[]) Array.newInstance(
                arr1.getClass().getComponentType(), len1 + len2);

        // arr1 fills indexes 0 to len1-1, then arr2 starts at index len1. For NewsStored that puts
        // the 15 news columns at 0 to 14 and "added" at 15. The result is a new array; neither
        // input is changed.
        System.arraycopy(arr1, 0, arr, 0, len1);
        System.arraycopy(arr2, 0, arr, len1, len2);
        return arr;
    }

    /**
     * Table of widget categories. Its CREATE statement gives each row an AUTOINCREMENT _id and a
     * UNIQUE category_id, and ORDER_BY_DEFAULT sorts rows by page position.
     */
    public static final class WidgetCategory implements BaseColumns {
        private WidgetCategory() {
        }

        /**
         * Private because only the two MIME type constants below use it. Appended to the
         * ContentResolver base types, it yields "vnd.android.cursor.dir" or
         * "vnd.android.cursor.item" followed by this suffix.
         */
        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.widget_category";
        public static final String TABLE_NAME = "widget_category";
        /**
         * Resolves to the root URI with "/widget_category" appended. The qualified
         * PelbetroContract.CONTENT_URI is needed because the field being declared here hides the
         * outer one of the same name.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        /**
         * Following the Android convention, the dir type describes a URI for a set of rows and the
         * item type describes a URI for a single row, such as the table URI with one id appended.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        /**
         * Same text as BaseColumns._ID, which this class also inherits, so either constant names
         * the same column.
         */
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_PAGE_INDEX = "page_index";
        public static final String KEY_NAME = "name";
        public static final String KEY_FULLNAME = "fullname";
        public static final String KEY_UPDATE_DATE = "last_update_date";
        public static final String KEY_SHOW_LIVE = "show_live";
        public static final String KEY_TYPE = "type";
        public static final String KEY_COLOR = "color";
        public static final String KEY_URL = "url";
        public static final String KEY_OPTIONS = "options";
        public static final String KEY_SHORTNAME = "shortname";
        /**
         * Cursor column indexes follow this array's order, not the table's order. With this
         * projection, _id is column 0 and shortname is column 11, so moving an entry here shifts
         * every index read by position.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_PAGE_INDEX, KEY_NAME, KEY_FULLNAME, KEY_UPDATE_DATE, KEY_SHOW_LIVE, KEY_TYPE, KEY_COLOR, KEY_URL, KEY_OPTIONS, KEY_SHORTNAME};

        /**
         * AUTOINCREMENT means SQLite never hands out an _id that has been used before, even after
         * rows are deleted. category_id is UNIQUE, so a second insert with the same category_id
         * fails unless the insert asks for a conflict action such as replace. The last four
         * columns, from color to shortname, are the only ones that accept null. All the others
         * must be supplied on insert.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CATEGORY_ID + " INTEGER NOT NULL UNIQUE, " + KEY_PAGE_INDEX + " INTEGER NOT NULL, " + KEY_NAME + " TEXT NOT NULL, " + KEY_FULLNAME + " TEXT NOT NULL, " + KEY_UPDATE_DATE + " INTEGER NOT NULL, " + KEY_SHOW_LIVE + " INTEGER NOT NULL, " + KEY_TYPE + " TEXT NOT NULL, " + KEY_COLOR + " TEXT, " + KEY_URL + " TEXT, " + KEY_OPTIONS + " TEXT, " + KEY_SHORTNAME + " TEXT" + ");";

        /**
         * No IF EXISTS error arises when the table is absent. Dropping removes the rows along with
         * the table, so a following CREATE starts the table empty.
         */
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Text meant for an ORDER BY clause. Rows with page_index 2, 0 and 1 come back in the
         * order 0, 1, 2. Rows with equal page_index have no defined order between them.
         */
        public static final String ORDER_BY_DEFAULT = KEY_PAGE_INDEX + " ASC";
    }
    /**
     * Table of web service entries. BaseColumns supplies the names _ID and _COUNT, but this CREATE
     * statement declares no _id column, so rows here are identified only by SQLite's implicit
     * rowid or by their other columns.
     */
    public static final class WebService implements BaseColumns {
        private WebService() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.web_service";
        public static final String TABLE_NAME = "web_service";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_FULLNAME = "fullname";
        public static final String KEY_SHORTNAME = "shortname";
        public static final String KEY_ICON = "icon";
        public static final String KEY_ORDER = "orderr";
        public static final String KEY_BASE_URL = "base_url";
        public static final String KEY_TYPE = "type";
        public static final String KEY_VISIBLE = "visible";
        public static final String KEY_PINNABLE = "pinnable";
        public static final String KEY_COLOR = "color";
        public static final String KEY_SHARE_EXCLUDED = "ptr_excl";
        public static final String KEY_PTR_EXCLUDED = "share_excl";
        public static final String KEY_SINGLE_ITEM = "single_item";
        public static final String KEY_BOTTOM_BAR_INDEX = "bottom_bar_index";
        /**
         * Thirteen columns, none of them _id. A cursor that a framework class expects to carry _id
         * cannot be built from this projection alone.
         */
        public static final String[] PROJECTION_ALL = {KEY_FULLNAME, KEY_SHORTNAME, KEY_ICON, KEY_ORDER, KEY_BASE_URL, KEY_TYPE, KEY_VISIBLE, KEY_PINNABLE, KEY_COLOR, KEY_PTR_EXCLUDED, KEY_SHARE_EXCLUDED, KEY_SINGLE_ITEM, KEY_BOTTOM_BAR_INDEX};

        /**
         * There is no primary key or UNIQUE constraint, so identical rows can be inserted twice.
         * visible and pinnable take the TRUE default when omitted. The three TEXT flag columns
         * default to NULL. A row inserted without bottom_bar_index gets 1000, which sorts after
         * any smaller index the data supplies. SQLite has no boolean storage class; a column
         * declared BOOLEAN gets numeric affinity.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_FULLNAME + " TEXT NOT NULL, " + KEY_SHORTNAME + " TEXT, " + KEY_ICON + " TEXT NOT NULL, " + KEY_ORDER + " INTEGER NOT NULL, " + KEY_BASE_URL + " TEXT NOT NULL, " + KEY_TYPE + " TEXT NOT NULL, " + KEY_VISIBLE+ " BOOLEAN DEFAULT TRUE, " + KEY_PINNABLE + " BOOLEAN DEFAULT TRUE, "+ KEY_COLOR +" TEXT, " + KEY_PTR_EXCLUDED +" TEXT DEFAULT NULL, "+ KEY_SHARE_EXCLUDED +" TEXT DEFAULT NULL, "+ KEY_SINGLE_ITEM +" TEXT DEFAULT NULL, "+ KEY_BOTTOM_BAR_INDEX +" INTEGER DEFAULT 1000"+");";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Sorts rows by the orderr column, ascending. Rows with orderr 3 and 1 come back as 1 then
         * 3.
         */
        public static final String ORDER_BY_DEFAULT = KEY_ORDER + " ASC";
    }


    /**
     * Left non-final so NewsStored can extend it. The private constructor does not block that,
     * because both classes sit inside the same top-level class and share access to private
     * members.
     */
    public static class News implements BaseColumns {
        private News() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.news";
        public static final String TABLE_NAME = "news";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_TITLE = "title";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_PUBLICATE_DATE = "publicate_date";
        public static final String KEY_COMMENTS_NUMBER = "comments_number";
        public static final String KEY_WEIGHT = "weight";
        public static final String KEY_IMPORTANT = "is_important";
        public static final String KEY_IS_NEW = "is_new";
        public static final String KEY_SPONSORED = "is_sponsored";
        public static final String KEY_NEWEST = "newest";
        public static final String KEY_SPONSORED_LABEL = "sponsored_label";
        public static final String KEY_OPEN_IN_WEBVIEW = "open_in_webview";
        public static final String KEY_VISIBLE_ON_LANDING = "visible_on_mainpage";

        public static final String KEY_URL = "url";
        /**
         * Fifteen columns, in an order that differs from the CREATE statement: sponsored_label
         * comes before newest here. NewsStored appends to this array through join, so any change
         * here also moves that table's cursor indexes.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_TITLE, KEY_PHOTO_URL, KEY_PUBLICATE_DATE, KEY_COMMENTS_NUMBER, KEY_WEIGHT, KEY_IMPORTANT, KEY_IS_NEW, KEY_SPONSORED,
                KEY_SPONSORED_LABEL, KEY_NEWEST, KEY_VISIBLE_ON_LANDING, KEY_OPEN_IN_WEBVIEW, KEY_URL};

        /**
         * The primary key is the pair (_id, category_id), so the same news _id can appear once per
         * category. A second insert of an existing pair is a constraint conflict.
         * visible_on_mainpage, open_in_webview, sponsored_label and url may be omitted on insert;
         * the other columns are NOT NULL without defaults and must be given.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT NOT NULL, " + KEY_PUBLICATE_DATE + " INTEGER NOT NULL, " + KEY_COMMENTS_NUMBER + " INTEGER NOT NULL, " + KEY_WEIGHT + " INTEGER NOT NULL, " + KEY_IMPORTANT + " INTEGER NOT NULL, " + KEY_IS_NEW + " INTEGER NOT NULL,"
                + KEY_SPONSORED + " INTEGER NOT NULL, " + KEY_SPONSORED_LABEL + " TEXT DEFAULT NULL," + KEY_NEWEST + " INTEGER NOT NULL, " + KEY_VISIBLE_ON_LANDING + " BOOLEAN DEFAULT TRUE, " + KEY_OPEN_IN_WEBVIEW + " INTEGER DEFAULT 0, " + KEY_URL + " TEXT DEFAULT NULL, PRIMARY KEY (" + KEY_ID + "," + KEY_CATEGORY_ID + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Sorts first by newest, then by weight, both descending. For rows (newest 1, weight 2),
         * (newest 0, weight 9) and (newest 1, weight 5), the order is weight 5, then weight 2,
         * then the newest-0 row. Weight only decides between rows with the same newest value.
         */
        public static final String ORDER_BY_DEFAULT = KEY_NEWEST + " DESC, " + KEY_WEIGHT + " DESC";
    }

    /**
     * Inherits every column name from News and hides TABLE_NAME, TYPE, CONTENT_URI, the MIME types
     * and PROJECTION_ALL with its own values. A static member that is not redeclared here, such as
     * ORDER_BY_DEFAULT or DROP_TABLE_IF_EXISTS_STATEMENT, resolves through NewsStored to News's
     * field, and that field's text names the news table wherever it contains a table name.
     */
    public static final class NewsStored extends News {

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.news_stored";
        /**
         * Table name for the stored copy of news rows. The hidden News.TABLE_NAME still exists, so
         * code that writes News.TABLE_NAME rather than NewsStored.TABLE_NAME reaches the other
         * table.
         */
        public static final String TABLE_NAME = "news_stored";

        /**
         * Uses this class's TABLE_NAME, so it resolves to the root URI followed by "/news_stored"
         * and not to the news URI.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;

        /**
         * Column that only the stored table has. Its CREATE definition is BIGINT NOT NULL with no
         * default, so every insert into news_stored must supply a value for it.
         */
        public static final String KEY_ADDED = "added";
        /**
         * Newest additions first. Rows added at 100, 300 and 200 come back as 300, 200, 100.
         */
        public static final String ORDER_BY_ADDED_DESC = KEY_ADDED + " DESC";

        /**
         * Built by appending "added" to the 15 news columns, giving 16 entries with "added" at
         * index 15. When a subclass is initialised, Java initialises its superclass News first, so
         * News.PROJECTION_ALL is already filled in when join reads it here.
         */
        public static final String[] PROJECTION_ALL = PelbetroContract.join(News.PROJECTION_ALL, new String[]{KEY_ADDED});

        /**
         * Declares the same columns as News plus added, with the same composite (_id, category_id)
         * key. In the table, added sits before url, while the projection puts url before added.
         * Values read by position follow the projection.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT NOT NULL, " + KEY_PUBLICATE_DATE + " INTEGER NOT NULL, " + KEY_COMMENTS_NUMBER + " INTEGER NOT NULL, " + KEY_WEIGHT + " INTEGER NOT NULL, " + KEY_IMPORTANT + " INTEGER NOT NULL, " + KEY_IS_NEW + " INTEGER NOT NUll, " + KEY_SPONSORED + " INTEGER NOT NULL, "
                + KEY_SPONSORED_LABEL + " TEXT DEFAULT NULL," + KEY_NEWEST + " INTEGER NOT NULL, " + KEY_VISIBLE_ON_LANDING + " BOOLEAN DEFAULT TRUE, " + KEY_OPEN_IN_WEBVIEW + " INTEGER DEFAULT 0, " + KEY_ADDED + " BIGINT NOT NULL, " + KEY_URL + " TEXT DEFAULT NULL, PRIMARY KEY (" + KEY_ID + "," + KEY_CATEGORY_ID + "));";

        /**
         * Declared after the fields, but as with News it only serves to keep instances from being
         * created outside the enclosing class.
         */
        private NewsStored() {
        }
    }

    /**
     * Table holding bare news ids. It is left non-final, though no subclass appears here.
     */
    public static class NewsRead implements BaseColumns {
        private NewsRead() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.news_read";
        public static final String TABLE_NAME = "news_read";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        /**
         * A single column, so a cursor from this projection has only column 0.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID};

        /**
         * _id is NOT NULL but is neither a key nor UNIQUE, so the same id can be inserted again
         * and then appear twice in query results.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL);";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Left non-final so ArticleStored can extend it. The shared columns are declared once, here.
     */
    public static class Article implements BaseColumns {
        private Article() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article";
        public static final String TABLE_NAME = "article";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;

        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_TITLE = "title";
        public static final String KEY_TITLE_PLUS = "title_PLUS";
        public static final String KEY_CONTENT = "content";
        public static final String KEY_AUTHOR = "author";
        public static final String KEY_PUBLICATE_DATE = "publicate_date";
        public static final String KEY_UPDATE_DATE = "update_date";
        public static final String KEY_COMMENTS_COUNT = "comments_count";
        public static final String KEY_PHOTOS_COUNT = "photos_count";
        public static final String KEY_VIDEOS_COUNT = "videos_count";
        public static final String KEY_SHARE_URL = "share_url";
        public static final String KEY_MOBILE_URL = "mobile_url";
        public static final String KEY_IS_SPORT = "is_sport";
        public static final String KEY_IS_SPONSORED = "is_sponsored";
        public static final String KEY_SPONSORED_LABEL = "sponsored_label";
        public static final String KEY_OPEN_IN_WEBVIEW = "open_in_webview";
        public static final String KEY_AUTHOR_IDS = "author_ids";
        public static final String KEY_OPINION_ALLOWED = "opinion_allowed";
        public static final String KEY_OPINIONS_TITLE = "opinions_title";
        public static final String KEY_OPINIONS_TOOLTIP = "opinions_tooltip";
        public static final String KEY_OPINIONS_SHOW_HIGHLIGHTED = "opinions_show_highlighted";
        /**
         * Twenty-two columns. ArticleStored declares no projection of its own, so
         * ArticleStored.PROJECTION_ALL resolves to this array, and that works only while both
         * tables hold the same set of columns.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_TITLE, KEY_TITLE_PLUS, KEY_CONTENT, KEY_AUTHOR, KEY_PUBLICATE_DATE, KEY_UPDATE_DATE, KEY_COMMENTS_COUNT, KEY_PHOTOS_COUNT, KEY_VIDEOS_COUNT, KEY_SHARE_URL, KEY_MOBILE_URL, KEY_IS_SPORT, KEY_IS_SPONSORED, KEY_SPONSORED_LABEL,
                KEY_AUTHOR_IDS, KEY_OPINION_ALLOWED, KEY_OPINIONS_TITLE, KEY_OPINIONS_TOOLTIP, KEY_OPINIONS_SHOW_HIGHLIGHTED, KEY_OPEN_IN_WEBVIEW};

        /**
         * The key is the pair (_id, category_id). opinion_allowed defaults to 1 while
         * opinions_show_highlighted and open_in_webview default to 0. title_PLUS, sponsored_label,
         * author_ids and both opinions text columns accept null. Every other column is NOT NULL
         * without default.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_TITLE_PLUS + " TEXT, " + KEY_CONTENT + " TEXT NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_PUBLICATE_DATE + " INTEGER NOT NULL, " + KEY_UPDATE_DATE + " INTEGER NOT NULL, " + KEY_COMMENTS_COUNT + " INTEGER NOT NULL, " + KEY_PHOTOS_COUNT + " INTEGER NOT NULL, " + KEY_VIDEOS_COUNT + " INTEGER NOT NULL, " + KEY_SHARE_URL + " TEXT NOT NULL, " + KEY_MOBILE_URL + " TEXT NOT NULL, " + KEY_IS_SPORT + " INTEGER NOT NULL, "
                + KEY_IS_SPONSORED + " INTEGER NOT NULL, " + KEY_SPONSORED_LABEL + " TEXT DEFAULT NULL," +
                KEY_AUTHOR_IDS + " TEXT DEFAULT NULL, " + KEY_OPINION_ALLOWED + " INTEGER DEFAULT 1, " + KEY_OPINIONS_TITLE + " TEXT DEFAULT NULL, " + KEY_OPINIONS_TOOLTIP + " TEXT DEFAULT NULL, " + KEY_OPINIONS_SHOW_HIGHLIGHTED + " INTEGER DEFAULT 0, " + KEY_OPEN_IN_WEBVIEW + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ID + "," + KEY_CATEGORY_ID + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Inherits every Article column name and, since it redeclares neither, also Article's
     * PROJECTION_ALL and DROP_TABLE_IF_EXISTS_STATEMENT. The drop string's text names the article
     * table, not article_stored.
     */
    public static final class ArticleStored extends Article {

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_stored";
        public static final String TABLE_NAME = "article_stored";
        /**
         * Built from this class's TABLE_NAME, so it resolves to the root URI followed by
         * "/article_stored".
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;

        /**
         * Holds the same 22 columns as the article table, with author_ids placed before
         * sponsored_label instead of after it. It keeps the same (_id, category_id) key. Because
         * the set of columns matches, the inherited Article projection reads this table correctly
         * by name.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_TITLE_PLUS + " TEXT, " + KEY_CONTENT + " TEXT NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_PUBLICATE_DATE + " INTEGER NOT NULL, " + KEY_UPDATE_DATE + " INTEGER NOT NULL, " + KEY_COMMENTS_COUNT + " INTEGER NOT NULL, " + KEY_PHOTOS_COUNT + " INTEGER NOT NULL, " + KEY_VIDEOS_COUNT + " INTEGER NOT NULL, " + KEY_SHARE_URL + " TEXT NOT NULL, " + KEY_MOBILE_URL + " TEXT NOT NULL, " + KEY_IS_SPORT + " INTEGER NOT NULL, "
                + KEY_IS_SPONSORED + " INTEGER NOT NULL, " + KEY_AUTHOR_IDS + " TEXT DEFAULT NULL, " + KEY_SPONSORED_LABEL + " TEXT DEFAULT NULL, " + KEY_OPINION_ALLOWED + " INTEGER DEFAULT 1, " + KEY_OPINIONS_TITLE + " TEXT DEFAULT NULL, " + KEY_OPINIONS_TOOLTIP + " TEXT DEFAULT NULL, " + KEY_OPINIONS_SHOW_HIGHLIGHTED + " INTEGER DEFAULT 0, " + KEY_OPEN_IN_WEBVIEW + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ID + "," + KEY_CATEGORY_ID + "));";

        private ArticleStored() {
        }
    }

    /**
     * Table of article authors. Only name is required besides _id.
     */
    public static final class ArticleAuthor implements BaseColumns {
        private ArticleAuthor() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_author";
        public static final String TABLE_NAME = "article_author";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_NAME = "name";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_PHOTO_URL = "photo_url";
        /**
         * Four columns, so _id is at index 0 and photo_url at index 3 in a cursor built from this
         * projection.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_NAME, KEY_EMAIL, KEY_PHOTO_URL};

        /**
         * _id has no key or UNIQUE constraint, so one author id can be stored more than once.
         * email and photo_url default to NULL.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_NAME + " TEXT NOT NULL, " + KEY_EMAIL + " TEXT DEFAULT NULL, " + KEY_PHOTO_URL + " TEXT DEFAULT NULL);";
    }

    /**
     * Table of links attached to articles, one row per position within an article.
     */
    public static final class ArticleLink implements BaseColumns {
        private ArticleLink() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_link";
        public static final String TABLE_NAME = "article_link";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_URL = "url";
        public static final String KEY_LABEL = "label";
        public static final String KEY_STORED = "stored";
        public static final String KEY_CROSSLINK = "crosslink";
        /**
         * Six columns, ordered as in the CREATE statement, so positions here match the table.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_URL, KEY_LABEL, KEY_STORED, KEY_CROSSLINK};

        /**
         * The key (article_id, indeks) lets each article hold one link per index; a second link at
         * the same index for the same article conflicts. stored and crosslink default to 0, so a
         * row inserted without a stored value is removed by CLEAR_NOT_STORED_DATA.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_LABEL + " TEXT NOT NULL, " + KEY_STORED + " INTEGER DEFAULT 0, " + KEY_CROSSLINK + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Deletes every row whose stored flag is 0. Because stored is declared INTEGER, SQLite
         * converts the text literal '0' to the number 0 before comparing, so rows holding 0,
         * including those that took the default, match. A row with stored 1 is kept, and a row
         * with stored NULL is kept as well, because NULL = 0 is not true.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table holding table blocks for articles, keyed by article and position.
     */
    public static final class ArticleTable implements BaseColumns {
        private ArticleTable() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_table";
        public static final String TABLE_NAME = "article_table";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_CAPTION = "caption";
        public static final String KEY_TABLE_CONTENT = "table_content";
        public static final String KEY_FOOTER = "footer";
        public static final String KEY_STORED = "stored";
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_CAPTION, KEY_TABLE_CONTENT, KEY_FOOTER, KEY_STORED};

        /**
         * Only table_content is required beyond the key. caption and footer accept null, and
         * stored defaults to 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_CAPTION + " TEXT, " + KEY_TABLE_CONTENT + " TEXT NOT NULL, " + KEY_FOOTER + " TEXT, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Same cleanup rule as the other article block tables: rows still flagged 0 are deleted,
         * while rows set to a non-zero stored value survive.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of ranking rows for an article, one per index.
     */
    public static final class ArticleRank implements BaseColumns {
        private ArticleRank() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_rank";
        public static final String TABLE_NAME = "article_rank";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_RANK = "rank";
        public static final String KEY_NAME = "name";
        public static final String KEY_CATEGORY = "category";
        public static final String KEY_ADDRESS = "address";
        public static final String KEY_URL_RANK = "url_rank";
        public static final String KEY_STORED = "stored";
        /**
         * Eight columns matching the CREATE order, with stored last.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_RANK, KEY_NAME, KEY_CATEGORY, KEY_ADDRESS, KEY_URL_RANK, KEY_STORED};

        /**
         * rank is declared INTEGER and may be null, unlike the rank column of article_rank_object,
         * which is TEXT. A reader shared between the two tables has to allow for both types. name,
         * category and address are required.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_RANK + " INTEGER, " + KEY_NAME + " TEXT NOT NULL, " + KEY_CATEGORY + " TEXT NOT NULL, " + KEY_ADDRESS + " TEXT NOT NULL, " + KEY_URL_RANK + " TEXT, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Deletes the not-stored rows. A row inserted without a stored value takes the default 0
         * and is removed here.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of ranked objects for an article, with optional address, city, rating and link
     * columns.
     */
    public static final class ArticleRankObject implements BaseColumns {
        private ArticleRankObject() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_rank_object";
        public static final String TABLE_NAME = "article_rank_object";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_RANK = "rank";
        public static final String KEY_NAME = "name";
        public static final String KEY_ADDRESS = "address";
        public static final String KEY_CITY = "city";
        public static final String KEY_RATING = "rating";
        /**
         * This constant's name differs from its value: the column it names is "url".
         */
        public static final String KEY_URL_BASE = "url";
        public static final String KEY_URL_RATE = "url_rate";
        public static final String KEY_URL_LOGO = "url_logo";
        public static final String KEY_STORED = "stored";
        /**
         * Eleven columns in the same order as the CREATE statement. url_logo sits at index 9 and
         * stored at index 10.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_RANK, KEY_NAME, KEY_ADDRESS, KEY_CITY, KEY_RATING, KEY_URL_BASE, KEY_URL_RATE, KEY_URL_LOGO, KEY_STORED};

        /**
         * rank is TEXT here. Apart from the key and name, every column may be null, and stored
         * defaults to 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_RANK + " TEXT, " + KEY_NAME + " TEXT NOT NULL, " + KEY_ADDRESS + " TEXT, " + KEY_CITY + " TEXT, " + KEY_RATING + " TEXT, " + KEY_URL_BASE + " TEXT, " + KEY_URL_RATE + " TEXT, " + KEY_URL_LOGO + " TEXT, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Removes the rows whose stored flag is 0. With the key (article_id, indeks), a fresh set
         * of rows for an article can be inserted afterwards without conflicting with the deleted
         * ones.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table linking an article to its related articles, with the display data of each related item
     * copied into the row.
     */
    public static final class ArticleRelated implements BaseColumns {
        private ArticleRelated() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_related";
        public static final String TABLE_NAME = "article_related";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_RELATED_ARTICLE_ID = "related_article_id";
        public static final String KEY_TITLE = "title";
        public static final String KEY_PHOTO = "photo";
        public static final String KEY_PUBLICATE_DATE = "publicate_date";
        public static final String KEY_COMMENTS_NUMBER = "comments_number";
        public static final String KEY_IS_IMPORTANT = "is_important";
        public static final String KEY_IS_NEW = "is_new";
        public static final String KEY_IS_SPONSORED = "is_sponsored";
        public static final String KEY_SPONSORED_LABEL = "sponsored_label";
        public static final String KEY_OPEN_IN_WEBVIEW = "open_in_webview";
        /**
         * The order differs from the table: title and photo come before related_article_id here. A
         * cursor from this projection has related_article_id at index 3.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_TITLE, KEY_PHOTO, KEY_RELATED_ARTICLE_ID, KEY_PUBLICATE_DATE, KEY_COMMENTS_NUMBER, KEY_IS_IMPORTANT, KEY_IS_NEW, KEY_IS_SPONSORED, KEY_SPONSORED_LABEL, KEY_OPEN_IN_WEBVIEW};

        /**
         * The key (article_id, related_article_id) allows each related article once per article.
         * publicate_date is declared TEXT here, while the news table declares its column of the
         * same name as INTEGER. The sponsored label and open_in_webview may be omitted on insert.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_PHOTO + " TEXT NOT NULL, " + KEY_RELATED_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_PUBLICATE_DATE + " TEXT NOT NULL, " + KEY_COMMENTS_NUMBER + " INTEGER NOT NULL, " + KEY_IS_IMPORTANT + " INTEGER NOT NULL, " + KEY_IS_NEW + " INTEGER NOT NULL, " + KEY_IS_SPONSORED + " INTEGER NOT NULL, "
                + KEY_SPONSORED_LABEL + " TEXT DEFAULT NULL," + KEY_OPEN_IN_WEBVIEW + " INTEGER DEFAULT 0," + "PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_RELATED_ARTICLE_ID + "));";
        /**
         * There is no CLEAR_NOT_STORED_DATA for this table, since it has no stored flag. Clearing
         * goes through dropping the whole table.
         */
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    /**
     * Table of related events for an article. A row is identified by its id, its type and the
     * article it belongs to.
     */
    public static final class ArticleEventRelated implements BaseColumns {
        private ArticleEventRelated() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_event_related";
        public static final String TABLE_NAME = "article_event_related";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_TYPE = "type";
        public static final String KEY_RELATED_ARTICLE_ID = "related_article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_TITLE = "title";
        public static final String KEY_DATA = "data";
        public static final String KEY_URL = "url";
        public static final String KEY_IMAGE_URL = "image_url";
        /**
         * Eight columns in table order, with image_url last.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_TYPE, KEY_RELATED_ARTICLE_ID, KEY_INDEX, KEY_TITLE, KEY_DATA, KEY_URL, KEY_IMAGE_URL};

        /**
         * The three-column key means the same _id may appear under different types, or under
         * different articles, without conflict. image_url is the only column that accepts null.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_TYPE + " INTEGER NOT NULL, " + KEY_RELATED_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_DATA + " TEXT NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_IMAGE_URL + " TEXT DEFAULT NULL, " + "PRIMARY KEY (" + KEY_ID + "," + KEY_TYPE + "," + KEY_RELATED_ARTICLE_ID + "));";
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Sorts rows by display index. Rows with indeks 4, 0 and 2 come back as 0, 2, 4.
         */
        public static final String ORDER_BY_DEFAULT = KEY_INDEX + " ASC";
    }

    /**
     * Table of related places for an article.
     */
    public static final class ArticlePlaceRelated implements BaseColumns {
        private ArticlePlaceRelated() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_place_related";
        public static final String TABLE_NAME = "article_place_related";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_RELATED_ARTICLE_ID = "related_article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_TITLE = "title";
        public static final String KEY_ADDRESS = "address";
        public static final String KEY_URL = "url";
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_RELATED_ARTICLE_ID, KEY_INDEX, KEY_TITLE, KEY_ADDRESS, KEY_URL};

        /**
         * The key (_id, related_article_id) allows one place id once per article. address may be
         * null, while title and url are required.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_RELATED_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_ADDRESS + " TEXT DEFAULT NULL, " + KEY_URL + " TEXT NOT NULL, " + "PRIMARY KEY (" + KEY_ID + "," + KEY_RELATED_ARTICLE_ID + "));";
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Ascending by indeks. The index is not part of the key, so two rows can share an indeks,
         * and their relative order is then not defined.
         */
        public static final String ORDER_BY_DEFAULT = KEY_INDEX + " ASC";
    }

    /**
     * Table of inline photos in an article, stored by position.
     */
    public static final class ArticlePhoto implements BaseColumns {
        private ArticlePhoto() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_photo";
        public static final String TABLE_NAME = "article_photo";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_PHOTO_ID = "photo_id";
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_URL = "url";
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_AUTHOR = "author";
        public static final String KEY_STORED = "stored";
        public static final String KEY_RATIO = "ratio";
        /**
         * ratio comes before stored here, matching the CREATE order.
         */
        public static final String[] PROJECTION_ALL = {KEY_PHOTO_ID, KEY_ARTICLE_ID, KEY_INDEX, KEY_URL, KEY_DESCRIPTION, KEY_AUTHOR, KEY_RATIO, KEY_STORED};

        /**
         * The key is (article_id, indeks) and does not include photo_id, so the same photo may
         * appear at two positions of one article. ratio is REAL NOT NULL DEFAULT 0: omitting it
         * stores 0, but inserting an explicit null fails the NOT NULL check.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_PHOTO_ID + " INTEGER NOT NULL, " + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_DESCRIPTION + " TEXT NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_RATIO + " REAL NOT NULL DEFAULT 0, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Rows whose stored flag is 0 are removed, so photos of articles not marked as stored are
         * cleared together with the other article block tables that share this rule.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of article gallery photos. It has no stored column, so it offers a drop statement
     * rather than a cleanup query.
     */
    public static final class ArticleGalleryPhoto implements BaseColumns {
        private ArticleGalleryPhoto() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_gallery_photo";
        public static final String TABLE_NAME = "article_gallery_photo";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_PHOTO_ID = "photo_id";
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_URL = "url";
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_AUTHOR = "author";
        public static final String KEY_RATIO = "ratio";
        /**
         * Seven columns in table order, with ratio last.
         */
        public static final String[] PROJECTION_ALL = {KEY_PHOTO_ID, KEY_ARTICLE_ID, KEY_INDEX, KEY_URL, KEY_DESCRIPTION, KEY_AUTHOR, KEY_RATIO};

        /**
         * Same key and ratio rule as the inline photo table: one row per (article_id, indeks), and
         * ratio defaults to 0 but rejects an explicit null.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_PHOTO_ID + " INTEGER NOT NULL, " + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_DESCRIPTION + " TEXT NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_RATIO + " REAL NOT NULL DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of videos inside an article, one per index.
     */
    public static final class ArticleVideo implements BaseColumns {
        private ArticleVideo() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_video";
        public static final String TABLE_NAME = "article_video";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_VIDEO_ID = "video_id";
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_AUTHOR = "author";
        public static final String KEY_URL_VIDEO = "url_video";
        public static final String KEY_URL_THUMB = "url_thumb";
        public static final String KEY_STORED = "stored";
        public static final String KEY_RATIO = "ratio";
        /**
         * Nine columns, with ratio before stored in both the projection and the table.
         */
        public static final String[] PROJECTION_ALL = {KEY_VIDEO_ID, KEY_ARTICLE_ID, KEY_INDEX, KEY_DESCRIPTION, KEY_AUTHOR, KEY_URL_VIDEO, KEY_URL_THUMB, KEY_RATIO, KEY_STORED};

        /**
         * Both URL columns and the description and author are required. ratio defaults to 0 and
         * stored defaults to 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_VIDEO_ID + " INTEGER NOT NULL, " + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_DESCRIPTION + " TEXT NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_URL_VIDEO + " TEXT NOT NULL, " + KEY_URL_THUMB + " TEXT NOT NULL, " + KEY_RATIO + " REAL NOT NULL DEFAULT 0, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Removes the rows still flagged 0. A video stored with flag 1 stays until it is removed
         * by some other statement.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of sports results shown within an article.
     */
    public static final class ArticleSportResult implements BaseColumns {
        private ArticleSportResult() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_sport_result";
        public static final String TABLE_NAME = "article_sport_result";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_TEAM_1 = "team_1";
        public static final String KEY_TEAM_2 = "team_2";
        public static final String KEY_LOGO_1 = "logo_1";
        public static final String KEY_LOGO_2 = "logo_2";
        public static final String KEY_SCORE = "score";
        public static final String KEY_SCORE_PLUS = "score_plus";
        public static final String KEY_DISCIPLINE_ID = "discipline_id";
        public static final String KEY_TRANSMISSION_ID = "transmission_id";
        public static final String KEY_SHARE_URL = "share_url";
        public static final String KEY_STORED = "stored";
        public static final String KEY_URL = "url";
        /**
         * Thirteen columns. url comes before stored here, while the CREATE statement puts stored
         * before url; read by name or by this order.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_TEAM_1, KEY_TEAM_2, KEY_LOGO_1, KEY_LOGO_2, KEY_SCORE, KEY_SCORE_PLUS, KEY_DISCIPLINE_ID, KEY_TRANSMISSION_ID, KEY_SHARE_URL, KEY_URL, KEY_STORED};

        /**
         * score_plus and url are the only columns that accept null. The two id columns,
         * discipline_id and transmission_id, are required integers. The key (article_id, indeks)
         * allows one result per position.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_TEAM_1 + " TEXT NOT NULL, " + KEY_TEAM_2 + " TEXT NOT NULL, " + KEY_LOGO_1 + " TEXT NOT NULL, " + KEY_LOGO_2 + " TEXT NOT NULL, " + KEY_SCORE + " TEXT NOT NULL, " + KEY_SCORE_PLUS + " TEXT, " + KEY_DISCIPLINE_ID + " INTEGER NOT NULL, " + KEY_TRANSMISSION_ID + " INTEGER NOT NULL, " + KEY_SHARE_URL + " TEXT NOT NULL, " + KEY_STORED + " INTEGER DEFAULT 0, " + KEY_URL + " TEXT DEFAULT NULL, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Same stored-flag cleanup: a row with stored 0, or one that took that default, is
         * deleted.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of before-and-after image pairs for an article.
     */
    public static final class ArticleBeforeAfter implements BaseColumns {
        private ArticleBeforeAfter() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_before_after";
        public static final String TABLE_NAME = "article_before_after";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_BEFORE_URL = "before_url";
        public static final String KEY_AFTER_URL = "after_url";
        public static final String KEY_STORED = "stored";
        public static final String KEY_ALT = "alt";
        public static final String KEY_RATIO = "ratio";
        /**
         * Seven columns in the same order as the table.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_BEFORE_URL, KEY_AFTER_URL, KEY_STORED, KEY_ALT, KEY_RATIO};

        /**
         * Both image URLs are required, alt defaults to NULL, and ratio is REAL NOT NULL with
         * default 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_BEFORE_URL + " TEXT NOT NULL, " + KEY_AFTER_URL + " TEXT NOT NULL, " + KEY_STORED + " INTEGER DEFAULT 0, " + KEY_ALT + " TEXT DEFAULT NULL, " + KEY_RATIO + " REAL NOT NULL DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Deletes pairs not marked as stored. A pair inserted without the flag takes 0 and goes.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of panorama entries for an article.
     */
    public static final class ArticlePanorama implements BaseColumns {
        private ArticlePanorama() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_panorama";
        public static final String TABLE_NAME = "article_panorama";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        /**
         * The constant name differs from its value: it names the "url" column.
         */
        public static final String KEY_PANORAMA_URL = "url";
        public static final String KEY_STORED = "stored";
        public static final String KEY_ALT = "alt";
        /**
         * alt comes before stored here, as it does in the CREATE statement.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_PANORAMA_URL, KEY_ALT, KEY_STORED};

        /**
         * Only the URL is required besides the key. alt may be null and stored defaults to 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_PANORAMA_URL + " TEXT NOT NULL, " + KEY_ALT + " TEXT DEFAULT NULL, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Clears panoramas not marked as stored, following the same rule as the other article
         * block tables.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of opinions attached to an article, one per index.
     */
    public static final class ArticleOpinion implements BaseColumns {
        private ArticleOpinion() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_opinion";
        public static final String TABLE_NAME = "article_opinion";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_TITLE = "title";
        public static final String KEY_CONTENT = "content";
        public static final String KEY_AUTHOR_NAME = "author_name";
        public static final String KEY_POST_DATE = "post_date";
        public static final String KEY_PLUS = "plus";
        public static final String KEY_MINUS = "minus";
        public static final String KEY_HIGHLIGHTED = "highlighted";
        /**
         * Nine columns, matching the CREATE order.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_TITLE, KEY_CONTENT, KEY_AUTHOR_NAME, KEY_POST_DATE, KEY_PLUS, KEY_MINUS, KEY_HIGHLIGHTED};

        /**
         * post_date is BIGINT with default 0, and plus, minus and highlighted are INT with default
         * 0. SQLite gives INT and BIGINT the same integer affinity as INTEGER. author_name may be
         * null.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_CONTENT + " TEXT NOT NULL, " + KEY_AUTHOR_NAME + " TEXT, " + KEY_POST_DATE + " BIGINT DEFAULT 0, " + KEY_PLUS + " INT DEFAULT 0, " + KEY_MINUS + " INT DEFAULT 0, " + KEY_HIGHLIGHTED + " INT DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * This table has no stored flag; it is emptied only by dropping it.
         */
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of list blocks for an article. Both type and rows are stored as text.
     */
    public static final class ArticleList implements BaseColumns {
        private ArticleList() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_list";
        public static final String TABLE_NAME = "article_list";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_TYPE = "type";
        public static final String KEY_ROWS = "rows";
        public static final String KEY_STORED = "stored";
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_TYPE, KEY_ROWS, KEY_STORED};

        /**
         * The key (article_id, indeks) allows one list per position. stored defaults to 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_TYPE + " TEXT NOT NULL, " + KEY_ROWS + " TEXT NOT NULL, " + KEY_STORED + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        /**
         * Removes the lists not marked as stored, like the other article block tables with a
         * stored column.
         */
        public static final String CLEAR_NOT_STORED_DATA = "DELETE FROM " + TABLE_NAME + " WHERE " + KEY_STORED + "='0'";
    }

    /**
     * Table of ad slots placed in an article, by index.
     */
    public static final class ArticleAd implements BaseColumns {
        private ArticleAd() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.article_ad";
        public static final String TABLE_NAME = "article_ad";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_INDEX = "indeks";
        public static final String KEY_SOURCE_URL = "source_url";
        public static final String KEY_OPTIONS = "options";
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_INDEX, KEY_SOURCE_URL, KEY_OPTIONS};

        /**
         * Every column is required, and the key (article_id, indeks) allows one ad per position of
         * an article.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_INDEX + " INTEGER NOT NULL, " + KEY_SOURCE_URL + " TEXT NOT NULL, " + KEY_OPTIONS + " TEXT NOT NULL, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_INDEX + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of report entries, keyed by _id.
     */
    public static final class Report implements BaseColumns {
        private Report() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.report";
        public static final String TABLE_NAME = "report";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_ORDER = "orderr";
        public static final String KEY_TITLE = "title";
        public static final String KEY_TIME = "time";
        public static final String KEY_LAST_UPDATE = "last_update";
        public static final String KEY_IMPORTANT = "important";
        public static final String KEY_URL = "url";
        public static final String KEY_URL_SCROLL_TO = "url_scroll_to";
        public static final String KEY_DATE = "date";
        public static final String KEY_PHOTO_COUNT = "photo_count";
        public static final String KEY_VIDEO_COUNT = "video_count";
        public static final String KEY_OPINION_COUNT = "opinion_count";
        /**
         * Twelve columns, matching the CREATE order.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_ORDER, KEY_TITLE, KEY_TIME, KEY_LAST_UPDATE, KEY_IMPORTANT, KEY_URL, KEY_URL_SCROLL_TO, KEY_DATE, KEY_PHOTO_COUNT, KEY_VIDEO_COUNT, KEY_OPINION_COUNT};

        /**
         * _id INTEGER PRIMARY KEY makes the column an alias for SQLite's rowid: inserting a row
         * without _id assigns one, normally one above the current largest. orderr is the only
         * column that accepts null. The important flag and the three counts default to 0.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_ORDER + " INTEGER, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_TIME + " TEXT NOT NULL, " + KEY_LAST_UPDATE + " INTEGER NOT NULL, " + KEY_IMPORTANT + " INTEGER DEFAULT 0, " + KEY_URL + " TEXT NOT NULL, " + KEY_URL_SCROLL_TO + " TEXT NOT NULL, " + KEY_DATE + " TEXT NOT NULL, " + KEY_PHOTO_COUNT + " INTEGER DEFAULT 0, " + KEY_VIDEO_COUNT + " INTEGER DEFAULT 0, " + KEY_OPINION_COUNT + " INTEGER DEFAULT 0);";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Newest update first, then ascending orderr among rows with the same last_update.
         * Example: rows (100, 2), (200, 5) and (100, 1) come back as (200, 5), (100, 1), (100, 2).
         */
        public static final String ORDER_BY_LAST_UPDATE_AND_AUTOINCR = KEY_LAST_UPDATE + " DESC, " + KEY_ORDER + " ASC";
    }

    /**
     * Table of report types. The class declares no constructor, so Java gives it an implicit
     * public one.
     */
    public static final class ReportType implements BaseColumns {

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.report_type";
        public static final String TABLE_NAME = "report_type";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_NAME = "name";
        public static final String KEY_URL = "url";
        /**
         * Column literally named "_default", and declared BOOLEAN NOT NULL in the table, so every
         * insert must give it a value.
         */
        public static final String KEY_DEFAULT = "_default";
        public static final String KEY_PHRASES = "phrases";
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_NAME, KEY_URL, KEY_DEFAULT, KEY_PHRASES};

        /**
         * _id is INTEGER with no key or NOT NULL, so ids may repeat or be null. The statement ends
         * without a semicolon, which SQLite accepts for a single statement.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER, " + KEY_NAME + " TEXT NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_DEFAULT + " BOOLEAN NOT NULL, " + KEY_PHRASES + " TEXT DEFAULT NULL)";
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of ad banner data. It has no key, so the same banner can be stored twice.
     */
    public static final class AdBanner implements BaseColumns {
        private AdBanner() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.ad_banner";
        public static final String TABLE_NAME = "ad_banner";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        /**
         * The constant name differs from its column: it names "vast_url".
         */
        public static final String KEY_SOURCE_URL = "vast_url";
        public static final String KEY_CONTENT = "content";
        public static final String KEY_CLICK_THROUGH = "click_through";
        public static final String KEY_IMPRESSION = "impression";
        public static final String KEY_WIDTH = "width";
        public static final String KEY_HEIGHT = "height";
        public static final String KEY_TYPE = "type";
        public static final String[] PROJECTION_ALL = {KEY_SOURCE_URL, KEY_CONTENT, KEY_CLICK_THROUGH, KEY_IMPRESSION, KEY_WIDTH, KEY_HEIGHT, KEY_TYPE};

        /**
         * width and height default to 0. All four text columns and type are required.
         */
        public static final String CREATE_TABLE_IF_NOT_EXISTS_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_SOURCE_URL + " TEXT NOT NULL, " + KEY_CONTENT + " TEXT NOT NULL, " + KEY_CLICK_THROUGH + " TEXT NOT NULL, " + KEY_IMPRESSION + " TEXT NOT NULL, " + KEY_WIDTH + " INTEGER DEFAULT 0, " + KEY_HEIGHT + " INTEGER DEFAULT 0, " + KEY_TYPE + " TEXT NOT NULL);";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of live-event entries for transmissions.
     */
    public static final class LiveEvent implements BaseColumns {
        private LiveEvent() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.live_event";
        public static final String TABLE_NAME = "live_event";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_TRANSMISSION_ID = "transmission_id";
        public static final String KEY_CONTENT = "content";
        public static final String KEY_ICO = "ico";
        public static final String KEY_ICO_URL = "ico_url";
        public static final String KEY_MINUTE = "minute";
        public static final String KEY_CURRENT_SCORE = "current_score";
        public static final String KEY_SHOW_SCORE = "show_score";
        public static final String KEY_URL = "url";
        /**
         * Nine columns in table order, so ico is at index 3 and url at index 8.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_TRANSMISSION_ID, KEY_CONTENT, KEY_ICO, KEY_ICO_URL, KEY_MINUTE, KEY_CURRENT_SCORE, KEY_SHOW_SCORE, KEY_URL};

        /**
         * The key (_id, transmission_id) allows the same entry id under different transmissions.
         * url is the only column that accepts null, and show_score is a required integer.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_TRANSMISSION_ID + " INTEGER NOT NULL, " + KEY_CONTENT + " TEXT NOT NULL, " + KEY_ICO + " INTEGER NOT NULL, " + KEY_ICO_URL + " TEXT NOT NULL, " + KEY_MINUTE + " TEXT NOT NULL, " + KEY_CURRENT_SCORE + " TEXT NOT NULL, " + KEY_SHOW_SCORE + " INTEGER NOT NULL, " + KEY_URL + " TEXT, PRIMARY KEY (" + KEY_ID + "," + KEY_TRANSMISSION_ID + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Highest _id first. Entries 3, 7 and 5 come back as 7, 5, 3. Rows of different
         * transmissions are interleaved unless the query also filters on transmission_id.
         */
        public static final String ORDER_BY_DEFAULT = KEY_ID + " DESC";
    }

    /**
     * Table of contests attached to articles.
     */
    public static final class Contest implements BaseColumns {
        private Contest() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.contest";
        public static final String TABLE_NAME = "contest";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        /**
         * The id column here is "id", not "_id". BaseColumns._ID, inherited by this class, names a
         * column this table does not have.
         */
        public static final String KEY_ID = "id";
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_REWARD = "reward";
        public static final String KEY_WINNERS = "winners";
        public static final String KEY_REG_URL = "reg_url";
        public static final String KEY_POLICY_URL = "policy_url";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_ANSWERED = "answered";
        public static final String KEY_ANSWERS_NUMBER = "answers_number";
        public static final String KEY_STATE = "state";
        public static final String KEY_TITLE = "title";
        public static final String KEY_DETAILS = "details";
        public static final String KEY_TIME_RANGE = "time_range";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_PHONE = "ext_phone";
        public static final String KEY_CITY = "ext_city";
        public static final String KEY_PESEL = "ext_pesel";
        public static final String KEY_WINNERS_URL = "winners_url";
        /**
         * Eighteen columns, listed in the same order as the CREATE statement, with article_id
         * first.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_ID, KEY_ANSWERED, KEY_STATE, KEY_TITLE, KEY_REWARD, KEY_DETAILS, KEY_TIME_RANGE, KEY_PHOTO_URL, KEY_WINNERS, KEY_ANSWERS_NUMBER, KEY_POLICY_URL, KEY_REG_URL, KEY_CATEGORY_ID, KEY_PHONE, KEY_CITY, KEY_PESEL, KEY_WINNERS_URL};

        /**
         * The key is (article_id, id). answered defaults to FALSE and category_id to -1. The three
         * ext_ columns are INTEGER with default 0. photo_url, winners and winners_url may be null;
         * policy_url and reg_url are required.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_ID + " INTEGER NOT NULL, " + KEY_ANSWERED + " BOOLEAN DEFAULT FALSE, " + KEY_STATE + " TEXT NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_REWARD + " TEXT NOT NULL, " + KEY_DETAILS + " TEXT NOT NULL, " + KEY_TIME_RANGE + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT DEFAULT NULL, " + KEY_WINNERS + " TEXT DEFAULT NULL, " + KEY_ANSWERS_NUMBER + " INTEGER DEFAULT 0, "
                + KEY_POLICY_URL + " TEXT NOT NULL, " + KEY_REG_URL + " TEXT NOT NULL, " + KEY_CATEGORY_ID + " INTEGER DEFAULT -1, " + KEY_PHONE + " INTEGER DEFAULT 0, " + KEY_CITY + " INTEGER DEFAULT 0, " + KEY_PESEL + " INTEGER DEFAULT 0, " + KEY_WINNERS_URL + " TEXT DEFAULT NULL, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_ID + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of contest questions.
     */
    public static final class ContestQuestion implements BaseColumns {
        private ContestQuestion() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.contest_question";
        public static final String TABLE_NAME = "contest_question";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_CONTEST_ID = "contest_id";
        public static final String KEY_QUESTION_ID = "question_id";
        public static final String KEY_QUESTION = "question";
        public static final String KEY_ORDER = "orderr";
        public static final String[] PROJECTION_ALL = {KEY_CONTEST_ID, KEY_QUESTION_ID, KEY_QUESTION, KEY_ORDER};

        /**
         * The key (contest_id, question_id) allows each question once per contest. orderr is
         * required, though this class declares no ordering string for it.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_CONTEST_ID + " INTEGER NOT NULL, " + KEY_QUESTION_ID + " INTEGER NOT NULL, " + KEY_QUESTION + " TEXT NOT NULL, " + KEY_ORDER + " INTEGER NOT NULL, PRIMARY KEY (" + KEY_CONTEST_ID + "," + KEY_QUESTION_ID + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of contest teasers, with an AUTOINCREMENT _id.
     */
    public static final class ContestTeaser implements BaseColumns {
        private ContestTeaser() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.contest_teaser";
        public static final String TABLE_NAME = "contest_teaser";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_TITLE = "title";
        public static final String KEY_REWARD = "reward";
        public static final String KEY_DATE = "date";
        public static final String KEY_URL = "url";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_ACTIVE = "active";
        public static final String KEY_COLOR = "color";
        public static final String KEY_ORDER = "orderr";
        public static final String KEY_ENDED = "ended";
        /**
         * Eleven columns in table order, with ended last.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_TITLE, KEY_REWARD, KEY_DATE, KEY_URL, KEY_PHOTO_URL, KEY_ACTIVE, KEY_COLOR, KEY_ORDER, KEY_ENDED};

        /**
         * AUTOINCREMENT keeps _id values from being reused after deletes. active, orderr and ended
         * default to 0. photo_url and color may be null.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_REWARD + " TEXT NOT NULL, " + KEY_DATE + " TEXT NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT DEFAULT NULL, " + KEY_ACTIVE + " INTEGER DEFAULT 0, " + KEY_COLOR + " TEXT DEFAULT NULL, " + KEY_ORDER + " INTEGER DEFAULT 0, " + KEY_ENDED + " INTEGER DEFAULT 0 );";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Ascending by orderr. Teasers inserted without orderr all take 0 and sort before any
         * positive order, in no defined order between themselves.
         */
        public static final String ORDER_BY_DEFAULT = KEY_ORDER + " ASC";
    }

    /**
     * Table of polls attached to articles.
     */
    public static final class Poll implements BaseColumns {
        private Poll() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.poll";
        public static final String TABLE_NAME = "poll";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        /**
         * Like Contest, this table's id column is "id", not the "_id" named by BaseColumns._ID.
         */
        public static final String KEY_ID = "id";
        public static final String KEY_ARTICLE_ID = "article_id";
        public static final String KEY_QUESTION = "question";
        public static final String KEY_VOTES_NUMBER = "votes_number";
        public static final String KEY_SHOW_RESULTS = "show_results";
        public static final String KEY_CLOSED = "closed";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_OPINION_URL = "opinion_url";
        public static final String KEY_OPINION_COUNT = "opinion_count";
        /**
         * Nine columns. closed comes before show_results in both the projection and the table.
         */
        public static final String[] PROJECTION_ALL = {KEY_ARTICLE_ID, KEY_ID, KEY_QUESTION, KEY_VOTES_NUMBER, KEY_CLOSED, KEY_SHOW_RESULTS, KEY_CATEGORY_ID, KEY_OPINION_URL, KEY_OPINION_COUNT};

        /**
         * The key is (article_id, id). show_results defaults to TRUE, category_id to -1,
         * opinion_count to 0 and opinion_url to NULL. votes_number and closed must be supplied.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ARTICLE_ID + " INTEGER NOT NULL, " + KEY_ID + " INTEGER NOT NULL, " + KEY_QUESTION + " TEXT NOT NULL, " + KEY_VOTES_NUMBER + " INTEGER NOT NULL, " + KEY_CLOSED + " INTEGER NOT NULL, " + KEY_SHOW_RESULTS + " BOOLEAN DEFAULT TRUE, " + KEY_CATEGORY_ID + " INTEGER DEFAULT -1, " + KEY_OPINION_URL + " TEXT DEFAULT NULL, " + KEY_OPINION_COUNT + " INTEGER DEFAULT 0, PRIMARY KEY (" + KEY_ARTICLE_ID + "," + KEY_ID + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of answer options for a poll, numbered by nr.
     */
    public static final class PollOption implements BaseColumns {
        private PollOption() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.poll_option";
        public static final String TABLE_NAME = "poll_option";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_POLL_ID = "poll_id";
        public static final String KEY_NR = "nr";
        public static final String KEY_VOTES = "votes";
        public static final String KEY_OPTION = "option";
        public static final String KEY_PERCENT = "percent";
        public static final String KEY_ANSWERED = "answered";
        public static final String[] PROJECTION_ALL = {KEY_POLL_ID, KEY_NR, KEY_VOTES, KEY_OPTION, KEY_PERCENT, KEY_ANSWERED};

        /**
         * The key (poll_id, nr) allows one option per number in a poll. Every column is required,
         * including percent and answered.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_POLL_ID + " INTEGER NOT NULL, " + KEY_NR + " INTEGER NOT NULL, " + KEY_VOTES + " INTEGER NOT NULL, " + KEY_OPTION + " TEXT NOT NULL, " + KEY_PERCENT + " INTEGER NOT NULL, " + KEY_ANSWERED + " INTEGER NOT NULL, PRIMARY KEY (" + KEY_POLL_ID + "," + KEY_NR + "));";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of movie premiere entries.
     */
    public static final class MoviePremieres implements BaseColumns {
        private MoviePremieres() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.movie_premieres";
        public static final String TABLE_NAME = "movie_premieres";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_URL = "url";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_TITLE = "title";
        public static final String KEY_PREMIERE_DATE = "premiere_date";
        public static final String KEY_COMMENTS_NUMBER = "comments_number";
        /**
         * Seven columns, matching the table.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_URL, KEY_PHOTO_URL, KEY_TITLE, KEY_PREMIERE_DATE, KEY_COMMENTS_NUMBER};

        /**
         * The constant name carries a double underscore, so callers must spell it that way. The
         * table has no key: _id and category_id are required but may repeat.
         */
        public static final String CREATE_TABLE__STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_PREMIERE_DATE + " TEXT NOT NULL, " + KEY_COMMENTS_NUMBER + " INTEGER NOT NULL);";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of TV news entries.
     */
    public static final class TVNews implements BaseColumns {
        private TVNews() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.tv_news";
        public static final String TABLE_NAME = "tv_news";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_URL = "url";
        public static final String KEY_TITLE = "title";
        public static final String KEY_VIEWS = "views";
        public static final String KEY_AUTHOR = "author";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_COMMENTS_NUMBER = "comments_number";
        public static final String KEY_PUBLICATE_DATE = "publicate_date";
        public static final String KEY_VIDEO_PREVIEW_URL = "video_preview_url";
        public static final String KEY_IS_NEW = "is_new";
        public static final String KEY_IS_SPONSORED = "is_sponsored";
        public static final String KEY_SPONSORED_LABEL = "sponsored_label";
        /**
         * Thirteen columns in table order, with sponsored_label last.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_URL, KEY_TITLE, KEY_VIEWS, KEY_AUTHOR, KEY_PHOTO_URL, KEY_COMMENTS_NUMBER, KEY_PUBLICATE_DATE, KEY_VIDEO_PREVIEW_URL, KEY_IS_NEW, KEY_IS_SPONSORED, KEY_SPONSORED_LABEL};

        /**
         * No key, so the same entry can be stored twice. publicate_date is TEXT here. is_sponsored
         * defaults to 0, while is_new is required. video_preview_url and sponsored_label may be
         * null.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_VIEWS + " INTEGER NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT NOT NULL, " + KEY_COMMENTS_NUMBER + " INTEGER NOT NULL, " + KEY_PUBLICATE_DATE + " TEXT NOT NULL, " + KEY_VIDEO_PREVIEW_URL + " TEXT DEFAULT NULL, " + KEY_IS_NEW + " INTEGER NOT NULL," + KEY_IS_SPONSORED + " INTEGER DEFAULT 0, " + KEY_SPONSORED_LABEL + " TEXT DEFAULT NULL" + ");";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of upcoming event entries.
     */
    public static final class UpcomingEvents implements BaseColumns {
        private UpcomingEvents() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.upcoming_events";
        public static final String TABLE_NAME = "upcoming_events";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_ORDER = "orderr";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_TYPE = "type";
        public static final String KEY_URL = "url";
        public static final String KEY_DAY = "day";
        public static final String KEY_TIME = "time";
        public static final String KEY_TITLE = "title";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_LABEL = "label";
        /**
         * orderr is placed last here but last in the table too, so the positions match.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_TYPE, KEY_URL, KEY_DAY, KEY_TIME, KEY_TITLE, KEY_PHOTO_URL, KEY_LABEL, KEY_ORDER};

        /**
         * No key. label may be null and orderr defaults to 0. The other columns are required text
         * or integers.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TYPE + " TEXT NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_DAY + " TEXT NOT NULL, " + KEY_TIME + " TEXT NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT NOT NULL, " + KEY_LABEL + " TEXT, " + KEY_ORDER + " INTEGER DEFAULT 0);";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Ascending by orderr. Entries with orderr 2, 0 and 1 come back as 0, 1, 2.
         */
        public static final String ORDER_BY_DEFAULT = KEY_ORDER + " ASC";
    }

    /**
     * Table of weather rows per category.
     */
    public static final class Weather implements BaseColumns {
        private Weather() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.weather";
        public static final String TABLE_NAME = "weather";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_ICON = "icon";
        public static final String KEY_TEMP_MIN = "temp_min";
        public static final String KEY_TEMP_MAX = "temp_max";
        public static final String KEY_POLISH_DAY = "polish_day";
        /**
         * Seven columns in table order.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_DESCRIPTION, KEY_ICON, KEY_TEMP_MIN, KEY_TEMP_MAX, KEY_POLISH_DAY};

        /**
         * _id is AUTOINCREMENT, so a row deleted and re-added gets a new id. Both temperatures are
         * required integers, and every column other than _id must be supplied.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_DESCRIPTION + " TEXT NOT NULL, " + KEY_ICON + " TEXT NOT NULL, " + KEY_TEMP_MIN + " INTEGER NOT NULL, " + KEY_TEMP_MAX + " INTEGER NOT NULL, " + KEY_POLISH_DAY + " TEXT NOT NULL" + ");";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of slider entries.
     */
    public static final class Slider implements BaseColumns {
        private Slider() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.slider";
        public static final String TABLE_NAME = "slider";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_ID_LINK = "id_link";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_TITLE = "title";
        public static final String KEY_URL = "url";
        public static final String KEY_PHOTO_URL = "photo_url";
        public static final String KEY_HAS_VIDEO = "has_video";
        public static final String KEY_ORDER = "orderr";
        /**
         * Eight columns in table order, with orderr last.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_ID_LINK, KEY_CATEGORY_ID, KEY_TITLE, KEY_URL, KEY_PHOTO_URL, KEY_HAS_VIDEO, KEY_ORDER};

        /**
         * id_link, has_video and orderr default to 0, and photo_url to NULL. _id is AUTOINCREMENT.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ID_LINK + " INTEGER DEFAULT 0, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TITLE + " TEXT NOT NULL, " + KEY_URL + " TEXT NOT NULL, " + KEY_PHOTO_URL + " TEXT DEFAULT NULL, " + KEY_HAS_VIDEO + " INTEGER DEFAULT 0, " + KEY_ORDER + " INTEGER DEFAULT 0 );";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Sorts slides by orderr ascending. Slides inserted without orderr take 0 and come first.
         */
        public static final String ORDER_BY_DEFAULT = KEY_ORDER + " ASC";
    }

    /**
     * Table of mottos with vote counts and the user's answer state.
     */
    public static final class Motto implements BaseColumns {
        private Motto() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.motto";
        public static final String TABLE_NAME = "motto";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_CATEGORY_ID = "category_id";
        public static final String KEY_TEXT = "text";
        public static final String KEY_AUTHOR = "author";
        public static final String KEY_UPVOTE = "upvote";
        public static final String KEY_DOWNVOTE = "downvote";
        public static final String KEY_OPINION_URL = "opinion_url";
        public static final String KEY_OPINION_COUNT = "opinion_count";
        public static final String KEY_ANSWERED = "answered";
        public static final String KEY_OPTION = "option";
        /**
         * Ten columns in table order, with option last.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_CATEGORY_ID, KEY_TEXT, KEY_AUTHOR, KEY_UPVOTE, KEY_DOWNVOTE, KEY_OPINION_URL, KEY_OPINION_COUNT, KEY_ANSWERED, KEY_OPTION};

        /**
         * _id INTEGER PRIMARY KEY is an alias for rowid, so ids are unique. option is INTEGER
         * defaulting to NULL, so a row with no chosen option reads as null rather than 0. The vote
         * and opinion counts and answered default to 0.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY NOT NULL, " + KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_TEXT + " TEXT NOT NULL, " + KEY_AUTHOR + " TEXT NOT NULL, " + KEY_UPVOTE + " INTEGER DEFAULT 0, " + KEY_DOWNVOTE + " INTEGER DEFAULT 0, " + KEY_OPINION_URL + " TEXT DEFAULT NULL, " + KEY_OPINION_COUNT + " INTEGER DEFAULT 0, " + KEY_ANSWERED + " INTEGER DEFAULT 0, " + KEY_OPTION + " INTEGER DEFAULT NULL" + ");";

        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Table of received push messages.
     */
    public static final class PushMessage implements BaseColumns {
        private PushMessage() {
        }

        private static final String TYPE = "/vnd.pl.pelbetro.mobile.model.push_message";
        public static final String TABLE_NAME = "push_message";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(PelbetroContract.CONTENT_URI, TABLE_NAME);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE;
        public static final String KEY_ID = "_id";
        public static final String KEY_MESSAGE = "message";
        public static final String KEY_TYPE = "type";
        public static final String KEY_TYPE_ID = "type_id";
        public static final String KEY_URL = "url";
        public static final String KEY_SEND_DATE = "send_date";
        public static final String KEY_CATEGORY = "category";
        public static final String KEY_OPENED = "opened";
        /**
         * Eight columns in table order.
         */
        public static final String[] PROJECTION_ALL = {KEY_ID, KEY_MESSAGE, KEY_TYPE, KEY_TYPE_ID, KEY_URL, KEY_SEND_DATE, KEY_CATEGORY, KEY_OPENED};

        /**
         * _id is required but has no key, so the same message id can be stored twice. type_id
         * defaults to -1, opened to 0, and url and send_date to NULL. category is a required
         * integer.
         */
        public static final String CREATE_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL, " + KEY_MESSAGE + " TEXT NOT NULL, " + KEY_TYPE + " TEXT NOT NULL, " + KEY_TYPE_ID + " INTEGER DEFAULT -1, " + KEY_URL + " TEXT DEFAULT NULL, " + KEY_SEND_DATE + " TEXT DEFAULT NULL, " + KEY_CATEGORY + " INTEGER NOT NULL, " + KEY_OPENED + " INTEGER DEFAULT 0);";

        /**
         * Dropping this table removes every stored message; a following CREATE starts it empty.
         */
        public static final String DROP_TABLE_IF_EXISTS_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

}

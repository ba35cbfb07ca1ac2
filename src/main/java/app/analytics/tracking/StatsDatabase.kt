/*
 * Stores local usage events in one SQLite database and answers lookup and count queries over them.
 * Every writer stamps rows with System.currentTimeMillis() in the date column. Readers filter on
 * that column, and cleanupOldRecords prunes by fixed cutoffs. Queued POST calls make a round trip
 * through savePendingPost, getPendingPosts and deletePendingPostsUpTo, with their parameters
 * flattened into one text column. Activity openings and last checks are keyed by activity name
 * plus an optional explicit value. onUpgrade copies legacy rows into that layout before onCreate
 * adds any missing tables, and insertAlert notifies registered ContentObservers after each stored
 * alert.
 */
package app.analytics.tracking

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import android.util.Patterns
import androidx.core.util.Pair
import app.article.fragment.WidgetCategoryFragment
import app.config.ServerConfig
import app.util2.TextFormatter
import pl.pelbetro.mobile.model.QueryPostMethod
import java.util.Calendar
import java.util.Locale

/**
 * SQLite helper for local usage stats: activity openings, per-activity last checks, queued POST
 * calls, poll and motto answers, sent contests, opened pushes and an alert log. Most methods,
 * insertAlert and the observer list included, are synchronized on this instance, but logAction,
 * getAlertsCursor and cleanupOldRecords are not.
 */
class StatsDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION) {
    /**
     * Listeners told about new alert rows. addObserver keeps entries unique by equals. A null
     * entry can be added, but insertAlert skips it when notifying. Every access happens inside a
     * synchronized method of this instance.
     */
    private val observers = ArrayList<ContentObserver?>()

    /**
     * Returns alert-log rows newest first. A positive daysNum is appended as a LIMIT, so it caps
     * the row count: 5 yields the five latest alerts. Zero or a negative value returns every row.
     * The caller owns the returned cursor and must close it.
     */
    fun getAlertsCursor(daysNum: Int): Cursor {
        val db: android.database.sqlite.SQLiteDatabase = this.readableDatabase
        val query: String =
            "SELECT * FROM " + StatsDatabase.Companion.TABLE_ALERT_LOG + " ORDER BY " + StatsDatabase.Companion.COLUMN_DATE + " DESC"
        return db.rawQuery(if (daysNum > 0) query + " LIMIT " + daysNum else query, null)
    }

    /**
     * True when at least one contestSent row has this id. moveToFirst on an empty cursor returns
     * false. deleteOldContests drops rows after seven days, and from then on this returns false
     * again for that id.
     */
    @Synchronized
    fun isContestSent(contestId: Int): Boolean {
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val cursor: Cursor = db.rawQuery(
            "SELECT * FROM " + StatsDatabase.Companion.TABLE_CONTEST_SENT + " WHERE " + StatsDatabase.Companion.COLUMN_ID + "=?",
            arrayOf(contestId.toString())
        )
        val result: Boolean = cursor.moveToFirst()
        cursor.close()
        return result
    }

    /**
     * Fixed locale used for the calendar in getActivityOpenedSessions and for String.format in the
     * DELETE builders. With it, %d prints plain ASCII digits whatever the device locale is.
     */
    val polishLocale: Locale
        get() = Locale.forLanguageTag("pl")

    /**
     * Returns -1 when no row exists for the id. The loop keeps the last row read. Because
     * mottoOptions uses _id as its primary key, at most one row can match.
     */
    @Synchronized
    fun getMottoOption(checklistId: Int): Int {
        var option: Int = -1
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val cursor: Cursor = db.rawQuery(
            "SELECT " + StatsDatabase.Companion.COLUMN_MOTTO_OPTION + " FROM " + StatsDatabase.Companion.TABLE_MOTTO_OPTIONS + " WHERE " + StatsDatabase.Companion.COLUMN_ID + "=?",
            arrayOf(checklistId.toString())
        )
        if (cursor.moveToFirst()) {
            do {
                option = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return option
    }

    /**
     * Returns -1 when the poll has no stored answer. pollAnswers has no key, so repeated inserts
     * leave several rows. The loop keeps whichever row the cursor returns last, and with no ORDER
     * BY, SQL does not fix that order.
     */
    @Synchronized
    fun getPollAnswerNumber(pollId: Int): Int {
        var pollAnswerNumber: Int = -1
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val cursor: Cursor = db.rawQuery(
            "SELECT " + StatsDatabase.Companion.COLUMN_POLL_ANS_NUM + " FROM " + StatsDatabase.Companion.TABLE_POLL_ANSWERS + " WHERE " + StatsDatabase.Companion.COLUMN_ID + "=?",
            arrayOf(pollId.toString())
        )
        if (cursor.moveToFirst()) {
            do {
                pollAnswerNumber = cursor.getInt(0)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return pollAnswerNumber
    }

    /**
     * Rebuilds every queued POST. Column indexes 0, 1 and 2 rely on the creation order methodName,
     * methodParams, date in onCreate. A row whose method name does not resolve is left out of the
     * list but stays in the table. The returned list is never null, and it is empty when nothing
     * is queued.
     */
    @Synchronized
    fun getPendingPosts(): ArrayList<QueryPostMethod?>? {
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val cursor: Cursor? = db.rawQuery("SELECT * FROM " + StatsDatabase.Companion.TABLE_PENDING_POSTS, null)
        val plc: ArrayList<QueryPostMethod?> = ArrayList<QueryPostMethod?>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val qpm: QueryPostMethod = QueryPostMethod()
                    qpm.setMethod(QueryPostMethod.Method.Companion.fromString(cursor.getString(0)))
                    qpm.setDate(cursor.getLong(2))
                    val paramsStr: String? = cursor.getString(1)
                    // Text reverses the encoding used in savePendingPost: pairs are split on "&",
                    // then on the first "=". An empty or missing string leaves params null.
                    if (TextFormatter.hasText(paramsStr)) {
                        val params: Array<String?>
                        if (paramsStr!!.contains("&")) {
                            params = paramsStr.split("&").toTypedArray<String?>()
                        } else {
                            params = arrayOf<String?>(paramsStr)
                        }
                        for (param in params) {
                            // The limit of 2 keeps later "=" signs inside the value. "q=a=b"
                            // becomes ("q", "a=b"), and a bare "flag" becomes ("flag", "").
                            val tmp: Array<String> = param!!.split("=", limit = 2).toTypedArray()
                            qpm.addParam(Pair(tmp[0], if (tmp.size > 1) tmp[1] else ""))
                        }
                    } else {
                        qpm.setParams(null)
                    }
                    if (qpm.method != null) plc.add(qpm)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return plc
    }

    /**
     * Number of queued POST rows via count(*). It is 0 when the cursor is null or empty.
     */
    @get:Synchronized
    val pendingPostCount: Int
        get() {
            var result: Int = 0
            val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
            val cursor: Cursor? = db.rawQuery("SELECT count(*) FROM " + StatsDatabase.Companion.TABLE_PENDING_POSTS, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0)
                }
                cursor.close()
            }
            return result
        }

    /**
     * Every id in pushOpened, in table order, with duplicates kept if the same push was recorded
     * twice.
     */
    @get:Synchronized
    val pushOpenedIds: ArrayList<Int?>
        get() {
            val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
            val cursor: Cursor = db.rawQuery("SELECT " + StatsDatabase.Companion.COLUMN_ID + " FROM " + StatsDatabase.Companion.TABLE_PUSH_OPENED, null)
            val ids: ArrayList<Int?> = ArrayList<Int?>()
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(0))
                } while (cursor.moveToNext())
            }
            cursor.close()
            return ids
        }

    /**
     * Counts today's sessions. It reads openings dated after local midnight, newest first. A
     * session starts at the first row and again wherever the gap to the previous, newer row
     * exceeds timerangeMillis. Example with a 30-minute range and openings at 12:00, 10:05 and
     * 10:00: 12:00 counts 1, 10:05 is 115 minutes older so it counts 2, and 10:00 is only 5
     * minutes older so the total stays 2.
     */
    @Synchronized
    fun getActivityOpenedSessions(timerangeMillis: Long): Int {
        val db: android.database.sqlite.SQLiteDatabase = this.readableDatabase
        val cal: Calendar = Calendar.getInstance(Locale.forLanguageTag("pl") ?: this.polishLocale)
        // Zeroing the time fields gives the start of today. Calendar.getInstance(Locale) uses the
        // default time zone, so "today" follows the device zone.
        cal.set(Calendar.MILLISECOND, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        val todayTimestamp: Long = cal.getTime().getTime()
        // The comparison is strict, so a row stamped exactly at midnight is not counted.
        val cursor: Cursor = db.rawQuery(
            "SELECT * FROM " + StatsDatabase.Companion.TABLE_ACTIVITIES_OPENED + " WHERE " + StatsDatabase.Companion.COLUMN_DATE + " > ? ORDER BY " + StatsDatabase.Companion.COLUMN_DATE + " DESC",
            arrayOf<String?>(todayTimestamp.toString() + "")
        )
        var sessionsNum: Int = 0
        if (cursor.moveToFirst()) {
            var prevOffset: Long = 0
            do {
                val currentOffset: Long = cursor.getLong(cursor.getColumnIndex(StatsDatabase.Companion.COLUMN_DATE))
                // A prevOffset of 0 marks the first, newest row. Every row read has a date after
                // midnight, so a real date never equals 0.
                if (prevOffset == 0L || prevOffset - currentOffset > timerangeMillis) {
                    sessionsNum++
                }
                prevOffset = currentOffset
            } while (cursor.moveToNext())
        }
        cursor.close()
        return sessionsNum
    }

    /**
     * Logs with status 0. The method is not synchronized itself, but insertAlert takes the
     * instance lock.
     */
    fun logAction(logAction: String) {
        insertAlert(logAction, 0)
    }

    /**
     * Maps success to status 1 and failure to status -1, next to the 0 used by logAction.
     */
    fun logActionWithStatus(logAction: String, ok: Boolean) {
        insertAlert(logAction, if (ok) 1 else -1)
    }

    /**
     * Inserts one alert stamped now and returns whether SQLite accepted it. insert returns -1 on
     * failure, for example when loggedAction is null against its NOT NULL column. Observers are
     * told only after a positive row id. onChange is called directly, so it runs on this thread
     * while the instance lock is held. An observer that calls back into a synchronized method here
     * re-enters the same lock, because JVM monitors are reentrant.
     */
    @Synchronized
    fun insertAlert(loggedAction: String?, status: Int): Boolean {
        val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_DATE, System.currentTimeMillis())
        values.put(StatsDatabase.Companion.COLUMN_LOGGED_ACTION, loggedAction)
        values.put(StatsDatabase.Companion.COLUMN_LOGGED_ACTION_STATUS, status)
        val r: Long = db.insert(StatsDatabase.Companion.TABLE_ALERT_LOG, null, values)
        if (r > 0) {
            for (o: ContentObserver? in observers) {
                if (o != null) o.onChange(false)
            }
            return true
        } else {
            return false
        }
    }

    /**
     * Takes the database as a parameter so onUpgrade can pass the handle being upgraded. Calling
     * writableDatabase from inside onUpgrade would make SQLiteOpenHelper fail with a
     * recursive-open error.
     */
    @Synchronized
    fun insertActivityOpened(db: android.database.sqlite.SQLiteDatabase, activity: String?, explicit: String?, timestamp: Long) {
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_ACTIVITY, activity)
        values.put(StatsDatabase.Companion.COLUMN_EXPLICIT, explicit)
        values.put(StatsDatabase.Companion.COLUMN_DATE, timestamp)
        db.insert(StatsDatabase.Companion.TABLE_ACTIVITIES_OPENED, null, values)
    }

    /**
     * Records one opening of the activity, stamped with the current time.
     */
    @Synchronized
    fun recordActivityOpened(activityName: String, explicit: String?) {
        val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
        insertActivityOpened(db, activityName, explicit, System.currentTimeMillis())
    }

    /**
     * Flattens the parameters to "k1=v1&k2=v2". Example: [("a","1"), ("b","x=y")] builds
     * "&a=1&b=x=y" and stores "a=1&b=x=y". For getPendingPosts to rebuild the same pairs, keys
     * must not contain "&" or "=", and values must not contain "&". params and each pair must be
     * non-null because of the !! operators. An empty list stores an empty string.
     */
    @Synchronized
    fun savePendingPost(method: QueryPostMethod.Method?, params: ArrayList<Pair<String, String>?>?) {
        var encoded: String = ""
        for (param in params!!) {
            encoded += "&" + param!!.first + "=" + param.second
        }
        // Drops the leading "&" that the loop puts before the first pair.
        if (TextFormatter.hasText(encoded)) encoded = encoded.substring(1)
        val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
        val values: ContentValues = ContentValues()
        // The method is stored by its toString form and read back through Method.fromString in
        // getPendingPosts.
        values.put(StatsDatabase.Companion.COLUMN_METHOD_NAME, method.toString())
        values.put(StatsDatabase.Companion.COLUMN_METHOD_PARAMS, encoded)
        values.put(StatsDatabase.Companion.COLUMN_DATE, System.currentTimeMillis())
        db.insert(StatsDatabase.Companion.TABLE_PENDING_POSTS, null, values)
    }

    /**
     * Adds the observer only if an equal one is not already registered, so a listener is notified
     * once per alert.
     */
    @Synchronized
    fun addObserver(contentObserver: ContentObserver?) {
        if (!this.observers.contains(contentObserver)) {
            this.observers.add(contentObserver)
        }
    }

    /**
     * Removes one equal entry, and does nothing if the observer was never added.
     */
    @Synchronized
    fun removeObserver(contentObserver: ContentObserver?) {
        this.observers.remove(contentObserver)
    }

    /**
     * Deletes every queued row dated at or before the newest date among the given posts. Example:
     * posts dated 100 and 250 give last = 250 and run "DELETE ... WHERE date < 251". Rows queued
     * later survive. Any older row also goes, including rows getPendingPosts left out. An empty
     * list leaves last at 0 and deletes only rows dated below 1. methods must be non-null.
     */
    @Synchronized
    fun deletePendingPostsUpTo(methods: ArrayList<QueryPostMethod?>?) {
        var last: Long = 0
        for (method in methods!!) {
            last = Math.max(last, method!!.date)
        }
        val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
        // The date is inlined with %d rather than bound as an argument, so it must print as plain
        // digits. The fixed locale ensures that.
        val query: String = java.lang.String.format(
            this.polishLocale,
            "DELETE FROM %s WHERE %s < %d",
            StatsDatabase.Companion.TABLE_PENDING_POSTS,
            StatsDatabase.Companion.COLUMN_DATE,
            last + 1
        )
        db.execSQL(query)
    }

    /**
     * Updates every row of this activity whose explicit value matches any given value, setting
     * date and, if monthFactor is non-null, monthFactor. Example: explicit ("a", null) gives
     * "activity=? AND ( explicit=? OR explicit IS NULL )" with args [activity, "a"]. With no
     * explicit values, every row of the activity is updated. When nothing matches, one row is
     * inserted using only explicit[0]. On that insert, a null monthFactor takes the column default
     * of 0.
     */
    @Synchronized
    fun upsertActivityLastCheck(db: android.database.sqlite.SQLiteDatabase, activity: String?, timestamp: Long, monthFactor: Int?, vararg explicit: String?) {
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_ACTIVITY, activity)
        values.put(StatsDatabase.Companion.COLUMN_DATE, timestamp)
        if (monthFactor != null) values.put(StatsDatabase.Companion.COLUMN_MONTH_FACTOR, monthFactor)
        val whereClause: StringBuilder = StringBuilder(StatsDatabase.Companion.COLUMN_ACTIVITY + "=?")
        var whereArgs: Array<String?> = arrayOf<String?>(activity)
        // Where arguments are the activity followed by the non-null explicit values, in the same
        // order as the placeholders. A null explicit value is matched with IS NULL.
        if (explicit.size > 0) {
            whereClause.append(" AND ( ")
            var i: Int = 0
            val explicitLength: Int = explicit.size
            while (i < explicitLength) {
                whereClause.append(StatsDatabase.Companion.COLUMN_EXPLICIT + if (explicit[i] == null) " IS NULL" else "=?")
                if (i != explicit.size - 1) whereClause.append(" OR ")
                ++i
            }
            whereClause.append(" )")
            // filterNotNull keeps the arguments in line with the placeholders, because IS NULL has
            // no "?" to bind.
            whereArgs = whereArgs + explicit.filterNotNull()
        }
        val affectedRows: Int = db.update(StatsDatabase.Companion.TABLE_ACTIVITY_LAST_CHECK, values, whereClause.toString(), whereArgs)
        // The insert runs only when the update touched no row, so an existing pair is never
        // duplicated by this method.
        if (affectedRows <= 0) {
            if (explicit.size > 0) values.put(StatsDatabase.Companion.COLUMN_EXPLICIT, explicit[0])
            db.insert(StatsDatabase.Companion.TABLE_ACTIVITY_LAST_CHECK, null, values)
        }
    }

    @Synchronized
    fun updateActivityAccessDate(activityName: String) {
        // Passes one null element, so the where clause matches only the row whose explicit is null.
        this.updateActivityLastCheck(activityName, *(arrayOfNulls<String>(1)))
    }

    /**
     * With no explicit values, every last-check row of the activity is refreshed, whatever its
     * explicit column holds.
     */
    @Synchronized
    fun updateActivityLastCheck(activityName: String, vararg explicitValue: String?) {
        val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
        upsertActivityLastCheck(db, activityName, System.currentTimeMillis(), null, *explicitValue)
    }

    /**
     * contestSent has no key, so a repeated call adds another row. isContestSent stays true either
     * way.
     */
    @Synchronized
    fun insertContestSent(contestId: Int) {
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_ID, contestId)
        values.put(StatsDatabase.Companion.COLUMN_DATE, System.currentTimeMillis())
        db.insert(StatsDatabase.Companion.TABLE_CONTEST_SENT, null, values)
    }

    /**
     * _id is the primary key of mottoOptions. A second insert for the same checklist is rejected:
     * insert returns -1 and the first stored option is kept.
     */
    @Synchronized
    fun insertMottoOption(checklistId: Int, mottoOpt: Int) {
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_ID, checklistId)
        values.put(StatsDatabase.Companion.COLUMN_MOTTO_OPTION, mottoOpt)
        values.put(StatsDatabase.Companion.COLUMN_DATE, System.currentTimeMillis())
        db.insert(StatsDatabase.Companion.TABLE_MOTTO_OPTIONS, null, values)
    }

    /**
     * pollAnswers has no key, so each call adds a row. getPollAnswerNumber then returns one of
     * them.
     */
    @Synchronized
    fun insertPollAnswer(pollId: Int, answer: Int) {
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_ID, pollId)
        values.put(StatsDatabase.Companion.COLUMN_POLL_ANS_NUM, answer)
        values.put(StatsDatabase.Companion.COLUMN_DATE, System.currentTimeMillis())
        db.insert(StatsDatabase.Companion.TABLE_POLL_ANSWERS, null, values)
    }

    /**
     * Records one opening of a push, stamped now. deleteOldPushOpened removes it after seven days.
     */
    @Synchronized
    fun insertPushOpened(pushId: Int) {
        val db: android.database.sqlite.SQLiteDatabase = this.writableDatabase
        val values: ContentValues = ContentValues()
        values.put(StatsDatabase.Companion.COLUMN_ID, pushId)
        values.put(StatsDatabase.Companion.COLUMN_DATE, System.currentTimeMillis())
        db.insert(StatsDatabase.Companion.TABLE_PUSH_OPENED, null, values)
    }

    /**
     * Opens one writable handle and passes it to every delete helper, so each step runs on the
     * same connection. The handle is shared by this helper and stays open.
     */
    fun cleanupOldRecords() {
        val db: android.database.sqlite.SQLiteDatabase = this.getWritableDatabase()
        // Each helper touches its own table, so their order does not matter. No transaction wraps
        // them: an exception part-way leaves the earlier deletes committed. pendingPosts,
        // mottoOptions and activityLastCheck are not pruned here.
        deleteOldActivitiesOpened(db)
        deleteOldPollAnswers(db)
        deleteOldContests(db)
        deleteOldPushOpened(db)
        deleteOldAlerts(db)
    }

    @Synchronized
    fun deleteOldActivitiesOpened(db: android.database.sqlite.SQLiteDatabase) {
        // 92 * 24 * 3600 fits in an Int (7,948,800). Multiplying by 1000L makes the result a Long:
        // 7,948,800,000 ms, or 92 days before now.
        val three_months_ago: Long = System.currentTimeMillis() - 92 * 24 * 3600 * 1000.toLong()
        val query: String = java.lang.String.format(
            this.polishLocale,
            "DELETE FROM %s WHERE %s < %d",
            StatsDatabase.Companion.TABLE_ACTIVITIES_OPENED,
            StatsDatabase.Companion.COLUMN_DATE,
            three_months_ago
        )
        db.execSQL(query)
    }

    @Synchronized
    fun deleteOldAlerts(db: android.database.sqlite.SQLiteDatabase) {
        // The cutoff is 7 * 24 * 3600 * 1000 = 604,800,000 ms, seven days before now. Alerts older
        // than that are deleted.
        val one_month_ago: Long = System.currentTimeMillis() - 7 * 24 * 3600 * 1000.toLong()
        val query: String = java.lang.String.format(
            this.polishLocale,
            "DELETE FROM %s WHERE %s < %d",
            StatsDatabase.Companion.TABLE_ALERT_LOG,
            StatsDatabase.Companion.COLUMN_DATE,
            one_month_ago
        )
        db.execSQL(query)
    }

    @Synchronized
    fun deleteOldContests(db: android.database.sqlite.SQLiteDatabase) {
        // Uses the same seven-day cutoff of 604,800,000 ms, after which isContestSent no longer
        // finds the contest.
        val one_month_ago: Long = System.currentTimeMillis() - 7 * 24 * 3600 * 1000.toLong()
        val query: String = java.lang.String.format(
            this.polishLocale,
            "DELETE FROM %s WHERE %s < %d",
            StatsDatabase.Companion.TABLE_CONTEST_SENT,
            StatsDatabase.Companion.COLUMN_DATE,
            one_month_ago
        )
        db.execSQL(query)
    }

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS. That lets onUpgrade call this after its
     * migrations to add missing tables while leaving existing tables and their columns untouched.
     * activitiesOpened and alertLog get autoincrement ids, and mottoOptions uses _id as its key.
     * pollAnswers, contestSent and pushOpened have no key, so they accept duplicate ids.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // TABLE_ACTIVITIES_OPENED
        var query: StringBuilder = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_ACTIVITIES_OPENED)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        query.append(StatsDatabase.Companion.COLUMN_ACTIVITY).append(" TEXT NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_EXPLICIT).append(" TEXT, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())

        // TABLE_ACTIVITY_LAST_CHECK
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_ACTIVITY_LAST_CHECK)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ACTIVITY).append(" TEXT NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_EXPLICIT).append(" TEXT, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_MONTH_FACTOR).append(" INTEGER DEFAULT 0);")
        db.execSQL(query.toString())

        // TABLE_PUSH_LAST_PROMPT
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_PUSH_LAST_PROMPT)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_PUSH_CAT_SET).append(" TEXT NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())

        // TABLE_PENDING_POSTS
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_PENDING_POSTS)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_METHOD_NAME).append(" TEXT NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_METHOD_PARAMS).append(" TEXT, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())

        // TABLE_POLL_ANSWERS
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_POLL_ANSWERS)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ID).append(" INTEGER, ")
        query.append(StatsDatabase.Companion.COLUMN_POLL_ANS_NUM).append(" INTEGER, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())

        // TABLE_CONTEST_SENT
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_CONTEST_SENT)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ID).append(" INTEGER, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())

        // TABLE_PUSH_OPENED
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_PUSH_OPENED)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ID).append(" INTEGER, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())

        // TABLE_ALERT_LOG
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_ALERT_LOG)
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_LOGGED_ACTION).append(" TEXT NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_LOGGED_ACTION_STATUS).append(" INTEGER);")
        db.execSQL(query.toString())

        // TABLE_MOTTO_OPTIONS
        query = StringBuilder()
        query.append("CREATE TABLE IF NOT EXISTS ")
        query.append(StatsDatabase.Companion.TABLE_MOTTO_OPTIONS)
        // The primary key allows one stored option per checklist id. insertMottoOption relies on
        // this.
        query.append(" (").append(StatsDatabase.Companion.COLUMN_ID).append(" INTEGER PRIMARY KEY NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_MOTTO_OPTION).append(" INTEGER NOT NULL, ")
        query.append(StatsDatabase.Companion.COLUMN_DATE).append(" INTEGER NOT NULL);")
        db.execSQL(query.toString())
    }

    /**
     * Only databases at version 2 or below are migrated from the legacy activities and lastCheck
     * tables. For any older version, onCreate then adds the tables that do not exist yet. No
     * existing table is altered, so a table created by an older schema keeps its old columns.
     * SQLiteOpenHelper runs this inside a transaction, so an exception rolls the whole upgrade
     * back.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        if (oldVersion <= 2) { // update from old database
            // create new activities table
            var query: StringBuilder = StringBuilder()
            query.append("CREATE TABLE IF NOT EXISTS ")
                .append(StatsDatabase.Companion.TABLE_ACTIVITIES_OPENED)
                .append(" (")
                .append(StatsDatabase.Companion.COLUMN_ID)
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(StatsDatabase.Companion.COLUMN_ACTIVITY)
                .append(" TEXT NOT NULL, ")
                .append(StatsDatabase.Companion.COLUMN_EXPLICIT)
                .append(" TEXT, ")
                .append(StatsDatabase.Companion.COLUMN_DATE)
                .append(" INTEGER NOT NULL);")
            db.execSQL(query.toString())

            // migrate TABLE_ACTIVITIES_OPENED
            query = StringBuilder()
            // Expects the legacy table to have activity, optional and date columns. If the table
            // is missing, rawQuery throws and the upgrade fails.
            query.append("SELECT * FROM activities")
            var cursor: Cursor? = db.rawQuery(query.toString(), null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        val activity: String = cursor.getString(cursor.getColumnIndex("activity"))
                        val optionalColName: String = "optional"
                        val optional: Int = cursor.getInt(cursor.getColumnIndex(optionalColName))
                        val date: Long = cursor.getLong(cursor.getColumnIndex("date"))
                        // Known legacy activity names become an explicit value of the mobile base
                        // URL plus a fixed path, or WidgetCategoryFragment's simple name. Other
                        // names keep their optional number as text: 7 becomes "7", and -1 becomes
                        // null. Explicit values that match Patterns.WEB_URL take the
                        // cross-activity branch of getActivityOpenedCount.
                        val explicit: String? = when (activity) {
                            "TrafficWebActivity" -> ServerConfig.getMobileBaseUrl() + "raport/"
                            "ForumWebActivity" -> ServerConfig.getMobileBaseUrl() + "forum/"
                            "WidgetCategoryActivity" -> WidgetCategoryFragment::class.java.getSimpleName()
                            "EventsWebActivity" -> ServerConfig.getMobileBaseUrl() + "imprezy/"
                            "TvWebActivity" -> ServerConfig.getMobileBaseUrl() + "tv/"
                            "CinemaWebActivity" -> ServerConfig.getMobileBaseUrl() + "kino/"
                            "AdsWebActivity" -> ServerConfig.getMobileBaseUrl() + "ogloszenia/"
                            "TransportWebActivity" -> ServerConfig.getMobileBaseUrl() + "komunikacja/"
                            "CompaniesWebActivity" -> ServerConfig.getMobileBaseUrl() + "katalog/"
                            "SportWebActivity" -> ServerConfig.getMobileBaseUrl() + "sport/"
                            "InvestWebActivity" -> ServerConfig.getMobileBaseUrl() + "dom/inwestycje/"
                            "WeatherWebActivity" -> ServerConfig.getMobileBaseUrl() + "pogoda/"
                            else -> if (optional == -1) null else optional.toString()
                        }
                        // Passes the upgrading handle, since opening the database again here is
                        // not allowed.
                        insertActivityOpened(db, activity, explicit, date)
                        cursor.moveToNext()
                    }
                }
                cursor.close()
            }

            // drop old activities table
            query = StringBuilder()
            // The legacy table is dropped only after all its rows have been copied.
            query.append("DROP TABLE IF EXISTS activities")
            db.execSQL(query.toString())

            // TABLE_ACTIVITY_LAST_CHECK
            query = StringBuilder()
            query.append("CREATE TABLE IF NOT EXISTS ")
                .append(StatsDatabase.Companion.TABLE_ACTIVITY_LAST_CHECK)
                .append(" (")
                .append(StatsDatabase.Companion.COLUMN_ACTIVITY)
                .append(" TEXT NOT NULL, ")
                .append(StatsDatabase.Companion.COLUMN_EXPLICIT)
                .append(" TEXT, ")
                .append(StatsDatabase.Companion.COLUMN_DATE)
                .append(" INTEGER NOT NULL, ")
                .append(StatsDatabase.Companion.COLUMN_MONTH_FACTOR)
                .append(" INTEGER DEFAULT 0);")
            db.execSQL(query.toString())

            // migrate TABLE_ACTIVITY_LAST_CHECK
            query = StringBuilder()
            query.append("SELECT * FROM lastCheck")
            cursor = db.rawQuery(query.toString(), null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        val activity: String = cursor.getString(cursor.getColumnIndex("activity"))
                        val optionalColName: String = "optional"
                        val optional: Int = cursor.getInt(cursor.getColumnIndex(optionalColName))
                        val date: Long = cursor.getLong(cursor.getColumnIndex("date"))
                        val monthFactor: Int = cursor.getInt(cursor.getColumnIndex("monthFactor"))
                        val explicit: String? =
                            if (optional == -1) null else optional.toString()
                        // Goes through the upsert, so legacy rows with the same activity and
                        // explicit pair collapse into one row, holding the date and monthFactor of
                        // the last such row read. A null explicit is matched with IS NULL.
                        upsertActivityLastCheck(db, activity, date, monthFactor, explicit)
                        cursor.moveToNext()
                    }
                }
                cursor.close()
            }

            // drop old lastCheck table
            query = StringBuilder()
            query.append("DROP TABLE IF EXISTS lastCheck")
            db.execSQL(query.toString())
        }

        // Runs after the migration so the remaining tables exist for every upgrade path.
        onCreate(db)
    }

    /**
     * Deletes poll answers older than seven days (604,800,000 ms). After that, getPollAnswerNumber
     * returns -1 for those polls.
     */
    @Synchronized
    fun deleteOldPollAnswers(db: android.database.sqlite.SQLiteDatabase) {
        val one_month_ago: Long = System.currentTimeMillis() - 7 * 24 * 3600 * 1000.toLong()
        val query: String = java.lang.String.format(
            this.polishLocale,
            "DELETE FROM %s WHERE %s < %d",
            StatsDatabase.Companion.TABLE_POLL_ANSWERS,
            StatsDatabase.Companion.COLUMN_DATE,
            one_month_ago
        )
        db.execSQL(query)
    }

    /**
     * Deletes pushOpened rows older than seven days, which bounds what pushOpenedIds returns.
     */
    @Synchronized
    fun deleteOldPushOpened(db: android.database.sqlite.SQLiteDatabase) {
        val one_month_ago: Long = System.currentTimeMillis() - 7 * 24 * 3600 * 1000.toLong()
        val query: String = java.lang.String.format(
            this.polishLocale,
            "DELETE FROM %s WHERE %s < %d",
            StatsDatabase.Companion.TABLE_PUSH_OPENED,
            StatsDatabase.Companion.COLUMN_DATE,
            one_month_ago
        )
        db.execSQL(query)
    }

    /**
     * Spreads the list into the vararg version. A null list throws at !!. An empty list applies no
     * explicit filter.
     */
    @Synchronized
    fun getActivityOpenedCountWithParams(activityName: String, minTimeFrame: Long, explicitParams: ArrayList<String>?): Int {
        return getActivityOpenedCount(
            activityName,
            minTimeFrame,
            *explicitParams?.toTypedArray()!!
        )
    }

    // Counts openings newer than minTimeFrame; a web URL as first explicit value matches any activity
    @Synchronized
    fun getActivityOpenedCount(activityName: String, minTimeFrame: Long, vararg explicitValue: String?): Int {
        val db: android.database.sqlite.SQLiteDatabase = this.getReadableDatabase()

        // A null first value becomes the string "null", which does not match WEB_URL, so the query
        // then filters by activity name.
        val explicitParam: String? = if (explicitValue.size > 0) explicitValue[0].toString() else null
        // The whole string must match WEB_URL, not just a part of it.
        val isWebExtra: Boolean = explicitParam != null && Patterns.WEB_URL.matcher(explicitParam).matches()

        // In the web case the activity name is left out of the WHERE clause, so openings under any
        // activity with a matching explicit value are counted.
        val baseQuery: StringBuilder =
            StringBuilder("SELECT * FROM " + StatsDatabase.Companion.TABLE_ACTIVITIES_OPENED + " WHERE " + (if (isWebExtra) "" else StatsDatabase.Companion.COLUMN_ACTIVITY + "=? AND "))
        baseQuery.append(StatsDatabase.Companion.COLUMN_DATE).append(" > ?")
        var queryParams: Array<String?>
        if (isWebExtra) {
            queryParams = arrayOf<String?>((System.currentTimeMillis() - minTimeFrame).toString() + "")
        } else {
            queryParams = arrayOf<String?>(
                activityName,
                (System.currentTimeMillis() - minTimeFrame).toString() + ""
            )
        }
        // Each value is bound to "explicit=?". Android rejects a null bind argument with
        // IllegalArgumentException, so explicit values must be non-null here. Example: ("X",
        // 3,600,000, "a", "b") gives "activity=? AND date > ? AND ( explicit=? OR explicit=? )"
        // with args [X, now-3600000, a, b].
        if (explicitValue.size > 0) {
            baseQuery.append(" AND ( ")
            var i: Int = 0
            val explicitLength: Int = explicitValue.size
            while (i < explicitLength) {
                baseQuery.append(StatsDatabase.Companion.COLUMN_EXPLICIT + "=?")
                if (i != explicitValue.size - 1) baseQuery.append(" OR ")
                ++i
            }
            baseQuery.append(" )")
            queryParams = queryParams + explicitValue
        }

        val cursor: android.database.Cursor = db.rawQuery(baseQuery.toString(), queryParams)
        // The count comes from getCount on the full result set.
        val result: Int = cursor.getCount()
        cursor.close()
        return result
    }

    /**
     * CURRENT_DATABASE_VERSION drives onUpgrade, whose migration runs only from version 2 or
     * lower. The table and column names are shared by the schema in onCreate and by every query.
     */
    companion object {
        private val DATABASE_NAME: String = "statsBase"
        private val CURRENT_DATABASE_VERSION: Int = 6
        private val TABLE_ACTIVITIES_OPENED: String = "activitiesOpened"
        private val TABLE_ACTIVITY_LAST_CHECK: String = "activityLastCheck"
        private val TABLE_PUSH_LAST_PROMPT: String = "pushLastPrompt"
        private val TABLE_PENDING_POSTS: String = "pendingPosts"
        private val TABLE_POLL_ANSWERS: String = "pollAnswers"
        private val TABLE_CONTEST_SENT: String = "contestSent"
        private val TABLE_PUSH_OPENED: String = "pushOpened"
        private val TABLE_ALERT_LOG: String = "alertLog"
        private val TABLE_MOTTO_OPTIONS: String = "mottoOptions"
        private val COLUMN_ID: String = BaseColumns._ID
        private val COLUMN_ACTIVITY: String = "activity"
        private val COLUMN_EXPLICIT: String = "explicit"
        private val COLUMN_DATE: String = "date"
        private val COLUMN_MONTH_FACTOR: String = "monthFactor"
        private val COLUMN_PUSH_CAT_SET: String = "pushCatSet"
        private val COLUMN_METHOD_NAME: String = "methodName"
        private val COLUMN_METHOD_PARAMS: String = "methodParams"
        private val COLUMN_POLL_ANS_NUM: String = "pollAnsNum"
        private val COLUMN_LOGGED_ACTION: String = "loggedAction"
        private val COLUMN_LOGGED_ACTION_STATUS: String = "loggedActionStatus"
        private val COLUMN_MOTTO_OPTION: String = "mottoOption"
        /**
         * Public name of the _id column, which the alertLog rows returned by getAlertsCursor
         * include.
         */
        val idColumn: String = BaseColumns._ID
    }
}

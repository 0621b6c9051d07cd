/*
 * Exposes the game tables through a content provider. A URI under the provider's authority is
 * matched to one of seven tables, and query, insert, update, delete and bulk insert run against
 * that table through the database helper created in onCreate. Each operation first resolves the
 * table from the URI. It then sends the call through an instrumentation wrapper when the writable
 * database is a plain SQLiteDatabase, and straight to the holder otherwise. Successful writes
 * notify observers of the URI that was passed in, and query cursors are registered on that same
 * URI so they see those notifications.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

public class GameContentProvider extends ContentProvider
{
    private static final String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Shared by every instance of this class and replaced on each onCreate; every operation reads
     * it, so none may run before onCreate.
     */
    private static GameDatabaseHelper database;
    private static final UriMatcher uriMatcher;

    static {
        // Match codes follow one scheme: 1xx is a table's collection path, 2xx the same path with
        // a numeric item segment, and 3xx the separate update path, with the last digit naming the
        // table. getTableName and getType depend on these exact numbers. Example: game/player/
        // gives 105, game/player/7 gives 205 and game/update/player/ gives 305.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Games
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("achievements"), 100);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("achievements"), 200);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("categories"), 101);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("categories"), 201);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("game_info"), 102);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("game_info"), 202);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("rule_actions"), 103);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("rule_actions"), 203);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("player_progress"), 104);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("player_progress"), 204);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getUpdateBasePath("player_progress"), 304);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("player"), 105);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("player"), 205);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getUpdateBasePath("player"), 305);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getBasePath("player_actions"), 106);
        uriMatcher.addURI("com.pelnenix.appnleXSE4Wwh.game.provider", getItemBasePath("player_actions"), 206);
    }

    /**
     * Gives the relative path without authority, e.g. "achievements" becomes game/achievements/.
     * The matcher and getUri both use it, so registered paths and built URIs stay in step.
     */
    private static String getBasePath(String tableName) {
        return "game/" + tableName + "/";
    }

    /**
     * In UriMatcher, # matches one numeric path segment, so this matches item URIs such as
     * game/achievements/5.
     */
    private static String getItemBasePath(String tableName) {
        return getBasePath(tableName) + "#";
    }

    /**
     * Update paths sit under game/update/ rather than under the table path, so they get their own
     * match codes and MIME type.
     */
    private static String getUpdateBasePath(String tableName) {
        return "game/update/" + tableName + "/";
    }


    /**
     * Builds the collection URI that clients use for a table; insert also appends new row ids to
     * it.
     */
    public static Uri getUri(String tableName) {
        return Uri.parse("content://com.pelnenix.appnleXSE4Wwh.game.provider/" + getBasePath(tableName));
    }

    /**
     * Only player and player_progress are registered on the update path; for other names the URI
     * is rejected by getTableName.
     */
    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://com.pelnenix.appnleXSE4Wwh.game.provider/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder)
    {
        // The id segment of an item URI only selects the table; which rows come back depends on
        // selection alone. An unknown URI throws IllegalArgumentException here, before the
        // database is touched.
        String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        Cursor cursor;

        // The holder is cast to Object so it can be tested against SQLiteDatabase. When it is one,
        // the call goes through the instrumentation wrapper; otherwise it goes straight to the
        // holder. Every operation below uses the same split.
        if(!((Object) db instanceof SQLiteDatabase))
        {
            cursor = db.query(tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
        }
        else
        {
            cursor = SQLiteInstrumentation.query(
                    (SQLiteDatabase) (Object) db,
                    tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
        }


        // Make sure that potential listeners are getting notified
        if (cursor != null) {
            final ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the request URI makes the cursor report changes when a write on that
                // URI calls notifyChange.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        // Only the two update paths have a type; collection, item and unknown URIs all give null.
        switch (uriMatcher.match(uri)) {
            case 304:
                return "playerProgressUpdateType";
            case 305:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        String tableName = getTableName(uri);

        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        long rowID;

        if(!((Object) db instanceof SQLiteDatabase))
        {
            rowID = db.insert(tableName,null, values);
        }
        else
        {
            rowID = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db,
                    tableName,null, values);
        }

        // A negative row id means the insert failed; the caller then gets Uri.EMPTY and no
        // observers are notified.
        Uri resultUri = Uri.EMPTY;
        if(rowID >= 0) {
            // The result is built from the table's collection URI, not the request URI, so an
            // insert made through an update URI still returns an item URI under game/<table>/.
            resultUri = ContentUris.withAppendedId(
                    getUri(tableName), rowID);
            // Observers are notified on the request URI, not on the returned item URI.
            notifyChange(uri);
        }

        return resultUri;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        String tableName = getTableName(uri);

        int count = 0;

        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        // Any exception from the delete is logged and reported as zero rows, so callers cannot
        // tell a failure from a delete that matched nothing.
        try {
            if(!((Object) db instanceof SQLiteDatabase))
            {
                count = db.delete(tableName, selection, selectionArgs);
            }
            else
            {
                count = SQLiteInstrumentation.delete ((SQLiteDatabase) (Object) db,
                        tableName, selection,selectionArgs);
            }

        } catch (Exception ex) {
            CCLogger.error(TAG, ex.getMessage());
            count = 0;
        }

        if (count > 0){
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        String tableName = getTableName(uri);

        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        int count;

        // Unlike delete, exceptions from update reach the caller.
        if(!((Object) db instanceof SQLiteDatabase))
        {
            count = db.update(tableName, values, selection, selectionArgs);
        }
        else
        {
            count = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
        }


        if (count > 0){
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int bulkInsert(final Uri uri, final ContentValues[] values) {
        String tableName = getTableName(uri);

        int count = 0;
        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        long rowId;

        // All rows go into one transaction. endTransaction in finally commits only if
        // setTransactionSuccessful ran, so an exception from insertOrThrow rolls back every row of
        // the batch and then propagates.
        db.beginTransaction();
        try {
            for(ContentValues value : values) {

                if(!((Object) db instanceof SQLiteDatabase))
                {
                    rowId = db.insertOrThrow(tableName, null, value);
                }
                else
                {
                    rowId = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, value);
                }


                // A row id of -1 stops the loop; rows inserted before it stay in the transaction
                // and are committed.
                if (rowId > -1) {
                    count += 1;
                } else {
                    break;
                }
            }

            // count starts at 0 and only grows, so this holds whenever the loop ends without an
            // exception. That includes an empty array, which still notifies observers.
            if (count >=0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }

        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Maps each registered match code to its table, with a table's three URI forms sharing one
     * name. Unmatched URIs throw IllegalArgumentException, which every operation relies on to
     * reject unknown paths.
     */
    private String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 304:
            case 104:
            case 204:
                return "player_progress";
            case 305:
            case 105:
            case 205:
                return "player";
            case 106:
            case 206:
                return "player_actions";
            case 100:
            case 200:
                return "achievements";
            case 101:
            case 201:
                return "categories";
            case 102:
            case 202:
                return "game_info";
            case 103:
            case 203:
                return "rule_actions";

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private ContentResolver getContentResolver()
    {
        // getContext is null until the provider is attached, so callers must handle a null
        // resolver.
        if (getContext() == null)
        {
            return null;
        }
        else
        {
            return getContext().getContentResolver();
        }
    }

    private void notifyChange(final Uri uri) {
        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // Passing null as the observer notifies every registered observer. A
                // ConcurrentModificationException from the resolver is swallowed, so a committed
                // write still returns its result.
                contentResolver.notifyChange(uri, null);
            } catch (final ConcurrentModificationException ignore) {
                // Ignore, we're not going to do anything here.
            }
        }
    }
}

/*
 * Routes every call to a database chosen by the event oid in the URI's first path segment. query,
 * insert, update and delete all get their database from getDatabase, which opens the event's
 * helper once and reuses it. getSelection and getSelectionArgs narrow the caller's filter to one
 * row when the URI has a third segment. Subclasses name the table and its oid column. Writes that
 * change rows notify observers of the URI that was passed in.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one table of each event's own database. URIs are content://authority/eventOid/path, and
 * a segment appended after the path names the row whose oid column equals it.
 */
public abstract class EventBasedContentProvider extends ContentProvider
{
    /**
     * One helper per event oid, kept for the provider's lifetime; it is read and filled only
     * inside the synchronized getDatabase.
     */
    private final Map<String, EventDatabaseHelper> databases = new HashMap<>();

    /**
     * Returns a builder so a row oid can still be appended; event e1 and path p give the segments
     * e1, p.
     */
    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Cursors returned here refresh when notifyChange is later called on this same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = getDatabase(uri).insert(getTableName(), null, values);
        // SQLiteDatabase.insert reports failure as -1 rather than throwing; observers are not
        // told.
        if (rowId < 0) {
            return Uri.EMPTY;
        }
        notifyChange(uri);
        // The URI ends with the row's oid column value, not the SQLite row id, so it can go
        // straight back into query, update or delete.
        return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = getDatabase(uri).delete(getTableName(), getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private synchronized SQLiteDatabaseHolder getDatabase(Uri uri) {
        // Index 0 is always taken as the event oid.
        String eventOid = uri.getPathSegments().get(0);
        EventDatabaseHelper helper = databases.get(eventOid);
        if (helper == null) {
            helper = new EventDatabaseHelper(getContext(), eventOid);
            databases.put(eventOid, helper);
        }
        return new SQLiteDatabaseHolder(helper.getWritableDatabase());
    }

    /**
     * The row oid, when the URI names one, is the segment after eventOid and path.
     */
    private String getRowOid(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 2 ? segments.get(2) : null;
    }

    private String getSelection(Uri uri, String selection) {
        if (getRowOid(uri) == null) {
            return selection;
        }
        // concatenateWhere puts each part in parentheses and joins them with AND, so the caller's
        // filter still applies; with a null selection only the oid test is left.
        return DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        String rowOid = getRowOid(uri);
        if (rowOid == null) {
            return selectionArgs;
        }
        // The row oid goes after the caller's args, matching the ? that getSelection places last.
        return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{rowOid});
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Opens the database file of one event.
     */
    private static class EventDatabaseHelper extends SQLiteOpenHelper
    {
        EventDatabaseHelper(Context context, String eventOid) {
            // Event e1 opens event_e1.db; at version 1 with an empty onUpgrade the table is only
            // ever created, never migrated.
            super(context, "event_" + eventOid + ".db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE http_retry (oid TEXT PRIMARY KEY, url TEXT, method TEXT, body TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

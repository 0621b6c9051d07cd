/*
 * Exercises GameContentProvider through the application's ContentResolver: inserts into each table
 * and reads back, rejects an unknown table, notifies only on real changes, gives a type only to
 * update URIs, and keeps bulk inserts all-or-nothing.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

    private ContentResolver resolver;
    /**
     * Shared by every observer registered in a test, so the checks compare totals, not per-URI
     * counts.
     */
    private int changes;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void observe(Uri uri) {
        // With notifyForDescendants true, a change to any URI below this one also counts; a null
        // Handler calls onChange on the notifying thread.
        resolver.registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes++;
            }
        });
    }

    private static ContentValues row(String oid, String name) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("name", name);
        return values;
    }

    private String names(Uri uri) {
        StringBuilder names = new StringBuilder();
        // Sorting by _id gives insert order, and each name ends with a semicolon, so an empty
        // table yields an empty string.
        try (Cursor cursor = resolver.query(uri, new String[]{"name"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                names.append(cursor.getString(0)).append(';');
            }
        }
        return names.toString();
    }

    @Test
    public void insertedRowsReadBackFromEveryTableAndObserversAreTold() {
        String[] tables = {"achievements", "categories", "game_info", "rule_actions",
                "player_progress", "player", "player_actions"};
        for (String table : tables) {
            observe(GameContentProvider.getUri(table));
            Uri inserted = resolver.insert(GameContentProvider.getUri(table), row("o1", table));
            // The returned URI ends with the new row id, which is 1 for the first row of an empty
            // table.
            assertEquals(1, ContentUris.parseId(inserted));
            assertEquals(table + ";", names(GameContentProvider.getUri(table)));
        }
        // Seven inserts and seven changes: each insert reached exactly one registered observer.
        assertEquals(tables.length, changes);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriThrows() {
        resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null);
    }

    @Test
    public void updateAndDeleteTellObserversOnlyWhenRowsChanged() {
        resolver.insert(GameContentProvider.getUri("player"), row("p1", "Ann"));
        resolver.insert(GameContentProvider.getUri("player_progress"), row("g1", "start"));
        // Registered after the inserts above, so those inserts are not counted.
        observe(GameContentProvider.getUpdateUri("player"));
        observe(ContentUris.withAppendedId(GameContentProvider.getUri("player_progress"), 1));

        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), row("p1", "Bea"),
                "oid = ?", new String[]{"p1"}));
        assertEquals(1, changes);
        // An update that matches no row returns 0 and sends nothing, so changes stays at 1.
        assertEquals(0, resolver.update(GameContentProvider.getUpdateUri("player"), row("p2", "Cy"),
                "oid = ?", new String[]{"p2"}));
        assertEquals(1, changes);
        assertEquals("Bea;", names(GameContentProvider.getUri("player")));

        Uri item = ContentUris.withAppendedId(GameContentProvider.getUri("player_progress"), 1);
        // A row URI whose selection matches nothing deletes nothing and tells no one; the matching
        // call below then notifies the row observer.
        assertEquals(0, resolver.delete(item, "oid = ?", new String[]{"none"}));
        assertEquals(1, changes);
        assertEquals(1, resolver.delete(item, "oid = ?", new String[]{"g1"}));
        assertEquals(2, changes);
        assertEquals("", names(GameContentProvider.getUri("player_progress")));
    }

    @Test
    public void typeNamesOnlyTheUpdateUris() {
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType",
                resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        // A plain table URI has no type.
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
    }

    @Test
    public void bulkInsertStoresAllRowsOrNone() {
        Uri uri = GameContentProvider.getUri("categories");
        assertEquals(2, resolver.bulkInsert(uri, new ContentValues[]{row("c1", "A"), row("c2", "B")}));
        try {
            // c1 already exists, so this batch fails, and c3 is absent afterwards: the whole batch
            // was rolled back.
            resolver.bulkInsert(uri, new ContentValues[]{row("c3", "C"), row("c1", "D")});
            fail("a repeated oid must throw");
        } catch (SQLException expected) {
        }
        assertEquals("A;B;", names(uri));
    }
}

/*
 * Checks the per-event rows behind HttpRetryContentProvider through the ContentResolver: rows of
 * one event are never seen from another, and a URI ending in a row oid reads, updates and deletes
 * only that row.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void insert(String eventOid, String oid, String url) {
        ContentValues values = new ContentValues();
        values.put(HttpRetryContentProvider.OID, oid);
        values.put("url", url);
        values.put("method", "POST");
        resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
    }

    /**
     * Ordered by oid, so r1 comes before r2.
     */
    private String urls(Uri uri) {
        StringBuilder urls = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, "oid")) {
            while (cursor.moveToNext()) {
                urls.append(cursor.getString(0)).append(';');
            }
        }
        return urls.toString();
    }

    @Test
    public void rowsOfEachEventStayApart() {
        insert("e1", "r1", "/a");
        insert("e1", "r2", "/b");
        // Same oid r1 as in e1, yet no clash, because each event's rows are kept apart.
        insert("e2", "r1", "/c");
        assertEquals("/a;/b;", urls(HttpRetryContentProvider.getUri("e1").build()));
        assertEquals("/c;", urls(HttpRetryContentProvider.getUri("e2").build()));
    }

    @Test
    public void oneRowIsReadUpdatedAndDeletedByItsOid() {
        insert("e1", "r1", "/a");
        insert("e1", "r2", "/b");
        // The third path segment names one row, so only r2's url comes back.
        Uri r2 = HttpRetryContentProvider.getUri("e1").appendPath("r2").build();
        assertEquals("/b;", urls(r2));

        ContentValues values = new ContentValues();
        values.put("url", "/z");
        // Null selection and args work here: only the row oid from the URI filters the update.
        assertEquals(1, resolver.update(r2, values, null, null));
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("e1").appendPath("r1").build(), null, null));
        // Only r2 is left, now holding the updated url.
        assertEquals("/z;", urls(HttpRetryContentProvider.getUri("e1").build()));
    }
}

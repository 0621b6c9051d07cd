/*
 * Binds the shared event-based provider to the http_retry table, keyed by its oid column. getUri
 * builds a URI for one event under this provider's authority with the httpRetry path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider
{
    /*
     * HttpRetry specific constants
     */
    protected static final String HTTP_RETRY_TABLE = "http_retry";

    /**
     * The oid column for http_retry.
     */
    public static final String OID = "oid";

    public static Uri.Builder getUri(String eventOid) {
        return EventBasedContentProvider.getUri("com.pelnenix.appnleXSE4Wwh.httpretry.provider", eventOid, "httpRetry");
    }

    @Override
    public String getOidColumn() {return OID;}

    @Override
    public String getTableName() { return HTTP_RETRY_TABLE; }

}

/*
 * Supplies an AndroidHttpHandler variant that opens its connections through OkHttp, which can
 * negotiate SPDY/3 and falls back to HTTP/1.1.
 */
package com.google.android.apps.cultural.network;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;

import java.io.IOException;
import java.net.URL;

/**
 * A variant of AndroidHttpHandler that uses OkHttp to get SPDY on Android devices.
 */
public class SpdyHttpHandler extends AndroidHttpHandler {
    final OkUrlFactory factory;

    protected SpdyHttpHandler(OkUrlFactory factory) {
        this.factory = factory;
    }

    @Override
    public void open(URL url, String uuid) throws IOException {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(uuid);
        URL uniqueURL = buildUniqueURL(url, uuid);
        connection = factory.open(uniqueURL);
    }

    public static final class Supplier implements com.google.common.base.Supplier<HttpHandler> {
        /**
         * One client and factory per Supplier, shared by every handler it creates; HTTP/1.1 is
         * listed after SPDY/3 as the fallback protocol.
         */
        private final OkUrlFactory factory = new OkUrlFactory(new OkHttpClient()
                .setProtocols(ImmutableList.of(Protocol.SPDY_3, Protocol.HTTP_1_1)));

        @Override
        public SpdyHttpHandler get() {
            return new SpdyHttpHandler(factory);
        }
    }
}

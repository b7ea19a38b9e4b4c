package com.lormeren.appengine.http.streamreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Picks how a response body is read: the error stream for a status of 400 or more, unzipped when
 * the server sent it gzip-encoded.
 */
public class StreamReaderFactory {

    public interface StreamReader {
        InputStream read() throws IOException;
    }

    public static StreamReader create(final HttpURLConnection connection) {
        return new StreamReader() {
            @Override
            public InputStream read() throws IOException {
                InputStream stream = connection.getResponseCode() >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                if (stream == null) {
                    return new java.io.ByteArrayInputStream(new byte[0]);
                }
                return "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(stream) : stream;
            }
        };
    }
}

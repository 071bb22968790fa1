/*
 * Runs one HTTP request over HttpURLConnection and hands the response body to a caller-supplied
 * parser that turns it into T. executeRequest loops around doExecuteRequest. A 301, 302 or 303
 * reply surfaces as HttpRedirectException carrying the resolved Location, and the loop rewrites
 * the request's URL and tries again until the redirect budget runs out. Any status other than 200
 * becomes an IOException, and the connection is disconnected after each attempt.
 */
package com.telvovia.voipclient.common.http;

import android.text.TextUtils;
import android.util.Base64;

import com.telvovia.voipclient.common.utils.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient<T> {

    /**
     * In milliseconds: 15 * 1000 gives 15 seconds to connect, and the socket timeout below gives
     * the same for each read.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 15 * 1000;

    public static final int DEFAULT_SOCKET_TIMEOUT = 15 * 1000;

    /**
     * Checked before counting, so with 5 the loop follows six redirects (counts 0 through 5) and
     * the seventh throws.
     */
    public static final int REDIRECTS_LIMIT = 5;

    public interface ResponseParser<T> {
        T parseHttpClientResponse(InputStream is) throws Exception;
    }

    private final static Log.Logger LOGGER = new Log.Logger(HttpClient.class);

    public HttpClient() {
    }

    /**
     * The request object is mutated: each followed redirect replaces its URL, so after return
     * getUrl shows the last address tried.
     */
    public T executeRequest(final HttpClientRequest request, final ResponseParser<T> parser) throws Exception {
        LOGGER.i("Executing request: " + request.toString());
        int redirectsCount = 0;
        while (true) {
            try {
                return doExecuteRequest(request, parser);

            } catch (HttpRedirectException e) {
                if (redirectsCount > REDIRECTS_LIMIT) {
                    throw new IOException("Too many redirects");
                }
                redirectsCount += 1;
                request.setUrl(e.getUrl());

            } catch (InterruptedException e) {
                throw e;

            } catch (Exception e) {
                LOGGER.e("Failed to execute request [" + request.getId() + "], [" + e + "]");
                throw e;
            }
        }
    }

    private T doExecuteRequest(final HttpClientRequest request, final ResponseParser<T> parser) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) (new URL(request.getUrl()).openConnection());
        try {
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            connection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoOutput(request.getData() != null);
            connection.setDoInput(true);

            // Method

            connection.setRequestMethod(request.getMethod());

            // Headers

            for (final Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                connection.addRequestProperty(key, value);
            }

            // Auth

            if (!TextUtils.isEmpty(request.getUserName()) && !TextUtils.isEmpty(request.getUserPwd())) {
                final String value = getAuthorizationString(request.getUserName(), request.getUserPwd());
                connection.addRequestProperty("Authorization", value);
            }

            // Write data

            if (request.getData() != null) {
                final OutputStream ostream = connection.getOutputStream();
                try {
                    // The body is written as UTF-8 text; closing the writer also closes the
                    // stream, and the finally block closes it again for the case where writing
                    // throws.
                    final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostream, "UTF-8"));
                    writer.write(request.getData());
                    writer.flush();
                    writer.close();
                    ostream.close();

                } finally {
                    try {
                        ostream.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            final int responseCode = connection.getResponseCode();
            if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) || (responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                final String location = connection.getHeaderField("Location");
                throw new HttpRedirectException(location != null ? new URL(connection.getURL(), location).toString() : null);

            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP response code:" + responseCode);
            }

            final InputStream istream = connection.getInputStream();
            try {
                T result = null;
                try {
                    result = parser.parseHttpClientResponse(istream);
                } finally {
                    // Runs even when parsing throws, but result is then still null and nothing is
                    // logged; only String results are logged.
                    if (result instanceof String) {
                        logResponse(request.getId(), ((String) (result)));
                    }
                }
                return result;

            } finally {
                try {
                    istream.close();
                } catch (Exception ignore) {
                }
            }

        } finally {
            try {
                connection.disconnect();
            } catch (Exception ignore) {
            }
        }
    }

    private String getAuthorizationString(final String userName, final String userPwd) {
        final String value = userName + ":" + userPwd;
        // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise split the
        // header value.
        final String encodedValue = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
        return "Basic " + encodedValue;
    }

    /**
     * Splits the text into 512-character pieces: a 1100-character response logs characters 0-512,
     * 512-1024 and 1024-1100, each tagged with the request id.
     */
    private void logResponse(final int requestId, final String response) {
        if (response != null) {
            int startPos = 0;
            while (startPos < response.length()) {
                final int endPos = Math.min(512, response.length() - startPos) + startPos;
                LOGGER.d("[" + requestId + "] Response: " + response.substring(startPos, endPos));
                startPos = endPos;
            }
        } else {
            LOGGER.d("Response: NULL");
        }
    }
}

/*
 * Base for HTTP clients of one server endpoint. It keeps a base URL and an optional user name and
 * password, and builds GET, POST and PUT requests against that URL. Subclasses call a prepare
 * method to get a request with query parameters appended; POST and PUT also get a body made from
 * either a parameter map or a raw string. The subclass then passes the request to executeRequest,
 * which blocks and returns the whole response body as a String.
 */
package com.telvovia.voipclient.common.io;

import com.telvovia.voipclient.common.http.AbsHttpRequest;
import com.telvovia.voipclient.common.http.AbsHttpRequestWithEntity;
import com.telvovia.voipclient.common.http.HttpClient;
import com.telvovia.voipclient.common.http.HttpClientRequest;
import com.telvovia.voipclient.common.http.HttpGetRequest;
import com.telvovia.voipclient.common.http.HttpPostRequest;
import com.telvovia.voipclient.common.http.HttpPutRequest;
import com.telvovia.voipclient.common.http.HttpRequestParamsEntity;
import com.telvovia.voipclient.common.http.HttpRequestStringEntity;
import com.telvovia.voipclient.common.utils.CommonUtils;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.StreamUtils;

import java.io.InputStream;
import java.util.HashMap;

public class AbsServerApiProxy {

    private static final Log.Logger LOGGER = new Log.Logger(AbsServerApiProxy.class);

    private final String mUrl;
    private final String mUserName;
    private final String mPassword;

    /**
     * Leaves the credentials null, so getUserName and getPassword return null for proxies built
     * this way.
     */
    public AbsServerApiProxy(final String url) {
        mUrl = url;
        mUserName = null;
        mPassword = null;
    }

    public AbsServerApiProxy(final String url, final String userName, final String password) {
        mUrl = url;
        mUserName = userName;
        mPassword = password;
    }

    protected String getUrl() {
        return mUrl;
    }

    protected String getUserName() {
        return mUserName;
    }

    protected String getPassword() {
        return mPassword;
    }

    /**
     * A null params map sends the base URL unchanged.
     */
    protected AbsHttpRequest prepareGetRequest(final HashMap<String, String> params) {
        return new HttpGetRequest(appendParamsToUrl(mUrl, params));
    }

    protected AbsHttpRequest preparePostRequest(final HashMap<String, String> urlParams, final HashMap<String, String> postParams) {
        return new HttpPostRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestParamsEntity(postParams));
    }

    protected AbsHttpRequest preparePostRequest(final HashMap<String, String> urlParams, final String postData) {
        return new HttpPostRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestStringEntity(postData));
    }

    protected AbsHttpRequest preparePutRequest(final HashMap<String, String> urlParams, final HashMap<String, String> putParams) {
        return new HttpPutRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestParamsEntity(putParams));
    }

    protected AbsHttpRequest preparePutRequest(final HashMap<String, String> urlParams, final String putData) {
        return new HttpPutRequest(appendParamsToUrl(mUrl, urlParams), new HttpRequestStringEntity(putData));
    }

    /**
     * Copies the method, URL and headers of the prepared request into a new HttpClientRequest.
     * Only requests carrying an entity (the POST and PUT forms) get a body; any other kind sends
     * null data. Exceptions from the client or the parser go to the caller.
     */
    protected String executeRequest(AbsHttpRequest request) throws Exception {

        final HttpClient<String> httpClient = new HttpClient<>();
        final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();

        builder.setMethod(request.getMethod());
        builder.setUrl(request.getUrl());
        builder.addHeaders(request.getHeaders());

        builder.setData(request instanceof AbsHttpRequestWithEntity ? ((AbsHttpRequestWithEntity) request).getEntity() : null);

        return httpClient.executeRequest(builder.build(), new HttpClient.ResponseParser<String>() {
            @Override
            public String parseHttpClientResponse(InputStream istream) throws Exception {
                // Reads the entire response stream into memory as one String.
                return StreamUtils.convertStreamToString(istream);
            }
        });
    }

    /**
     * With params null the url comes back as is. Otherwise a '?' is added, unless the url already
     * ends with one, followed by the map as rendered by CommonUtils. So a url ending in "/items"
     * becomes "/items?" plus the params, while "/items?" gets no second '?'. A non-null empty map
     * still adds the '?'.
     */
    protected String appendParamsToUrl(final String url, final HashMap<String, String> params) {
        return (params != null
                ? new StringBuilder().append(url)
                .append(url.endsWith("?") ? "" : "?")
                .append(CommonUtils.urlPramsToString(params)).toString() : url);
    }
}

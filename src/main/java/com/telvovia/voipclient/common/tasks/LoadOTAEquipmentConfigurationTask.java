/*
 * Fetches the equipment configuration with an HTTP GET to the given URL, reads the body as a
 * string, logs it and parses it as JSON into an OTAEquipmentConfiguration. Any failure, including
 * a parse error or an interrupt, ends with a null result for the listener.
 */
package com.telvovia.voipclient.common.tasks;

import com.telvovia.voipclient.common.config.OTAEquipmentConfiguration;
import com.telvovia.voipclient.common.http.HttpClient;
import com.telvovia.voipclient.common.http.HttpClientRequest;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.StreamUtils;

import java.io.InputStream;
import java.io.InterruptedIOException;

import org.json.JSONObject;

public class LoadOTAEquipmentConfigurationTask extends AbsAsyncTask<Void, OTAEquipmentConfiguration> {

    private static final Log.Logger LOGGER = new Log.Logger(LoadOTAEquipmentConfigurationTask.class);
    private final String mUrl;

    public LoadOTAEquipmentConfigurationTask(String url, Listener<Void, OTAEquipmentConfiguration> listener) {
        super(listener);
        mUrl = url;
    }

    @Override
    protected OTAEquipmentConfiguration doInBackground() {
        OTAEquipmentConfiguration configuration = null;
        try {
            LOGGER.i("Loading equipment configuration from: " + mUrl);
            try {
                final HttpClientRequest.Builder builder = new HttpClientRequest.Builder();
                builder.setMethod("GET");
                builder.setUrl(mUrl);
                configuration = new HttpClient<OTAEquipmentConfiguration>().executeRequest(
                        builder.build(),
                        new HttpClient.ResponseParser<OTAEquipmentConfiguration>() {
                            @Override
                            public OTAEquipmentConfiguration parseHttpClientResponse(InputStream istream) throws Exception {
                                // The whole body is read into memory and logged before parsing; a
                                // body that is not a JSON object makes the JSONObject constructor
                                // throw.
                                final String response = StreamUtils.convertStreamToString(istream);
                                LOGGER.i("Response: " + response);
                                return OTAEquipmentConfiguration.createFromJsonObject(new JSONObject(response));
                            }
                        });
            } catch (InterruptedIOException e) {
                // Interrupted I/O is passed on without a log line here; other errors are logged
                // here and again by the outer catch.
                throw e;
            } catch (Exception e) {
                LOGGER.e("Failed to load equipment configuration [" + e + "]");
                throw e;
            }
        } catch (Exception e) {
            LOGGER.e("Failed to load equipment configuration [" + e + "]");
            // A null result tells the listener the load failed.
            configuration = null;
        }

        return configuration;
    }

}

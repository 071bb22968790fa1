/*
 * Loads the configuration through a factory on the worker thread, then resolves every gateway host
 * when the result is a BaseOTAConfiguration. The listener receives the configuration, or null. Any
 * exception from loading or resolving discards the whole configuration.
 */
package com.telvovia.voipclient.common.tasks;

import android.content.Context;

import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.config.AbsOTAConfigurationFactory;
import com.telvovia.voipclient.common.config.BaseOTAConfiguration;
import com.telvovia.voipclient.common.config.GatewayUrl;
import com.telvovia.voipclient.common.utils.Log;

import java.lang.ref.WeakReference;

public class LoadOTAConfigurationTask extends AbsAsyncTask<Void, AbsOTAConfiguration> {

    private static final boolean RESOLVE_HOSTS = true;
    private static final Log.Logger LOGGER = new Log.Logger(LoadOTAConfigurationTask.class);
    private final Context mContext;
    /**
     * Held weakly; if the factory has been collected by the time the work runs, the listener
     * receives null.
     */
    private final WeakReference<AbsOTAConfigurationFactory> mFactoryRef;

    public LoadOTAConfigurationTask(Context context, AbsOTAConfigurationFactory factory, Listener<Void, AbsOTAConfiguration> listener) {
        super(listener);
        // Stores the application context, not the context passed in.
        mContext = context.getApplicationContext();
        mFactoryRef = new WeakReference<>(factory);
    }

    @Override
    protected AbsOTAConfiguration doInBackground() {
        AbsOTAConfiguration configuration = null;

        final AbsOTAConfigurationFactory factory = mFactoryRef.get();
        if (factory != null) {
            try {
                configuration = factory.loadConfiguration();
                // Configurations of other types are returned without resolving any hosts.
                if (RESOLVE_HOSTS && mContext != null && configuration instanceof BaseOTAConfiguration) {
                    final GatewayUrl[] gateways = ((BaseOTAConfiguration) configuration).getGateways();
                    if (gateways != null) {
                        for (GatewayUrl gateway : gateways) {
                            gateway.resolveHost(mContext);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.e("Failed to load OTA configuration [" + e + "]");
                configuration = null;
            }
        }

        return configuration;
    }

}

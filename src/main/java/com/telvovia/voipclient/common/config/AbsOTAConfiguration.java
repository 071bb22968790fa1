package com.telvovia.voipclient.common.config;

import java.io.Serializable;

/**
 * Base of the configurations that AbsOTAConfigurationFactory loads.
 */
public abstract class AbsOTAConfiguration implements Serializable {
    private static final long serialVersionUID = 3155207254012375410L;

    protected AbsOTAConfiguration() {
    }
}

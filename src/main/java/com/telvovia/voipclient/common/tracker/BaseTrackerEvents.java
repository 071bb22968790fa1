/*
 * Holds tracker event constants; referrer actions begin with the install category followed by
 * "::Referrer::".
 */
package com.telvovia.voipclient.common.tracker;

@SuppressWarnings("UnusedDeclaration")
public class BaseTrackerEvents {

    public static final String CATEGORY_INSTALL = "Install";
    public static final String ACTION_REFERRER_PREFIX = CATEGORY_INSTALL + "::Referrer::";

}

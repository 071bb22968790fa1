/*
 * Reports whether a locale's language is written right to left by matching its three-letter code.
 */
package com.telvovia.voipclient.common.utils;

import java.util.Locale;

public class LocalizationUtils
{
    
    // Locale.getISO3Language()
    private static final String[] sRightToLeftCodes = new String[] {"ARA", "HEB", "SYC", "SYR"};

    public static boolean isRightToLeft(final Locale locale)
    {
        boolean isRightToLeft = false;
        for(final String code : sRightToLeftCodes)
        {
            // The match ignores case; any other language returns false.
            if(code.equalsIgnoreCase(locale.getISO3Language()))
            {
                isRightToLeft = true;
                break;
            }
        }
        return isRightToLeft;
    }

    public static boolean isRightToLeft()
    {
        return isRightToLeft(Locale.getDefault());
    }
}

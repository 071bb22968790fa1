/*
 * Places and ends phone calls by reaching the telephony service's ITelephony binder through
 * reflection on the system TelephonyManager. Both operations fetch the binder through
 * getITelephony on every call. They report false when the binder can't be obtained or the call
 * into it throws. startCall also returns false for a null or empty number without touching the
 * service.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class Telephony {

    public static boolean startCall(final Context context, final String phoneNumber) {
        if (!android.text.TextUtils.isEmpty(phoneNumber)) {
            final ITelephony telephony = getITelephony(context);
            if (telephony != null) {
                try {
                    // True only means the service call returned without throwing; the app's own
                    // package name is passed as the calling package.
                    telephony.call(context.getPackageName(), phoneNumber);
                    return true;
                } catch (final Exception e) {
                    //  Ignore
                }
            }
        }
        return false;
    }

    public static boolean endCall(final Context context) {
        final ITelephony telephony = getITelephony(context);
        if (telephony != null) {
            try {
                // Returns the service's own result. An exception there also yields false, as on
                // platforms whose ITelephony has no endCall() (it is looked up by reflection).
                return (Boolean) ITelephony.class.getMethod("endCall").invoke(telephony);
            } catch (final Exception e) {
                //  Ignore
            }
        }
        return false;
    }

    private static ITelephony getITelephony(final Context context) {
        ITelephony telephony = null;
        try {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The lookup uses the manager instance's runtime class, and getDeclaredMethod finds
            // only methods declared on that exact class; any failure here leaves telephony null.
            final Class<?> clazz = Class.forName(telephonyManager.getClass().getName());
            final Method method = clazz.getDeclaredMethod("getITelephony");
            // The method is not public, so access has to be forced before invoke.
            method.setAccessible(true);
            telephony = (ITelephony) method.invoke(telephonyManager);
        } catch (final Exception e) {
            //  Ignore
        }
        return telephony;
    }
}

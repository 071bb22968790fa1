/*
 * Stores small app settings in one private SharedPreferences file: the active profiles page, show
 * flags for the review, extra-charges and migration prompts, a sessions counter and the last call
 * type. Each setter opens an editor and commits one key at once. Each getter reads that key with a
 * fixed default, so reading before any write is valid.
 */
package com.telvovia.voipclient.fccdialer.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("Duplicates")
public class Preferences {

    /**
     * Values written by setLastCallType; the getter returns CALL_TYPE_VOICE when nothing is
     * stored, and stored ints are not checked against these two.
     */
    public static final int CALL_TYPE_VOICE = 0;
    public static final int CALL_TYPE_CONTROL = 1;

    /**
     * Every key below lives in this one file, opened in private mode, so all callers in the app
     * see the same values.
     */
    private static final String PREFS_NAME = "preferences";

    private static final String PREF_PROFILES_ACTIVE_PAGE_INDEX = "PROFILES_ACTIVE_PAGE_INDEX";
    private static final String PREF_SHOW_REVIEW_PROMPT = "SHOW_REVIEW_PROMPT";
    private static final String PREF_SESSIONS_COUNTER = "SESSIONS_COUNTER";
    private static final String PREF_SHOW_EXTRA_CHARGES_DLG = "SHOW_EXTRA_CHARGES_DLG";
    private static final String PREF_LAST_CALL_TYPE = "LAST_CALL_TYPE";
    private static final String PREF_SHOW_MIGRATION_PROMPT_1 = "SHOW_MIGRATION_PROMPT_1";

    private static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setProfilesActivePageIndex(final Context context, final int index) {
        // commit() writes synchronously before returning; its success flag is not checked.
        Preferences.getSharedPreferences(context).edit().putInt(PREF_PROFILES_ACTIVE_PAGE_INDEX, index).commit();
    }

    public static int getProfilesActivePageIndex(Context context) {
        return Preferences.getSharedPreferences(context).getInt(PREF_PROFILES_ACTIVE_PAGE_INDEX, 0);
    }

    public static void setShowReviewPrompt(final Context context, final boolean show) {
        Preferences.getSharedPreferences(context).edit().putBoolean(PREF_SHOW_REVIEW_PROMPT, show).commit();
    }

    public static boolean getShowReviewPrompt(Context context) {
        // The three show flags default to true, so a prompt shows until its setter stores false.
        return Preferences.getSharedPreferences(context).getBoolean(PREF_SHOW_REVIEW_PROMPT, true);
    }

    public static void incrementSessionsCounter(final Context context) {
        // Reads the current count (0 when unset) and stores one more, so the first call stores 1;
        // past Integer.MAX_VALUE the int wraps to a negative value.
        Preferences.getSharedPreferences(context).edit().putInt(PREF_SESSIONS_COUNTER, getSessionsCounter(context) + 1).commit();
    }

    public static int getSessionsCounter(Context context) {
        return Preferences.getSharedPreferences(context).getInt(PREF_SESSIONS_COUNTER, 0);
    }

    public static void setShowExtraChargesDlg(final Context context, final boolean show) {
        Preferences.getSharedPreferences(context).edit().putBoolean(PREF_SHOW_EXTRA_CHARGES_DLG, show).commit();
    }

    public static boolean getShowExtraChargesDlg(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean(PREF_SHOW_EXTRA_CHARGES_DLG, true);
    }

    public static void setLastCallType(final Context context, final int type) {
        Preferences.getSharedPreferences(context).edit().putInt(PREF_LAST_CALL_TYPE, type).commit();
    }

    public static int getLastCallType(Context context) {
        return Preferences.getSharedPreferences(context).getInt(PREF_LAST_CALL_TYPE, CALL_TYPE_VOICE);
    }

    public static void setShowMigrationPrompt(final Context context, final boolean show) {
        Preferences.getSharedPreferences(context).edit().putBoolean(PREF_SHOW_MIGRATION_PROMPT_1, show).commit();
    }

    public static boolean getShowMigrationPrompt1(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean(PREF_SHOW_MIGRATION_PROMPT_1, true);
    }

}

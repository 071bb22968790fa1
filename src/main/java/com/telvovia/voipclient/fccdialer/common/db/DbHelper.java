/*
 * Stores call profiles in one SQLite table as serialized blobs, one row per profile keyed by an
 * integer id. Each public static method opens a new helper, runs one private operation and closes
 * the helper. Each private operation opens the database, calls a worker that takes the open
 * handle, and closes the handle in finally. Failures are logged and returned as -1, null or an
 * empty list instead of being thrown. Lookups by email or id load every profile and scan the list,
 * and any row whose blob cannot be read back is deleted during that load.
 */
package com.telvovia.voipclient.fccdialer.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.model.CallProfile;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.SerializableUtils;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "fccinternational.db";
    private static final int DB_VERSION = 3;

    private static final String TABLE_NAME_PROFILES = "call_profiles";

    private final Context mContext;

    public DbHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context.getApplicationContext();
    }

    /////
    //  android.database.sqlite.SQLiteOpenHelper
    /////

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Create call profiles table
        db.execSQL("CREATE TABLE " + TABLE_NAME_PROFILES + " (" +
                "id INTEGER PRIMARY KEY, " +
                "when_added INTEGER, " +
                "profile BLOB" + ");");
    }

    /**
     * Left empty, so moving to a newer DB_VERSION keeps the existing table and rows as they are.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /////
    // Database Helper
    /////

    private SQLiteDatabase openDatabase(final boolean readOnly) {
        SQLiteDatabase db = null;
        // With readOnly true a readable handle is tried first; if that fails, or readOnly is
        // false, a writable one is tried. Returns null when both fail, which every caller checks.
        if (readOnly) {
            try {
                db = getReadableDatabase();
            } catch (final Exception e) {
                Log.e("DbHelper::openDatabase: Failed to open readonly database", e);
            }
        }
        if (db == null) {
            try {
                db = getWritableDatabase();
            } catch (final Exception e) {
                Log.e("DbHelper::openDatabase: Failed to open writeable database", e);
            }
        }
        return db;
    }

    /////
    // Call Profiles
    /////

    public static long addCallProfile(final Context context, final CallProfile profile) {
        final long id;
        // A fresh helper is opened for each call and closed afterwards; the result is the new row
        // id, or -1 on failure.
        final DbHelper db = new DbHelper(context);
        id = db.addCallProfile(profile);
        db.close();
        return id;
    }

    public static long updateCallProfile(final Context context, final CallProfile profile) {
        final long id;
        final DbHelper db = new DbHelper(context);
        // The result is the profile's row id, which is a newly assigned one when the profile had
        // id -1.
        id = db.updateCallProfile(profile);
        db.close();
        return id;
    }

    public static void deleteCallProfile(final Context context, int id) {
        final DbHelper db = new DbHelper(context);
        db.deleteCallProfile(id);
        db.close();
    }

    public static List<CallProfile> getCallProfiles(final Context context) {
        final List<CallProfile> profiles;
        final DbHelper db = new DbHelper(context);
        profiles = db.getCallProfiles();
        db.close();
        return profiles;
    }

    public static AbsOnlineCallProfile getCallProfilesByEmail(final Context context, final String email) {
        final AbsOnlineCallProfile callProfile;
        final DbHelper db = new DbHelper(context);
        // Returns the first online profile whose email matches, or null.
        callProfile = db.getCallProfileByEmail(email);
        db.close();
        return callProfile;
    }

    public static CallProfile getCallProfilesById(final Context context, final int id) {
        final CallProfile callProfile;
        final DbHelper db = new DbHelper(context);
        callProfile = db.getCallProfileById(id);
        db.close();
        return callProfile;
    }

    private long addCallProfile(final CallProfile profile) {
        long id = -1;
        // The close in finally releases the handle even after a failure, and any error from the
        // close itself is swallowed.
        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                id = addCallProfile(db, profile);
            } catch (final Exception e) {
                Log.e("DbHelper::addCallProfile: Failed to add call profile", e);
            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                    // noop
                }
            }
        } else {
            Log.e("DbHelper::addCallProfile: Failed to open database");
        }
        return id;
    }

    private long addCallProfile(final SQLiteDatabase db, final CallProfile profile) {
        long id = -1;
        try {
            final ContentValues values = new ContentValues();
            values.put("when_added", System.currentTimeMillis());
            // The row id, not any id stored inside the blob, is the one getCallProfiles puts back
            // on the profile.
            values.put("profile", SerializableUtils.serializeObject(profile));
            // insertOrThrow throws on failure instead of returning -1, and the catch below turns
            // that into -1.
            id = db.insertOrThrow(TABLE_NAME_PROFILES, null, values);
            if (id == -1) {
                id = -1;
            }
        } catch (final Exception e) {
            Log.e("DbHelper::addCallProfile: Failed to add call profile", e);
        }
        return id;
    }

    private long updateCallProfile(final CallProfile profile) {
        // Starts as the profile's current id, so that id is returned when the database cannot be
        // opened.
        long id = profile.getId();
        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                id = updateCallProfile(db, profile);
            } catch (final Exception e) {
                Log.e("DbHelper::updateCallProfile: Failed to update call profile", e);
            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                    // noop
                }
            }
        }
        return id;
    }

    private long updateCallProfile(final SQLiteDatabase db, final CallProfile profile) {
        long id = profile.getId();
        // -1 marks a profile that was never stored, so it is inserted and the new row id is
        // returned; the profile object itself is not given that id here.
        if (id == -1) {
            id = addCallProfile(db, profile);
        } else {
            try {
                final ContentValues values = new ContentValues();
                values.put("profile", SerializableUtils.serializeObject(profile));
                // Replaces only the blob, so when_added keeps its original time. Updating an id
                // that has no row changes nothing and still returns that id.
                db.update(TABLE_NAME_PROFILES, values, "id=?", new String[]{String.valueOf(profile.getId())});
            } catch (final Exception e) {
                Log.e("DbHelper::updateCallProfile: Failed to update call profile", e);
            }
        }
        return id;
    }

    private void deleteCallProfile(int id) {
        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                // There is no catch around this call because the worker logs its own failures.
                deleteCallProfile(db, id);
            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                    // noop
                }
            }
        }
    }

    private void deleteCallProfile(final SQLiteDatabase db, int id) {
        try {
            db.delete(TABLE_NAME_PROFILES, "id=?", new String[]{String.valueOf(id)});
        } catch (final Exception e) {
            Log.e("DbHelper::deleteCallProfile: Failed to delete call profile", e);
        }
    }

    private List<CallProfile> getCallProfiles() {
        List<CallProfile> profiles = null;
        // Opened writable even though this only reads, because unreadable rows are deleted during
        // the scan.
        final SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                profiles = getCallProfiles(db);
            } catch (final Exception e) {
                Log.e("DbHelper::getCallProfiles: Failed to read call profile", e);
            } finally {
                try {
                    db.close();
                } catch (final Exception e) {
                    // noop
                }
            }
        } else {
            Log.e("DbHelper::getCallProfiles: Failed to open database");
        }
        // Callers always get a list, which is empty on any failure.
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    private List<CallProfile> getCallProfiles(final SQLiteDatabase db) {
        final List<CallProfile> profiles = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows come back in ascending id order, so the email and id lookups return the
            // earliest stored match.
            cursor = db.query(TABLE_NAME_PROFILES,
                    new String[]{"id", "profile"},
                    null,
                    null,
                    null,
                    null,
                    "id asc");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Stays -1 if reading the id itself fails, and then the row is not deleted.
                    int id = -1;
                    try {
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                        final CallProfile profile = (CallProfile) SerializableUtils.deserializeObject(cursor.getBlob(cursor.getColumnIndexOrThrow("profile")));
                        // The row id overrides whatever id the serialized profile held.
                        profile.setId(id);
                        profiles.add(profile);
                    } catch (final Exception e) {
                        Log.e("DbHelper::getCallProfiles: Failed to read call profile", e);
                        // Drop rows that can no longer be read
                        if (id != -1) {
                            // The open database is handed on, so the delete does not close it
                            // while the cursor is still being read.
                            deleteCallProfile(db, id);
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Log.e("DbHelper::getCallProfiles: Failed to read call profile", e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
                // noop
            }
        }
        return profiles;
    }

    private AbsOnlineCallProfile getCallProfileByEmail(final String email) {
        final List<CallProfile> callProfiles = getCallProfiles();
        for (CallProfile callProfile : callProfiles) {
            // Profiles that are not online profiles have no email and are skipped.
            if (callProfile instanceof AbsOnlineCallProfile) {
                final AbsOnlineCallProfile profile = (AbsOnlineCallProfile) callProfile;
                // TextUtils.equals treats two nulls as equal, so a null email matches an online
                // profile that has no email.
                if (TextUtils.equals(profile.getEmail(), email)) {
                    return profile;
                }
            }
        }
        return null;
    }

    private CallProfile getCallProfileById(int id) {
        // Loads and deserializes every profile to find one id; returns null when none matches or
        // when the read failed.
        final List<CallProfile> callProfiles = getCallProfiles();
        for (CallProfile callProfile : callProfiles) {
            if (callProfile.getId() == id){
                return callProfile;
            }
        }
        return null;
    }
}

/*
 * Persists one VoipClientServiceState as a serialized blob in a single-column SQLite table and
 * reads it back. The static saveServiceState and readServiceState each build a helper, run the
 * matching instance method and close the helper, so callers keep no database state between calls.
 * Saving deletes every row before inserting, which keeps the table at one row. Reading takes the
 * first row and deserializes it through SerializableUtils, returning null when nothing can be
 * read.
 */
package com.telvovia.voipclient.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvovia.voipclient.common.service.VoipClientServiceState;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.SerializableUtils;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "voipclient.db";

    /**
     * Passed to SQLiteOpenHelper; raising this number makes it call onUpgrade on a database that
     * already exists.
     */
    private static final int DB_VERSION = 1;

    //	Service state

    private static final String SERVICE_STATE_TABLE_NAME = "service_state";

    private static final String SERVICE_STATE_DATA = "state";

    // Create

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The only table has one BLOB column and no key, so saveServiceState keeps it at one row,
        // not the schema.
        String[] sqls = new String[]{
                "CREATE TABLE " + SERVICE_STATE_TABLE_NAME + " (" + SERVICE_STATE_DATA + " BLOB);"
        };

        for (String sql : sqls) {
            db.execSQL(sql);
        }
    }

    /**
     * Empty, so a version change leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * With readOnly true it tries a readable database first and falls back to a writable one if
     * that throws or yields null; with false it goes straight to writable. Returns null, after
     * logging, when every attempt fails, so callers must check.
     */
    private SQLiteDatabase openDatabase(boolean readOnly) {
        SQLiteDatabase db = null;
        if (readOnly) {
            try {
                db = getReadableDatabase();
            } catch (Exception e) {
                Log.e("DbHelper::openDatabase: Failed to open readonly database", e);
            }
        }

        if (db == null) {
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                Log.e("DbHelper::openDatabase: Failed to open writeable database", e);
            }
        }

        return db;
    }

    public static void saveServiceState(Context context, final VoipClientServiceState state) {
        DbHelper helper = new DbHelper(context);
        helper.saveServiceState(state);
        helper.close();
    }

    public static VoipClientServiceState readServiceState(Context context) {
        DbHelper helper = new DbHelper(context);
        VoipClientServiceState state = helper.readServiceState();
        helper.close();
        return state;
    }

    private void saveServiceState(final VoipClientServiceState state) {
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                // Removing all rows first keeps a single stored state, so a later read of the
                // first row gets the newest one.
                db.delete(SERVICE_STATE_TABLE_NAME, null, null);
                final ContentValues values = new ContentValues();
                values.put(SERVICE_STATE_DATA, SerializableUtils.serializeObject(state));
                db.insertOrThrow(SERVICE_STATE_TABLE_NAME, null, values);
            } catch (Exception e) {
                Log.e("DbHelper::saveServiceState: Failed to save state", e);

            } finally {
                try {
                    db.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private VoipClientServiceState readServiceState() {
        VoipClientServiceState state = null;

        // Opens writable even for reading; a null result skips straight to returning null.
        SQLiteDatabase db = openDatabase(false);
        if (db != null) {
            try {
                Cursor cursor = null;
                try {
                    cursor = db.query(SERVICE_STATE_TABLE_NAME, new String[]{SERVICE_STATE_DATA}, null, null, null, null, null);
                    if ((cursor != null) && cursor.moveToFirst()) {
                        try {
                            final byte[] bytes = cursor.getBlob(cursor.getColumnIndexOrThrow(SERVICE_STATE_DATA));
                            // A blob that fails to deserialize or cast is swallowed here, leaving
                            // state null with nothing logged.
                            state = (VoipClientServiceState) SerializableUtils.deserializeObject(bytes);

                        } catch (Exception ignore) {
                        }
                    }
                } finally {
                    try {
                        cursor.close();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Exception e) {
                Log.e("DbHelper::readServiceState: Failed to read state", e);

            } finally {
                try {
                    db.close();
                } catch (Exception ignore) {
                }
            }
        }

        return state;
    }
}

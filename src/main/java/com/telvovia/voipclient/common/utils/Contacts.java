/*
 * Turns a phone number or email address into contact ids by querying the device address book
 * through a ContentResolver, then turns those ids into a photo bitmap. It also reads an account
 * email and the SIM line number. Identifier lookups send anything containing "@" to the email
 * query and everything else to the phone query. Each photo helper runs the matching id query and
 * tries the ids in cursor order until one yields a decodable photo. Query and decoding failures
 * are swallowed and reported as null, so callers need only a null check.
 */
package com.telvovia.voipclient.common.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.InputStream;
import java.util.Locale;

@SuppressWarnings("unused")
public class Contacts {

    /**
     * Account type compared against Account.type, so that the first pass of getGoogleAccountEmail
     * considers only Google accounts.
     */
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Queries the PhoneLookup filter URI, whose _ID column is the contact id, and returns all
     * matching ids in cursor order. It returns null for an empty number, no matches, a null cursor
     * or any exception, including an id that fails to parse.
     */
    public static long[] getContactIdsByPhoneNumber(final ContentResolver contentResolver,
                                                    final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            try {
                // Uri.encode stops characters such as '+' or '#' in the number from being read as
                // URI syntax.
                final Uri uri =
                        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(phoneNumber));
                final Cursor cursor =
                        contentResolver.query(uri,
                                new String[]{BaseColumns._ID},
                                null,
                                null,
                                null);
                if (cursor != null) {
                    try {
                        final LongArrayList contactIds = new LongArrayList();
                        while (cursor.moveToNext()) {
                            final String stringId = cursor.getString(cursor.getColumnIndex(
                                    BaseColumns._ID));
                            final long id = Long.parseLong(stringId);
                            contactIds.add(id);
                        }
                        // An empty result maps to null rather than an empty array, so callers
                        // check only for null.
                        return contactIds.size() > 0 ? contactIds.toArray() : null;
                    }
                    finally {
                        // The finally block closes the cursor both on the return and when parsing
                        // an id throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            catch (final Exception e) {
                // Nothing to do
            }
        }
        return null;
    } // getContactIdsByPhoneNumber

    /**
     * Same shape as the phone lookup, but it queries the email lookup URI and reads CONTACT_ID
     * from each row.
     */
    public static long[] getContactIdsByEmail(final ContentResolver contentResolver,
                                              final String email) {
        if (!TextUtils.isEmpty(email)) {
            try {
                final Uri uri = Uri.withAppendedPath(
                        ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                        Uri.encode(email));
                final Cursor cursor = contentResolver.query(uri,
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                        null,
                        null,
                        null);
                if (cursor != null) {
                    try {
                        final LongArrayList contactIds = new LongArrayList();
                        while (cursor.moveToNext()) {
                            final String stringId =
                                    cursor.getString(
                                            cursor.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                            final long id = Long.parseLong(stringId);
                            contactIds.add(id);
                        }
                        return contactIds.size() > 0 ? contactIds.toArray() : null;
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
            catch (final Exception e) {
                // Nothing to do
            }
        }
        return null;
    } // getContactIdsByEmail

    /**
     * Empty or null input returns null without running any query.
     */
    public static long[] getContactIdsByIdentifier(final ContentResolver contentResolver,
                                                   final String identifier) {
        if (!TextUtils.isEmpty(identifier)) {
            if (identifier.contains("@")) {
                return getContactIdsByEmail(contentResolver, identifier);
            }
            else {
                return getContactIdsByPhoneNumber(contentResolver, identifier);
            }
        }
        return null;
    } // getContactIdsByIdentifier

    /**
     * Opens the contact's photo stream through the two-argument openContactPhotoInputStream, which
     * serves the thumbnail, and decodes it. It returns null when the contact has no photo, the
     * data cannot be decoded, or any exception occurs. The stream is closed in finally even when
     * decoding throws.
     */
    public static Bitmap getContactPhoto(final ContentResolver contentResolver, final long contactId) {
        try {
            final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            final InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    contentResolver, contactUri);
            if (input != null) {
                try {
                    return BitmapFactory.decodeStream(input);
                }
                finally {
                    try {
                        input.close();
                    }
                    catch (final Exception ignore) {
                    }
                }
            }
        }
        catch (final Exception ignore) {
        }
        return null;
    }

    /**
     * Tries the matching contacts in lookup order and returns the first photo that decodes, so a
     * later contact's photo is used only when the earlier ones have none.
     */
    public static Bitmap getContactPhotoByPhoneNumber(final ContentResolver contentResolver,
                                                      final String phoneNumber) {
        final long contactIds[] = getContactIdsByPhoneNumber(contentResolver, phoneNumber);
        if (contactIds != null) {
            for (final long id : contactIds) {
                final Bitmap photo = getContactPhoto(contentResolver, id);
                if (photo != null) {
                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Email counterpart; it returns null when no contact matches or none of the matches has a
     * photo.
     */
    public static Bitmap getContactPhotoByEmail(final ContentResolver contentResolver,
                                                final String email) {
        final long contactIds[] = getContactIdsByEmail(contentResolver, email);
        if (contactIds != null) {
            for (final long id : contactIds) {
                final Bitmap photo = getContactPhoto(contentResolver, id);
                if (photo != null) {
                    return photo;
                }
            }
        }
        return null;
    }

    /**
     * Resolves ids through getContactIdsByIdentifier, then returns the first available photo in
     * the same way as the other two.
     */
    public static Bitmap getContactPhotoByIdentifier(final ContentResolver contentResolver,
                                                     final String identifier) {
        final long contactIds[] = getContactIdsByIdentifier(contentResolver, identifier);
        if (contactIds != null) {
            for (final long id : contactIds) {
                final Bitmap photo = getContactPhoto(contentResolver, id);
                if (photo != null) {
                    return photo;
                }
            }
        }
        return null;
    }

    public static String getGoogleAccountEmail(final Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccounts();
        for (boolean checkGoogleType = true; ; checkGoogleType = false) {
            for (final Account account : accounts) {
                if (checkGoogleType && !GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
                    continue;
                }
                if (!TextUtils.isEmpty(account.name) &&
                        Patterns.EMAIL_ADDRESS.matcher(account.name.trim()).matches()) {
                    return account.name.trim().toLowerCase(Locale.getDefault());
                }
            }
            // The loop ends only here, after the unrestricted second pass has also found nothing.
            if (!checkGoogleType) {
                return null;
            }
        }
    } // getGoogleAccountEmail

    /**
     * Reads the line-1 number from TelephonyManager and returns it as passed through
     * PhoneNumberUtils.extractDigits with false.
     */
    public static String getSimPhoneNumber(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return PhoneNumberUtils.extractDigits(tm.getLine1Number(), false);
    } // getSimPhoneNumber

} // class Contacts

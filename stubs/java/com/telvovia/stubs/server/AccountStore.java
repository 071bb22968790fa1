package com.telvovia.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in (part of the server stand-in StandInServer): the conference service's account store, in
 * memory. FCC2 accounts are "subscriptions" found by e-mail and password or by dial-in number,
 * access code and PIN; FCC1 accounts are the older kind found by id or by number. Each account has
 * dial-in numbers, conference preferences and recorded conferences.
 */
class AccountStore {

    static final int FCC1 = 1;
    static final int FCC2 = 3;

    static class Account {
        final int mType;
        final String mId;
        String mEmail;
        String mPassword;
        String mFirstName;
        String mLastName;
        String mAccessCode;
        String mPin;
        String mMeetingId;
        String mAccessToken;
        /** Each: ISO code, country name, international format, dial-in number. */
        final List<String[]> mTollNumbers = new ArrayList<>();
        final Map<String, String> mAttributes = new LinkedHashMap<>();
        final List<Recording> mRecordings = new ArrayList<>();

        Account(int type, String id) {
            mType = type;
            mId = id;
        }

        String getName() {
            return (mFirstName + " " + mLastName).trim();
        }

        boolean hasNumber(String digits) {
            for (String[] number : mTollNumbers) {
                if (digitsOf(number[3]).equals(digits)) {
                    return true;
                }
            }
            return false;
        }
    }

    static class Recording {
        final String mId;
        final long mStartSeconds;
        final long mDurationSeconds;
        final boolean mDeleted;

        Recording(String id, long startSeconds, long durationSeconds, boolean deleted) {
            mId = id;
            mStartSeconds = startSeconds;
            mDurationSeconds = durationSeconds;
            mDeleted = deleted;
        }
    }

    private final List<Account> mAccounts = new ArrayList<>();
    private final Random mRandom = new Random();
    private int mNextAccountId = 1002;
    private int mNextRecordingId = 1;

    /** Two accounts with 25 recordings each, one a day back from 2023-11-14 22:13:20 UTC. */
    AccountStore() {
        Account fcc2 = new Account(FCC2, "1001");
        fcc2.mEmail = "ann@example.com";
        fcc2.mPassword = "secret1";
        fcc2.mFirstName = "Ann";
        fcc2.mLastName = "Lee";
        fcc2.mAccessCode = "123456";
        fcc2.mPin = "7890";
        fcc2.mMeetingId = "5550001";
        fcc2.mAccessToken = newToken();
        fcc2.mTollNumbers.add(new String[] {"US", "United States", "+1 212 555 0100", "+12125550100"});
        fcc2.mTollNumbers.add(new String[] {"GB", "United Kingdom", "+44 20 7946 0100", "+442079460100"});
        setDefaultAttributes(fcc2);
        addRecordings(fcc2, 25);
        mAccounts.add(fcc2);

        Account fcc1 = new Account(FCC1, "7001");
        fcc1.mEmail = "bob@example.com";
        fcc1.mFirstName = "Bob Stone";
        fcc1.mLastName = "";
        fcc1.mAccessCode = "654321";
        fcc1.mPin = "1111";
        fcc1.mTollNumbers.add(new String[] {"US", "United States", "+1 212 555 0199", "+12125550199"});
        addRecordings(fcc1, 25);
        mAccounts.add(fcc1);
    }

    private void setDefaultAttributes(Account account) {
        account.mAttributes.put("entry_and_exit_tone", "on");
        account.mAttributes.put("announce_caller_count", "off");
        account.mAttributes.put("display_al", "on");
        account.mAttributes.put("ask_job_code", "off");
        account.mAttributes.put("wait_for_host", "5");
        account.mAttributes.put("continue_without_host", "on");
    }

    private void addRecordings(Account account, int count) {
        for (int i = 0; i < count; i++) {
            account.mRecordings.add(new Recording(Integer.toString(mNextRecordingId++), 1700000000L - i * 86400L, 30 + 15 * i, account.mType == FCC2 && i == 2));
        }
    }

    synchronized Account create(String email) {
        Account account = new Account(FCC2, Integer.toString(mNextAccountId++));
        account.mEmail = email;
        account.mPassword = Integer.toString(100000 + mRandom.nextInt(900000));
        account.mFirstName = "";
        account.mLastName = "";
        account.mAccessCode = Integer.toString(100000 + mRandom.nextInt(900000));
        account.mPin = Integer.toString(1000 + mRandom.nextInt(9000));
        account.mMeetingId = "555" + account.mId;
        account.mAccessToken = newToken();
        account.mTollNumbers.add(new String[] {"US", "United States", "+1 212 555 0100", "+12125550100"});
        setDefaultAttributes(account);
        mAccounts.add(account);
        return account;
    }

    synchronized Account findById(int type, String id) {
        for (Account account : mAccounts) {
            if (account.mType == type && account.mId.equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** Any kind of account: e-mails are unique across the store. */
    synchronized Account findByEmail(String email) {
        for (Account account : mAccounts) {
            if (account.mEmail.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    synchronized Account findByNumber(int type, String number, String accessCode) {
        String digits = digitsOf(number);
        for (Account account : mAccounts) {
            // The app logs an obsolete FCC2 account in again with its meeting id in place of the access code.
            if (account.mType == type && (account.mAccessCode.equals(accessCode) || type == FCC2 && account.mMeetingId.equals(accessCode))
                    && account.hasNumber(digits)) {
                return account;
            }
        }
        return null;
    }

    synchronized boolean isDialInNumber(String digits) {
        for (Account account : mAccounts) {
            if (account.hasNumber(digits)) {
                return true;
            }
        }
        return false;
    }

    synchronized Recording findRecording(String id) {
        for (Account account : mAccounts) {
            for (Recording recording : account.mRecordings) {
                if (recording.mId.equals(id)) {
                    return recording;
                }
            }
        }
        return null;
    }

    /** Newest first, started within [from, to] (seconds; 0 for no bound). */
    synchronized List<Recording> getRecordings(Account account, long from, long to, int offset, int limit) {
        List<Recording> sorted = new ArrayList<>(account.mRecordings);
        sorted.sort((a, b) -> Long.compare(b.mStartSeconds, a.mStartSeconds));
        List<Recording> page = new ArrayList<>();
        int index = 0;
        for (Recording recording : sorted) {
            if ((from <= 0 || recording.mStartSeconds >= from) && (to <= 0 || recording.mStartSeconds <= to)) {
                if (index >= offset && page.size() < limit) {
                    page.add(recording);
                }
                index++;
            }
        }
        return page;
    }

    private String newToken() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    static String digitsOf(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}

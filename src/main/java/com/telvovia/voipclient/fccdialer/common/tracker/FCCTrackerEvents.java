/*
 * Constant category and action labels for tracker events in the dialer, added to those inherited
 * from VoipClientTrackerEvents. Each action string is prefixed with its category name and "::",
 * for example ACTION_PSTN_START belongs with CATEGORY_PSTN. The account actions pair with
 * CATEGORY_ACCOUNT, which is declared after them.
 */
package com.telvovia.voipclient.fccdialer.common.tracker;

import com.telvovia.voipclient.common.tracker.VoipClientTrackerEvents;

public class FCCTrackerEvents extends VoipClientTrackerEvents {

    public static final String CATEGORY_CONSOLE = "Console";

    public static final String ACTION_ACCOUNT_CREATE_LOCAL = "Account::Create local";
    public static final String ACTION_ACCOUNT_SIGNUP = "Account::Signup";
    public static final String ACTION_ACCOUNT_LOGIN = "Account::Login";
    public static final String ACTION_ACCOUNT_FORGOT_PASSWORD = "Account::Forgot password";
    public static final String ACTION_ACCOUNT_DELETE = "Account::Delete";

    public static final String CATEGORY_ACCOUNT = "Account";

    public static final String ACTION_PSTN_START = "PSTN::Start";
    public static final String CATEGORY_PSTN = "PSTN";

    public static final String CATEGORY_RECORDINGS = "Recordings";
    public static final String ACTION_RECORDINGS_PLAY = "Recordings::Play";

    public static final String ACTION_CONSOLE_OPEN = "Console::Open";
}

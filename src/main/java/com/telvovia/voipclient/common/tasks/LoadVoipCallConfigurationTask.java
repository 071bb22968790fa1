/*
 * Loads everything a VoIP call needs by chaining child tasks. onStarted runs only the OTA
 * configuration load, and that task's listener then starts the per-number equipment lookup and the
 * best-ping gateway search when they apply. Each child listener stores its result in a shared
 * field, clears its own task field and calls tryToFinishTask. That method reports a Result only
 * after every child field is null, falling back to the configuration's SBC list when no per-number
 * URL arrived. onFinished cancels any child still pending.
 */
package com.telvovia.voipclient.common.tasks;

import android.content.Context;

import com.telvovia.voipclient.common.config.AbsOTAConfiguration;
import com.telvovia.voipclient.common.config.AbsOTAConfigurationFactory;
import com.telvovia.voipclient.common.config.BaseOTAConfiguration;
import com.telvovia.voipclient.common.config.GatewayUrl;
import com.telvovia.voipclient.common.config.OTAEquipmentConfiguration;
import com.telvovia.voipclient.common.utils.Log;
import com.telvovia.voipclient.common.utils.PhoneNumberUtils;
import com.telvovia.voipclient.common.utils.TextUtils;

public class LoadVoipCallConfigurationTask extends AbsAsyncTask<Void, LoadVoipCallConfigurationTask.Result> {
    private static final Log.Logger LOGGER = new Log.Logger(LoadVoipCallConfigurationTask.class);
    /**
     * Bundle handed to the listener. Any field may be null: the configuration when loading failed,
     * the gateway when none was available or the ping search found none, and the SBC URL when
     * neither the equipment lookup nor the configuration supplied one.
     */
    public static class Result {
        public final AbsOTAConfiguration mConfiguration;
        public final GatewayUrl mGatewayUrl;
        public final String mSbcUrl;
        public Result(AbsOTAConfiguration configuration, GatewayUrl gatewayUrl, String sbcUrl) {
            mConfiguration = configuration;
            mGatewayUrl = gatewayUrl;
            mSbcUrl = sbcUrl;
        }
    }

    private final AbsOTAConfigurationFactory mOTAConfigurationFactory;
    private final boolean mChooseBestGateway;
    private final String mPhoneNumber;
    /**
     * The three child-task fields also act as pending flags: each is non-null only while its task
     * runs, and tryToFinishTask waits until all three are null.
     */
    private LoadOTAConfigurationTask mLoadOTAConfigurationTask = null;
    private LoadOTAEquipmentConfigurationTask mLoadOTAEquipmentConfigurationTask = null;
    private FindGatewayWithBestPingTask mFindGatewayWithBestPingTask = null;
    private final Context mContext;
    /**
     * Results gathered from the child tasks, combined into one Result once they have all finished.
     */
    private AbsOTAConfiguration mConfiguration = null;
    private GatewayUrl mGatewayUrl = null;
    private String mSbcUrl = null;

    public LoadVoipCallConfigurationTask(
            final Context context,
            final AbsOTAConfigurationFactory otaConfigurationFactory,
            final boolean chooseBestGateway,
            final String phoneNumber,
            final Listener<Void, LoadVoipCallConfigurationTask.Result> listener) {
        super(listener);

        // Keeps the application context so the task holds no reference to a shorter-lived caller
        // context such as an activity.
        mContext = context.getApplicationContext();
        mOTAConfigurationFactory = otaConfigurationFactory;
        mChooseBestGateway = chooseBestGateway;
        mPhoneNumber = phoneNumber;
    }

    @Override
    protected void onStarted() {
        super.onStarted();

        // Only the OTA configuration load starts here; its listener decides which of the other two
        // tasks to launch.
        mLoadOTAConfigurationTask = new LoadOTAConfigurationTask(mContext, mOTAConfigurationFactory, mLoadOTAConfigurationTaskListener);
        mLoadOTAConfigurationTask.execute();
    }


    @Override
    protected void onFinished() {
        super.onFinished();

        // Cancels whichever child tasks are still pending and clears their fields, so no child is
        // left running once this task has finished.
        if (mLoadOTAConfigurationTask != null) {
            mLoadOTAConfigurationTask.cancel();
            mLoadOTAConfigurationTask = null;
        }

        if (mLoadOTAEquipmentConfigurationTask != null) {
            mLoadOTAEquipmentConfigurationTask.cancel();
            mLoadOTAEquipmentConfigurationTask = null;
        }

        if (mFindGatewayWithBestPingTask != null) {
            mFindGatewayWithBestPingTask.cancel();
            mFindGatewayWithBestPingTask = null;
        }
    }

    private void tryToFinishTask() {
        // A child still running means its listener will call this method again later, so only the
        // last child to complete goes on to finish.
        if (mLoadOTAConfigurationTask != null) return;
        if (mLoadOTAEquipmentConfigurationTask != null) return;
        if (mFindGatewayWithBestPingTask != null) return;

        if (mConfiguration == null) {
            LOGGER.e("Failed to load OTA configuration");
        } else {
            if (mGatewayUrl == null) {
                LOGGER.e("Failed to load gateway URL");
            }
            if (mSbcUrl == null) {
                // The error is logged only when a phone number was given, because only then was a
                // per-number lookup attempted.
                if (TextUtils.isEmpty(mPhoneNumber) == false) {
                    LOGGER.e("Failed to load SBC URL for: " + mPhoneNumber);
                }
                // Fallback when the equipment lookup was skipped or returned no URL: take the
                // first SBC URL in the configuration, or null when that list is missing or empty.
                if (mConfiguration instanceof BaseOTAConfiguration) {
                    final String[] sbcUrls = ((BaseOTAConfiguration)mConfiguration).getSbcUrls();
                    mSbcUrl = (sbcUrls != null && sbcUrls.length > 0) ? sbcUrls[0] : null;
                }
            }
        }
        finish(new Result(mConfiguration, mGatewayUrl, mSbcUrl));
    }

    private final Listener<Void, AbsOTAConfiguration> mLoadOTAConfigurationTaskListener = new Listener<Void, AbsOTAConfiguration>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, AbsOTAConfiguration> task, final AbsOTAConfiguration result) {
            // Clearing the field before tryToFinishTask is what lets that method see this task as
            // done. The other two listeners follow the same order.
            mLoadOTAConfigurationTask = null;
            mConfiguration = result;
            if (mConfiguration instanceof BaseOTAConfiguration) {
                final GatewayUrl[] gateways = ((BaseOTAConfiguration) mConfiguration).getGateways();
                // With a non-empty phone number, the equipment URL is the API URL, then the
                // equipment path, then the number's digits. A trailing slash on the API URL gets
                // "equipment/", otherwise "/equipment/" is added, so exactly one slash separates
                // the two parts.
                String equipmentConfigurationUrl = ((BaseOTAConfiguration) mConfiguration).getApiUrl();
                if (TextUtils.isEmpty(mPhoneNumber) == false) {
                    if (TextUtils.isEmpty(equipmentConfigurationUrl) == false) {
                        equipmentConfigurationUrl = equipmentConfigurationUrl + (equipmentConfigurationUrl.endsWith("/") ? "equipment/" : "/equipment/");
                        equipmentConfigurationUrl = equipmentConfigurationUrl + PhoneNumberUtils.extractDigits(mPhoneNumber, false);
                    }
                    mLoadOTAEquipmentConfigurationTask = new LoadOTAEquipmentConfigurationTask(
                            equipmentConfigurationUrl, mLoadOTAEquipmentConfigurationTaskListener);
                    mLoadOTAEquipmentConfigurationTask.execute();
                }
                // A single gateway, or best-gateway selection turned off, takes the first gateway
                // directly. For example, three gateways with selection off yield the first, while
                // three with selection on start a ping search. With no gateways and selection on,
                // neither branch runs and the gateway stays null.
                if (gateways.length == 1 || mChooseBestGateway == false) {
                    mGatewayUrl = gateways.length > 0 ? gateways[0] : null;
                } else {
                    if (gateways.length != 0) {
                        mFindGatewayWithBestPingTask = new FindGatewayWithBestPingTask(
                                gateways, true, mFindGatewayWithBestPingTaskListener);
                        mFindGatewayWithBestPingTask.execute();
                    }
                }
            }
            // Called even right after starting child tasks, so a configuration that is null or not
            // a BaseOTAConfiguration finishes at once with null gateway and SBC URL.
            tryToFinishTask();
        }
    };

    private final Listener<Void, OTAEquipmentConfiguration> mLoadOTAEquipmentConfigurationTaskListener = new Listener<Void, OTAEquipmentConfiguration>() {
        @Override
        public void onAsyncTaskFinished(final AbsAsyncTask<Void, OTAEquipmentConfiguration> task,
                                        final OTAEquipmentConfiguration result) {
            mLoadOTAEquipmentConfigurationTask = null;
            if (result != null) {
                // A null equipment result leaves mSbcUrl null, which triggers the configuration
                // fallback in tryToFinishTask.
                mSbcUrl = result.getSbcUrl();
            }
            tryToFinishTask();
        }
    };

    private final Listener<Void, FindGatewayWithBestPingTask.Result> mFindGatewayWithBestPingTaskListener =
            new Listener<Void, FindGatewayWithBestPingTask.Result>() {
                @Override
                public void onAsyncTaskFinished(
                        final AbsAsyncTask<Void, FindGatewayWithBestPingTask.Result> task,
                        final FindGatewayWithBestPingTask.Result result) {
                    mFindGatewayWithBestPingTask = null;
                    // A null ping result leaves no gateway at all; it does not fall back to the
                    // first configured gateway.
                    mGatewayUrl = result != null ? result.mGatewayWithBestPing : null;
                    tryToFinishTask();
                }
            };
}

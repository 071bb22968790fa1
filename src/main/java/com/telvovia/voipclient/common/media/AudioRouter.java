/*
 * Picks the audio output (earpiece, speaker, wired headset, Bluetooth SCO or A2DP) while active
 * and switches between them by setting AudioManager flags. activate registers receivers for wired
 * and Bluetooth connection changes, restores the last or primary route and starts a polling loop;
 * deactivate undoes all of it. Plug events, polls and successful setRoute calls all lead to
 * updateRoutes. It compares the available set from getRoutesList with the route read back from
 * AudioManager, moves off a route that is no longer available, may schedule one automatic switch
 * to SCO, and notifies weakly held listeners when either value changed. Delayed work is posted to
 * a Handler bound to the looper of the thread that created the instance.
 */
package com.telvovia.voipclient.common.media;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Hardware;
import com.telvovia.voipclient.common.utils.Listeners;

import java.lang.ref.WeakReference;

public class AudioRouter {

	/**
	 * Routes are single-bit flags, so a set of available routes fits in one int and is tested with
	 * &.
	 */
	public static final int ROUTE_EARPIECE = 0x0001;
	public static final int ROUTE_SPEAKER = 0x0002;
	public static final int ROUTE_HEADSET = 0x0004;
	public static final int ROUTE_BLUETOOTH_A2DP = 0x0008;
	public static final int ROUTE_BLUETOOTH_SCO = 0x0010;

	/**
	 * Delays in milliseconds for Handler.postDelayed: the wait before switching to SCO
	 * automatically, and the step and cap of the polling back-off.
	 */
	private static final int BLUETOOTH_AUTO_CONNECT_DELAY = 1000;
	private static final int ROUTES_UPDATE_INTERVAL_STEP = 50;
	private static final int ROUTES_UPDATE_MAX_INTERVAL = 5000;

	/**
	 * Ordered lists that getRoutesList returns for each connection state; the order is the cycle
	 * setNextRoute follows, and speaker comes first in every list with more than one entry.
	 */
	private static int[] ROUTES_LIST_NORMAL = new int[] { ROUTE_SPEAKER, ROUTE_EARPIECE };
	private static int[] ROUTES_LIST_SPEAKER = new int[] { ROUTE_SPEAKER };
	private static int[] ROUTES_LIST_HEADSET = new int[] { ROUTE_HEADSET };
	private static int[] ROUTES_LIST_BLUETOOTH_SCO = new int[] { ROUTE_SPEAKER, ROUTE_BLUETOOTH_SCO };
	private static int[] ROUTES_LIST_BLUETOOTH_A2DP = new int[] { ROUTE_SPEAKER, ROUTE_BLUETOOTH_A2DP };
	private static int[] ROUTES_LIST_BLUETOOTH_SCO_HEADSET = new int[] { ROUTE_BLUETOOTH_SCO };
	private static int[] ROUTES_LIST_BLUETOOTH_A2DP_HEADSET = new int[] { ROUTE_BLUETOOTH_A2DP };

	public interface Listener {
		public void onRoutesUpdated(int availableRoutes, int currentRoute);
	}

	/**
	 * ORs an ordered list into a flag set; {ROUTE_SPEAKER, ROUTE_BLUETOOTH_SCO} gives 0x0002 |
	 * 0x0010 = 0x0012, and an empty array gives 0.
	 */
	public static int routesListToRoutes(int[] routesList) {
		int routes = 0;
		for (int i = 0; i < routesList.length; ++i) {
			routes |= routesList[i];
		}
		return routes;
	}

	private static AudioRouter sInstance = null;

	private final Context mContext;
	private final Handler mHandler = new Handler();
	private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();
	private final AudioManager mAudioManager;
	private BluetoothHeadset.BluetoothHeadsetItf mBluetoothHeadset = null;

	/**
	 * Values last reported to listeners; updateRoutes notifies only when one differs, and
	 * deactivate zeroes both so the first poll after the next activate always reports, as no route
	 * list is empty.
	 */
	private int mLastAvailableRoutes = 0;
	private int mLastCurrentRoute = 0;
	/**
	 * Lets a pending automatic switch to SCO happen once per scheduling;
	 * cancelBluetoothAutoConnect sets it back to true.
	 */
	private boolean mAllowBluetoothAutoConnect = true;
	private boolean mActive = false;
	/**
	 * Current polling delay; scheduleRoutesUpdate resets it to 0.
	 */
	private int mRoutesUpdateInterval = 0;
	private boolean mBluetoothScoStarted = false;
	private int mPrimaryRoute = ROUTE_SPEAKER;
	/**
	 * Route seen by the last poll, or -1 when unknown; it survives deactivate so activate can
	 * restore it, and the plug receivers treat -1 like a match so an unplug falls back to the
	 * primary route.
	 */
	private int mLastActiveRoute = -1;
	private boolean mBluetoothRouteEnabled = false;

	/**
	 * Creates the single instance lazily; later calls ignore their context argument.
	 */
	static AudioRouter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AudioRouter(context);
		}
		return sInstance;
	}

	private AudioRouter(Context context) {
		mContext = context.getApplicationContext();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Tablets default to the speaker, other devices to the earpiece.
		mPrimaryRoute = Hardware.isTabletDevice(mContext) ? ROUTE_SPEAKER : ROUTE_EARPIECE;
	}

	public void activate() {
		if (!mActive) {
			// Set before any setRoute call, because setRoute does nothing while inactive.
			mActive = true;

			// Created before a route is chosen, since the Bluetooth checks return false while it
			// is null; its profile connections arrive later and the polling picks them up.
			mBluetoothHeadset = BluetoothHeadset.createBluetoothHeadset(mContext);

			mContext.registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
			mContext.registerReceiver(mBluetoothPlugReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

			// Restores the route of the previous session if it is still possible, otherwise uses
			// the primary route.
			if (mLastActiveRoute == -1 || !setRoute(mLastActiveRoute)) {
				setRoute(mPrimaryRoute);
			}

			scheduleRoutesUpdate();
		}
	}

	public void deactivate() {
		if (mActive) {
			mActive = false;
			mLastAvailableRoutes = 0;
			mLastCurrentRoute = 0;

			mBluetoothHeadset.destroy();
			mBluetoothHeadset = null;
			// Ends the SCO link only if startBluetoothSco opened it, per mBluetoothScoStarted.
			stopBluetoothSco();

			mContext.unregisterReceiver(mHeadsetPlugReceiver);
			mContext.unregisterReceiver(mBluetoothPlugReceiver);

			cancelScheduledRoutesUpdate();
			// Also re-arms the automatic switch for the next activation.
			cancelBluetoothAutoConnect();
		}
	}

	public boolean isActive() {
		return mActive;
	}

	public void setPrimaryRoute(int route) {
		mPrimaryRoute = route;
	}

	public int getPrimaryRoute() {
		return mPrimaryRoute;
	}

	/**
	 * Makes the next activate start from the primary route.
	 */
	public void resetLastActiveRoute() {
		mLastActiveRoute = -1;
	}

	/**
	 * When disabled, a connected Bluetooth device limits the choice to the speaker; see
	 * getRoutesList.
	 */
	public void setBluetoothRouteEnabled(boolean enabled) {
		mBluetoothRouteEnabled = enabled;
	}

	public boolean isBluetoothRouteEnabled() {
		return mBluetoothRouteEnabled;
	}

	// ---------------------------------------
	// ---------- Listeners -----------
	// ---------------------------------------

	public void addListener(Listener listener) {
		Listeners.addWeakListener(listener, mListeners);
	}

	public void removeListener(Listener listener) {
		Listeners.removeWeakListener(listener, mListeners);
	}

	// ---------------------------------------
	// ----------- Scheduler utils -----------
	// ---------------------------------------

	private final Runnable mRoutesUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			updateRoutes();
			// Poll again with a growing interval, capped at the maximum
			mRoutesUpdateInterval = Math.min(mRoutesUpdateInterval
					+ ROUTES_UPDATE_INTERVAL_STEP
					+ (mRoutesUpdateInterval / ROUTES_UPDATE_INTERVAL_STEP)
					* ROUTES_UPDATE_INTERVAL_STEP, ROUTES_UPDATE_MAX_INTERVAL);
			// Starting from 0 the delays run 50, 150, 350, 750, 1550, 3150, then 6350 capped to
			// 5000 ms, and stay at 5000 until scheduleRoutesUpdate resets them.
			mHandler.postDelayed(this, mRoutesUpdateInterval);
		}
	};

	private final Runnable mBluetoothAutoConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Checked again at run time, since the SCO device may be gone or the route changed
			// during the delay.
			final int availableRoutes = routesListToRoutes(getRoutesList());
			final int currentRoute = getCurrentRoute();
			if ((availableRoutes & ROUTE_BLUETOOTH_SCO) != 0
					&& currentRoute != ROUTE_BLUETOOTH_SCO
					&& mAllowBluetoothAutoConnect) {
				// Cleared before setRoute so the switch fires once until
				// cancelBluetoothAutoConnect re-arms it.
				mAllowBluetoothAutoConnect = false;
				setRoute(ROUTE_BLUETOOTH_SCO);
			}
		}
	};

	private void cancelScheduledRoutesUpdate() {
		mHandler.removeCallbacks(mRoutesUpdateRunnable);
	}

	/**
	 * Runs updateRoutes right away and restarts the back-off from 50 ms, so a change is followed
	 * by fast polls.
	 */
	private void scheduleRoutesUpdate() {
		cancelScheduledRoutesUpdate();
		mRoutesUpdateInterval = 0;
		mHandler.post(mRoutesUpdateRunnable);
	}

	/**
	 * The flag pairs each stopBluetoothSco with one earlier start.
	 */
	private void startBluetoothSco() {
		if (!mBluetoothScoStarted) {
			mBluetoothScoStarted = true;
			mAudioManager.startBluetoothSco();
		}
	}

	private void stopBluetoothSco() {
		if (mBluetoothScoStarted) {
			mBluetoothScoStarted = false;
			mAudioManager.stopBluetoothSco();
		}
	}

	private void cancelBluetoothAutoConnect() {
		mHandler.removeCallbacks(mBluetoothAutoConnectRunnable);
		mAllowBluetoothAutoConnect = true;
	}

	/**
	 * Replaces any pending run and re-arms the flag, so only the latest timer survives.
	 */
	private void scheduleBluetoothAutoConnect() {
		cancelBluetoothAutoConnect();
		mHandler.postDelayed(mBluetoothAutoConnectRunnable,
				BLUETOOTH_AUTO_CONNECT_DELAY);
	}

	// ---------------------------------------
	// ----------- BroadcastReceiver ---------
	// ---------------------------------------

	private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mActive) {
				// Headset plug broadcasts carry state 1 when plugged; a missing intent or extra
				// reads as -1 and counts as unplugged.
				final int state = (intent != null) ? intent.getIntExtra("state", -1) : -1;
				final boolean connected = (state == 1);
				if (!connected) {
					// Falls back to the primary route only if the headset was in use or the route
					// is unknown, and never pulls audio away from Bluetooth SCO.
					if (mLastActiveRoute == ROUTE_HEADSET || mLastActiveRoute == -1) {
						if (getCurrentRoute() != ROUTE_BLUETOOTH_SCO) {
							setRoute(mPrimaryRoute);
						}
					}
				}
				scheduleRoutesUpdate();
			}
		}
	};

	private final BroadcastReceiver mBluetoothPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mActive) {
				final int state = (intent != null) ? intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1) : -1;
				// A connecting device counts as connected, so the route is kept while the link is
				// set up.
				final boolean connected = (state == BluetoothAdapter.STATE_CONNECTING || state == BluetoothAdapter.STATE_CONNECTED);
				if (!connected) {
					if (mLastActiveRoute == ROUTE_BLUETOOTH_SCO || mLastActiveRoute == ROUTE_BLUETOOTH_A2DP || mLastActiveRoute == -1) {
						if (getCurrentRoute() != ROUTE_HEADSET) {
							setRoute(mPrimaryRoute);
						}
					}
				}

				// With no SCO device left, releases the SCO link this class may have opened.
				if (mBluetoothHeadset == null || !mBluetoothHeadset.hasScoConnectedDevices()) {
					stopBluetoothSco();
				}

				scheduleRoutesUpdate();
			}
		}
	};

	// ---------------------------------------
	// ----------- Routes management ---------
	// ---------------------------------------

	public int getCurrentRoute() {
		// Reads the route back in fixed priority: speaker, SCO, A2DP, wired headset, else
		// earpiece; with a wired headset and A2DP both on, A2DP is reported.
		return mAudioManager.isSpeakerphoneOn() ?
			ROUTE_SPEAKER
			: mAudioManager.isBluetoothScoOn() ?
				ROUTE_BLUETOOTH_SCO
				: mAudioManager.isBluetoothA2dpOn() ?
					ROUTE_BLUETOOTH_A2DP
					: mAudioManager.isWiredHeadsetOn() ?
						ROUTE_HEADSET
						: ROUTE_EARPIECE;
	}

	/**
	 * With Bluetooth routing enabled, SCO plus a wired headset gives SCO alone and SCO without one
	 * gives speaker and SCO; with it disabled any Bluetooth device gives speaker only; without
	 * Bluetooth a headset gives headset only, else speaker and earpiece.
	 */
	public int[] getRoutesList() {
		if (mBluetoothRouteEnabled) {
			if (isBluetoothScoConnected()) {
				return isHeadsetConnected() ? ROUTES_LIST_BLUETOOTH_SCO_HEADSET : ROUTES_LIST_BLUETOOTH_SCO;
			} else if (isBluetoothA2dpConnected()) {
				return isHeadsetConnected() ? ROUTES_LIST_BLUETOOTH_A2DP_HEADSET : ROUTES_LIST_BLUETOOTH_A2DP;
			}
		} else {
			if (isBluetoothScoConnected() || isBluetoothA2dpConnected()) {
				return ROUTES_LIST_SPEAKER;
			}
		}
		return isHeadsetConnected() ? ROUTES_LIST_HEADSET : ROUTES_LIST_NORMAL;
	}

	/**
	 * Returns true when already on the route or after switching; false when inactive, not
	 * available or the device checks fail. Headset and earpiece get the same flags, so which of
	 * them plays is left to the system.
	 */
	public boolean setRoute(int route) {
		boolean result = false;

		if (mActive) {
			if (getCurrentRoute() == route) {
				result = true;
			} else {
				final int[] routesList = getRoutesList();
				final int availableRoutes = routesListToRoutes(routesList);
				if ((availableRoutes & route) != 0) {
					switch (route) {
						case ROUTE_BLUETOOTH_SCO: {
							// SCO needs the helper, platform support for SCO off call and a
							// connected headset-profile device.
							if (mBluetoothHeadset == null || !mAudioManager.isBluetoothScoAvailableOffCall() || !mBluetoothHeadset.hasScoConnectedDevices()) {
								return result;
							}

							mAudioManager.setSpeakerphoneOn(false);
							mAudioManager.setBluetoothScoOn(true);
							startBluetoothSco();
							break;
						}

						case ROUTE_BLUETOOTH_A2DP: {
							if (mBluetoothHeadset == null || !mBluetoothHeadset.hasA2dpConnectedDevices()) {
								return result;
							}

							mAudioManager.setBluetoothScoOn(false);
							mAudioManager.setSpeakerphoneOn(false);
							break;
						}

						case ROUTE_HEADSET:
						case ROUTE_EARPIECE: {
							mAudioManager.setBluetoothScoOn(false);
							mAudioManager.setSpeakerphoneOn(false);
							break;
						}

						case ROUTE_SPEAKER: {
							mAudioManager.setBluetoothScoOn(false);
							mAudioManager.setSpeakerphoneOn(true);
							break;
						}

						default:
							// A value that passes the availability test but is not a single known
							// flag, such as ROUTE_SPEAKER | ROUTE_EARPIECE, ends here and returns
							// false.
							Assert.ASSERT();
							return result;
					}

					// Fast polling confirms the new route and reports it to listeners quickly.
					scheduleRoutesUpdate();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Advances to the next entry of the current list, wrapping at the end; on the normal list
	 * {speaker, earpiece}, earpiece at index 1 goes back to speaker.
	 */
	public boolean setNextRoute() {
		boolean result = false;

		final int currentRoute = getCurrentRoute();
		final int[] routesList = getRoutesList();
		int availableRoutes = routesListToRoutes(routesList);

		int index = -1;
		for (int i = 0; i < routesList.length; ++i) {
			if (routesList[i] == currentRoute) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			result = (index < routesList.length - 1)
						? setRoute(routesList[index + 1])
						: setRoute(routesList[0]);
		} else {
			// If the current route is not in the list, tries the primary route first, then the
			// first entry.
			if ((mPrimaryRoute & availableRoutes) != 0 && setRoute(mPrimaryRoute)) {
				result = true;
			} else if (routesList.length > 0) {
				result = setRoute(routesList[0]);
			}
		}

		return result;
	}

	private boolean isBluetoothA2dpConnected() {
		// Connected if the proxy reports a device or AudioManager already routes to A2DP.
		return (mBluetoothHeadset != null && (mBluetoothHeadset.hasA2dpConnectedDevices() || mAudioManager.isBluetoothA2dpOn()));
	}

	private boolean isBluetoothScoConnected() {
		// Connected if a headset-profile device is present and SCO is usable off call, or SCO is
		// already on.
		return (mBluetoothHeadset != null
				&& ((mAudioManager.isBluetoothScoAvailableOffCall() && mBluetoothHeadset
				.hasScoConnectedDevices()) || mAudioManager.isBluetoothScoOn()));
	}

	private boolean isHeadsetConnected() {
		return mAudioManager.isWiredHeadsetOn();
	}

	private void updateRoutes() {
		final int availableRoutes = routesListToRoutes(getRoutesList());
		final int currentRoute = getCurrentRoute();

		// The current route left the available set, for example after an unplug, so move to
		// another.
		if ((availableRoutes & currentRoute) == 0) {
			setNextRoute();
		}
		// Records the route read before setNextRoute; a new route is recorded by the immediate
		// poll that setRoute schedules.
		mLastActiveRoute = currentRoute;

		// Schedules the switch only when SCO has just become available and is not already in use.
		if (mBluetoothRouteEnabled
				&& (mLastAvailableRoutes & ROUTE_BLUETOOTH_SCO) == 0
				&& (availableRoutes & ROUTE_BLUETOOTH_SCO) != 0
				&& (currentRoute != ROUTE_BLUETOOTH_SCO)) {
			scheduleBluetoothAutoConnect();
		} else if (!isBluetoothScoConnected()) {
			cancelBluetoothAutoConnect();
		}

		if (mLastAvailableRoutes != availableRoutes || mLastCurrentRoute != currentRoute) {
			mLastAvailableRoutes = availableRoutes;
			mLastCurrentRoute = currentRoute;
			for (final WeakReference<Listener> listenerRef : mListeners) {
				final Listener listener = listenerRef.get();
				if (listener != null) {
					listener.onRoutesUpdated(availableRoutes, currentRoute);
				}
			}
		}
	}
}

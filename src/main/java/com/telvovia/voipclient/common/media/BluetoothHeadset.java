/*
 * Reports whether a headset-profile (used for SCO) or A2DP Bluetooth device is connected.
 * createBluetoothHeadset returns a stub that reports none before Honeycomb, and otherwise an
 * implementation that asks the default adapter for both profile proxies. The proxies arrive
 * asynchronously through two listeners that hold the implementation weakly and store or clear its
 * proxy fields, so queries return false until a proxy connects and after destroy. destroy marks
 * the object and closes any proxies it holds; a proxy delivered later is closed by its listener
 * instead.
 */
package com.telvovia.voipclient.common.media;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.List;

public class BluetoothHeadset {
	public interface BluetoothHeadsetItf {
		public void destroy();

		public boolean hasScoConnectedDevices();

		public boolean hasA2dpConnectedDevices();
	}

	/**
	 * Profile proxies need API level Honeycomb or newer; older platforms get the stub.
	 */
	public static BluetoothHeadsetItf createBluetoothHeadset(Context context) {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			? new BluetoothHeadsetPostHonecombImpl(context)
			: new BluetoothHeadsetPreHonecombImpl(context);
	}

	/**
	 * Reports no devices, so callers see Bluetooth routes as unavailable unless AudioManager flags
	 * say otherwise.
	 */
	private static class BluetoothHeadsetPreHonecombImpl implements BluetoothHeadsetItf {
		public BluetoothHeadsetPreHonecombImpl(Context context) {
		}

		@Override
		public void destroy() {
		}

		@Override
		public boolean hasScoConnectedDevices() {
			return false;
		}

		@Override
		public boolean hasA2dpConnectedDevices() {
			return false;
		}
	}

	private static class BluetoothHeadsetPostHonecombImpl implements BluetoothHeadsetItf {
		/**
		 * Set by destroy; queries and listeners check it so no proxy is used or stored afterwards.
		 */
		private boolean mDestroyed = false;
		private BluetoothProfile mScoProfileProxy = null;
		private BluetoothProfile mA2dpProfileProxy = null;
		/**
		 * Null on devices without Bluetooth; then no proxies are requested and both queries stay
		 * false.
		 */
		private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		@SuppressLint("NewApi")
		public BluetoothHeadsetPostHonecombImpl(Context context) {
			// Two separate requests, each with its own listener, fill mScoProfileProxy and
			// mA2dpProfileProxy.
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.getProfileProxy(context.getApplicationContext(),
						new ScoBluetoothHeadsetPostHonecombImplListener(this),
						BluetoothProfile.HEADSET);
				mBluetoothAdapter.getProfileProxy(context.getApplicationContext(),
						new A2dpBluetoothHeadsetPostHonecombImplListener(this),
						BluetoothProfile.A2DP);
			}
		}

		@Override
		@SuppressLint("NewApi")
		public void destroy() {
			// Set first so a proxy delivered after this call is closed by its listener rather than
			// stored.
			mDestroyed = true;
			if (mBluetoothAdapter != null) {
				if (mScoProfileProxy != null) {
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mScoProfileProxy);
				}
				if (mA2dpProfileProxy != null) {
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProfileProxy);
				}
			}
		}

		@Override
		@SuppressLint("NewApi")
		public boolean hasScoConnectedDevices() {
			if (!mDestroyed && mScoProfileProxy != null) {
				// A null or empty device list counts as no device.
				final List<BluetoothDevice> bluetoothDevices = mScoProfileProxy.getConnectedDevices();
				if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		@SuppressLint("NewApi")
		public boolean hasA2dpConnectedDevices() {
			if (!mDestroyed && mA2dpProfileProxy != null) {
				final List<BluetoothDevice> bluetoothDevices = mA2dpProfileProxy.getConnectedDevices();
				if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
					return true;
				}
			}
			return false;
		}
	}

	private static class ScoBluetoothHeadsetPostHonecombImplListener implements BluetoothProfile.ServiceListener {
		/**
		 * Held weakly so the pending proxy request does not keep the implementation reachable.
		 */
		private WeakReference<BluetoothHeadsetPostHonecombImpl> mBluetoothHeadsetImpl = null;

		public ScoBluetoothHeadsetPostHonecombImplListener(BluetoothHeadsetPostHonecombImpl bluetoothHeadsetImpl) {
			mBluetoothHeadsetImpl = new WeakReference<BluetoothHeadsetPostHonecombImpl>(bluetoothHeadsetImpl);
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			final BluetoothHeadsetPostHonecombImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
			// Callbacks that arrive after the object is collected are ignored; after destroy the
			// delivered proxy is closed.
			if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
				bluetoothHeadsetImpl.mScoProfileProxy = proxy;
			} else if (bluetoothHeadsetImpl != null) {
				bluetoothHeadsetImpl.mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			final BluetoothHeadsetPostHonecombImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
			if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
				// Cleared on disconnect so queries report false until the service connects again.
				bluetoothHeadsetImpl.mScoProfileProxy = null;
			}
		}
	}

	private static class A2dpBluetoothHeadsetPostHonecombImplListener implements BluetoothProfile.ServiceListener {
		private WeakReference<BluetoothHeadsetPostHonecombImpl> mBluetoothHeadsetImpl = null;

		public A2dpBluetoothHeadsetPostHonecombImplListener(BluetoothHeadsetPostHonecombImpl bluetoothHeadsetImpl) {
			mBluetoothHeadsetImpl = new WeakReference<BluetoothHeadsetPostHonecombImpl>(bluetoothHeadsetImpl);
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			final BluetoothHeadsetPostHonecombImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
			// Same handling as the SCO listener, for the A2DP proxy.
			if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
				bluetoothHeadsetImpl.mA2dpProfileProxy = proxy;
			} else if (bluetoothHeadsetImpl != null) {
				bluetoothHeadsetImpl.mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			final BluetoothHeadsetPostHonecombImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
			if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
				bluetoothHeadsetImpl.mA2dpProfileProxy = null;
			}
		}
	}
}

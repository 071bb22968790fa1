/*
 * Carries general VoIP service events, such as engine start and stop, call state, errors, call
 * parameters, duration, audio routing and media player state, across a Binder boundary. A sender
 * uses a Proxy to turn each callback into a one-way transaction. The transaction holds the
 * interface token, then ints, a string, or a 1/0 presence flag followed by an object. A receiver
 * subclasses Stub, whose onTransact picks the callback by transaction code and reads arguments in
 * the order the Proxy wrote them. Write order, read order and code numbers must change together on
 * both sides.
 */
package com.telvovia.voipclient.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telvovia.voipclient.common.media.MediaPlayerState;

/*
*  Interface for receiving general VoIP service events.
* */
public interface IVoipClientEventListener extends IInterface {
	/*
	* Notification that the voip engine has started.
	* */
	public void onVoipEngineStarted() throws RemoteException;

	/*
	* Notification that the voip engine has stopped.
	* */
	public void onVoipEngineStopped() throws RemoteException;

	/*
	* Indicate the current call state
	* */
	public void onCallStateChanged(CallState state) throws RemoteException;

	/*
	* A message was received for the call.
	* */
	public void onCallMessage(String message) throws RemoteException;

	/*
	* Notification that DTMF has been sent.
	* */
	public void onDTMFSent() throws RemoteException;

	/*
	* Generic Error Notification.
	* */
	public void onError(int error) throws RemoteException;

	/*
	* Voip engine Error Notification.
	* */
	public void onVoipError(int error) throws RemoteException;

	/*
	* Current params of the ongoing call
	* */
	public void onCallParams(CallParams callParams) throws RemoteException;
	
	/*
	* Current call duration
	* */
	public void onCallDuration(int duration) throws RemoteException;

	/**
	 * Indicates audio route changes
	 */
	public void onAudioRouteChanged(int currentRoute, int availableRoutes) throws RemoteException;

	/*
	* Updates of media player state
	* */
	public void onMediaPlayerStateChanged(MediaPlayerState state) throws RemoteException;

	/**
	 * Receiver-side base class; a subclass implements the callbacks that onTransact dispatches to.
	 */
	public static abstract class Stub extends Binder implements IVoipClientEventListener {
		private static final String DESCRIPTOR = "com.telvovia.voipclient.common.service.IVoipClientEventListener";
		static final int TRANSACTION_onVoipEngineStarted = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onVoipEngineStopped = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onCallStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onCallMessage = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onDTMFSent = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onVoipError = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onCallParams = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onCallDuration = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onAudioRouteChanged = (IBinder.FIRST_CALL_TRANSACTION + 9);
		/**
		 * Codes run from FIRST_CALL_TRANSACTION + 0 to + 10 and identify the callback on the wire;
		 * both ends must agree on each number.
		 */
		static final int TRANSACTION_onMediaPlayerStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 10);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null in gives null out; a binder from this process resolves to its own Stub, and any
		 * other binder is wrapped in a Proxy.
		 */
		public static IVoipClientEventListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return ((IVoipClientEventListener)null);
			}
									
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);									
			if (((iface != null) && (iface instanceof IVoipClientEventListener))) {										
				return ((IVoipClientEventListener)iface);					
			}
										
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_onVoipEngineStarted : {
					data.enforceInterface(DESCRIPTOR);
					this.onVoipEngineStarted();
					return true;
				}

				case TRANSACTION_onVoipEngineStopped : {
					data.enforceInterface(DESCRIPTOR);
					this.onVoipEngineStopped();
					return true;
				}

				case TRANSACTION_onCallStateChanged : {
					data.enforceInterface(DESCRIPTOR);
					// A null CallState on the sender arrives as flag 0 and reaches the callback as
					// null.
					CallState state = null;
					if ( data.readInt() != 0 ) {
						state = CallState.CREATOR.createFromParcel(data);
					}
					this.onCallStateChanged(state);
					return true;
				}

				case TRANSACTION_onCallMessage : {
					data.enforceInterface(DESCRIPTOR);
					String message;
					// Parcel strings carry their own null marker, so a null message sent by the
					// Proxy is read back as null without an extra flag.
					message = data.readString();
					this.onCallMessage(message);
					return true;
				}

				case TRANSACTION_onDTMFSent : {
					data.enforceInterface(DESCRIPTOR);
					this.onDTMFSent();
					return true;
				}

				case TRANSACTION_onError : {
					data.enforceInterface(DESCRIPTOR);
					int error;
					// Error codes are passed through as plain ints; no range is checked here.
					error = data.readInt();
					this.onError(error);
					return true;
				}

				case TRANSACTION_onVoipError : {
					data.enforceInterface(DESCRIPTOR);
					int error;
					error = data.readInt();
					this.onVoipError(error);
					return true;
				}

				case TRANSACTION_onCallParams : {
					data.enforceInterface(DESCRIPTOR);
					CallParams params = null;
					if ( data.readInt() != 0 ) {
						params = CallParams.CREATOR.createFromParcel(data);
					}
					this.onCallParams(params);
					return true;
				}

				case TRANSACTION_onCallDuration : {
					data.enforceInterface(DESCRIPTOR);
					int duration;
					duration = data.readInt();
					this.onCallDuration(duration);
					return true;
				}

				case TRANSACTION_onAudioRouteChanged : {
					data.enforceInterface(DESCRIPTOR);
					int route;
					// The current route is read first and the available routes second, mirroring
					// the Proxy's write order; swapping either side would swap the two values seen
					// by the callback.
					route = data.readInt();
					int availableRoutes;
					availableRoutes = data.readInt();
					this.onAudioRouteChanged(route, availableRoutes);
					return true;
				}

				case TRANSACTION_onMediaPlayerStateChanged : {
					data.enforceInterface(DESCRIPTOR);
					MediaPlayerState state = null;
					if ( data.readInt() != 0) {
						// MediaPlayerState uses the same 1/0 presence scheme as CallState and
						// CallParams.
						state = MediaPlayerState.CREATOR.createFromParcel(data);
					}
					this.onMediaPlayerStateChanged(state);
					return true;
				}
			}
		
			// Lets the Binder base class handle codes this interface does not define.
			return super.onTransact(code, data, reply, flags);
		}				

		private static class Proxy implements IVoipClientEventListener {
			private IBinder mRemote;		
			
			Proxy(IBinder remote) {
				this.mRemote =  remote;
			}
						
			public IBinder asBinder() {				
				return mRemote;				
			}			

			public String getInterfaceDescriptor() {				
				return DESCRIPTOR;				
			}

			@Override
			public void onVoipEngineStarted() throws RemoteException {
				// Each Parcel is taken from the pool and recycled in finally, even if transact
				// throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onVoipEngineStarted, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onVoipEngineStopped() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onVoipEngineStopped, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCallStateChanged(CallState state) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( state != null ) {
						data.writeInt(1);
						state.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					// One-way with no reply Parcel, so the sender does not block until the
					// receiver's callback finishes.
					mRemote.transact(TRANSACTION_onCallStateChanged, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCallMessage(String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// No presence flag is written for the string, unlike the parcelable arguments.
					data.writeString(message);
					mRemote.transact(TRANSACTION_onCallMessage, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onDTMFSent() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onDTMFSent, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onError(int error) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(error);
					mRemote.transact(TRANSACTION_onError, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onVoipError(int error) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(error);
					mRemote.transact(TRANSACTION_onVoipError, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCallParams(CallParams callParams) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( callParams != null ) {
						data.writeInt(1);
						callParams.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onCallParams, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onCallDuration(int duration) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Duration is sent as a raw int, and its unit is whatever the caller passes.
					data.writeInt(duration);
					mRemote.transact(TRANSACTION_onCallDuration, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAudioRouteChanged(int route, int availableRoutes) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes route then availableRoutes, e.g. (2, 7) is read back by the Stub as
					// route 2 and availableRoutes 7.
					data.writeInt(route);
					data.writeInt(availableRoutes);
					mRemote.transact(TRANSACTION_onAudioRouteChanged, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onMediaPlayerStateChanged(MediaPlayerState state) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 followed by the state's fields, or 0 for null, to match the Stub's
					// readInt check.
					if ( state != null ) {
						data.writeInt(1);
						state.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onMediaPlayerStateChanged, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}

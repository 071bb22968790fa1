/*
 * Carries the VoIP service's commands from a client process to the service across a binder. A
 * client call goes into a Proxy method, which writes the interface token and the arguments into a
 * Parcel, sends it under that method's transaction code and blocks. On the service side
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the matching
 * abstract method and writes a success status. Listener methods pass binder objects that the
 * service can call back. CallData and CallParams travel behind a 1 or 0 presence flag, so a null
 * argument survives the trip.
 */
package com.telvovia.voipclient.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
*  Interface of the VoIP service: calls, audio routes, players and the listeners of its events.
* */
public interface IVoipClientService extends IInterface {
	/*
	* Registers a listener of the service's events.
	* */
	public void addListener(IVoipClientEventListener listener) throws RemoteException;

	/*
	* Unregisters a listener of the service's events.
	* */
	public void removeListener(IVoipClientEventListener listener) throws RemoteException;

	/*
	* Registers a listener of the conference events.
	* */
	public void addConferenceListener(IVoipClientConferenceEventListener listener) throws RemoteException;

	/*
	* Unregisters a listener of the conference events.
	* */
	public void removeConferenceListener(IVoipClientConferenceEventListener listener) throws RemoteException;

	/*
	* Asks for onVoipEngineStarted or onVoipEngineStopped.
	* */
	public void requestReadiness() throws RemoteException;

	/*
	* Asks for onCallStateChanged.
	* */
	public void requestCallState() throws RemoteException;

	/*
	* Asks for onCallParams.
	* */
	public void requestCallParams() throws RemoteException;

	/*
	* Asks for onCallDuration.
	* */
	public void requestCallDuration() throws RemoteException;

	/*
	* Asks for onAudioRouteChanged.
	* */
	public void requestAudioRoute() throws RemoteException;

	/*
	* Asks for onMediaPlayerStateChanged.
	* */
	public void requestMediaPlayerState() throws RemoteException;

	/*
	* Asks for the whole conference state through the conference listeners.
	* */
	public void requestConferenceStatus() throws RemoteException;

	/*
	* Starts a call; callData comes back in every call state of the call.
	* */
	public void startCall(String sipUrl, String baseUrl, boolean withAudio, String callingName, String callingNumber, CallData callData) throws RemoteException;

	/*
	* Ends the call.
	* */
	public void endCall() throws RemoteException;

	/*
	* Holds or resumes the call.
	* */
	public void holdCall(boolean hold) throws RemoteException;

	/*
	* Mutes or unmutes the microphone.
	* */
	public void muteCall(boolean mute) throws RemoteException;

	/*
	* Sends DTMF digits.
	* */
	public void sendDtmf(String dtmf) throws RemoteException;

	/*
	* Sends a real-time message of the call.
	* */
	public void sendMessage(String message) throws RemoteException;

	/*
	* Adds a media to the call.
	* */
	public void addMedia(int mediaType) throws RemoteException;

	/*
	* Removes a media from the call.
	* */
	public void removeMedia(int mediaType) throws RemoteException;

	/*
	* Applies call parameters.
	* */
	public void setCallParams(CallParams callParams) throws RemoteException;

	/*
	* Switches to the next audio route.
	* */
	public void toggleAudioRoute() throws RemoteException;

	/*
	* Sets the preferred audio route.
	* */
	public void setPrimaryAudioRoute(int route) throws RemoteException;

	/*
	* Shows the call notification that fits the call state.
	* */
	public void updateNotifications(boolean fromUi) throws RemoteException;

	/*
	* Plays a ringtone.
	* */
	public void startRingtonePlayer(int ringtoneType) throws RemoteException;

	/*
	* Stops the ringtone.
	* */
	public void stopRingtonePlayer() throws RemoteException;

	/*
	* Plays a recording.
	* */
	public void startMediaPlayer(String url) throws RemoteException;

	/*
	* Stops the recording.
	* */
	public void stopMediaPlayer() throws RemoteException;

	/*
	* Pauses the recording.
	* */
	public void pauseMediaPlayer() throws RemoteException;

	/*
	* Resumes the recording.
	* */
	public void resumeMediaPlayer() throws RemoteException;

	/*
	* Seeks the recording to the position in milliseconds.
	* */
	public void seekMediaPlayer(int msec) throws RemoteException;

	/**
	 * Receiving side, implemented by the service.
	 */
	public static abstract class Stub extends Binder implements IVoipClientService {
		/**
		 * Written first into every request and checked by enforceInterface on arrival; it is also
		 * the answer to INTERFACE_TRANSACTION. Both processes must use the same string, or every
		 * call is rejected.
		 */
		private static final String DESCRIPTOR = "com.telvovia.voipclient.common.service.IVoipClientService";
		/**
		 * Codes are assigned by position, so sender and receiver must share this order.
		 */
		static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_addConferenceListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_removeConferenceListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_requestReadiness = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_requestCallState = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_requestCallParams = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_requestCallDuration = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_requestAudioRoute = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_requestMediaPlayerState = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_requestConferenceStatus = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_startCall = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_endCall = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_holdCall = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_muteCall = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_sendDtmf = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_addMedia = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_removeMedia = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_setCallParams = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_toggleAudioRoute = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_setPrimaryAudioRoute = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_updateNotifications = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_startRingtonePlayer = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_stopRingtonePlayer = (IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_startMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 25);
		static final int TRANSACTION_stopMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 26);
		static final int TRANSACTION_pauseMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 27);
		static final int TRANSACTION_resumeMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 28);
		/**
		 * The last code is FIRST_CALL_TRANSACTION + 29, giving 30 codes. Adding a method after it
		 * keeps the earlier codes stable, while inserting one in the middle shifts every code that
		 * follows.
		 */
		static final int TRANSACTION_seekMediaPlayer = (IBinder.FIRST_CALL_TRANSACTION + 29);

		/**
		 * Registers this object under DESCRIPTOR, so queryLocalInterface in the same process finds
		 * it and asInterface returns it directly.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A local stub is returned as is; anything else is wrapped in a
		 * Proxy.
		 */
		public static IVoipClientService asInterface(IBinder obj) {
			if ((obj == null)) {
				return ((IVoipClientService)null);
			}
			// Only a binder living in this process returns an object here; a remote binder gives
			// null. The instanceof check keeps an object of another type, registered under the
			// same descriptor, from being cast.
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			// In the same process, calls reach the implementation directly without parcelling, so
			// the service gets the caller's own CallData and CallParams objects rather than
			// copies.
			if (((iface != null) && (iface instanceof IVoipClientService))) {
				return ((IVoipClientService)iface);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			// The stub is its own binder; Proxy.asBinder returns the remote binder instead.
			return this;
		}

		/**
		 * For calls from another process this runs on a binder pool thread, not the service's main
		 * thread, so implementations can be entered by several calls at once.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_addListener : {
					// Reads the token the Proxy wrote first and throws SecurityException if it
					// differs. This must come before any argument is read, because the arguments
					// follow the token in the Parcel.
					data.enforceInterface(DESCRIPTOR);
					// readStrongBinder gives null when the client passed a null listener, so
					// addListener must cope with null. Otherwise the listener interface's
					// asInterface turns the binder into an object the service can call.
					IVoipClientEventListener listener = IVoipClientEventListener.Stub.asInterface(data.readStrongBinder());
					this.addListener(listener);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_removeListener : {
					data.enforceInterface(DESCRIPTOR);
					// Only the binder crosses processes, so a listener is identified between
					// addListener and removeListener by its binder, not by the wrapper object
					// built here.
					IVoipClientEventListener listener = IVoipClientEventListener.Stub.asInterface(data.readStrongBinder());
					this.removeListener(listener);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_addConferenceListener : {
					data.enforceInterface(DESCRIPTOR);
					// Conference listeners take the same path through their own interface's
					// asInterface.
					IVoipClientConferenceEventListener listener = IVoipClientConferenceEventListener.Stub.asInterface(data.readStrongBinder());
					this.addConferenceListener(listener);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_removeConferenceListener : {
					data.enforceInterface(DESCRIPTOR);
					IVoipClientConferenceEventListener listener = IVoipClientConferenceEventListener.Stub.asInterface(data.readStrongBinder());
					this.removeConferenceListener(listener);
					reply.writeNoException();
					return true;
				}

				// Request transactions carry only the token and send back only the status. Any
				// answer the service produces has to go out through the registered listeners.
				case TRANSACTION_requestReadiness : {
					data.enforceInterface(DESCRIPTOR);
					this.requestReadiness();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestCallState : {
					data.enforceInterface(DESCRIPTOR);
					this.requestCallState();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestCallParams : {
					data.enforceInterface(DESCRIPTOR);
					this.requestCallParams();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestCallDuration : {
					data.enforceInterface(DESCRIPTOR);
					this.requestCallDuration();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestAudioRoute : {
					data.enforceInterface(DESCRIPTOR);
					this.requestAudioRoute();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestMediaPlayerState : {
					data.enforceInterface(DESCRIPTOR);
					this.requestMediaPlayerState();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_requestConferenceStatus : {
					data.enforceInterface(DESCRIPTOR);
					this.requestConferenceStatus();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_startCall : {
					data.enforceInterface(DESCRIPTOR);
					// Arguments are read in the exact order the Proxy writes them: sipUrl,
					// baseUrl, withAudio as an int, callingName, callingNumber, then the presence
					// flag of the call data.
					String sipUrl = data.readString();
					String baseUrl = data.readString();
					// Any nonzero int reads as true; the Proxy sends 1 or 0.
					boolean withAudio = (data.readInt() != 0);
					String callingName = data.readString();
					String callingNumber = data.readString();
					CallData callData = null;
					// A flag of 0 means the client passed null, and nothing more follows. Only a
					// flag of 1 is followed by the serialized payload that CallData's CREATOR
					// reads.
					if ( data.readInt() != 0 ) {
						callData = CallData.CREATOR.createFromParcel(data);
					}
					this.startCall(sipUrl, baseUrl, withAudio, callingName, callingNumber, callData);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_endCall : {
					data.enforceInterface(DESCRIPTOR);
					this.endCall();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_holdCall : {
					data.enforceInterface(DESCRIPTOR);
					// Nonzero means hold, 0 means resume.
					boolean hold = (data.readInt() != 0);
					this.holdCall(hold);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_muteCall : {
					data.enforceInterface(DESCRIPTOR);
					boolean mute = (data.readInt() != 0);
					this.muteCall(mute);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_sendDtmf : {
					data.enforceInterface(DESCRIPTOR);
					String dtmf = data.readString();
					this.sendDtmf(dtmf);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_sendMessage : {
					data.enforceInterface(DESCRIPTOR);
					String message = data.readString();
					this.sendMessage(message);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_addMedia : {
					data.enforceInterface(DESCRIPTOR);
					// The media type is passed on as a raw int with no range check in this method.
					int mediaType = data.readInt();
					this.addMedia(mediaType);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_removeMedia : {
					data.enforceInterface(DESCRIPTOR);
					int mediaType = data.readInt();
					this.removeMedia(mediaType);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_setCallParams : {
					data.enforceInterface(DESCRIPTOR);
					CallParams callParams = null;
					// Same presence flag as startCall: a client that passed null makes
					// setCallParams receive null. Otherwise a new CallParams is built from the
					// Parcel, so later changes to the caller's object do not reach the service.
					if ( data.readInt() != 0 ) {
						callParams = CallParams.CREATOR.createFromParcel(data);
					}
					this.setCallParams(callParams);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_toggleAudioRoute : {
					data.enforceInterface(DESCRIPTOR);
					this.toggleAudioRoute();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_setPrimaryAudioRoute : {
					data.enforceInterface(DESCRIPTOR);
					// The route value is passed through unchanged as a raw int.
					int route = data.readInt();
					this.setPrimaryAudioRoute(route);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_updateNotifications : {
					data.enforceInterface(DESCRIPTOR);
					// 1 from the Proxy becomes true; any other nonzero value does too.
					boolean fromUi = (data.readInt() != 0);
					this.updateNotifications(fromUi);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_startRingtonePlayer : {
					data.enforceInterface(DESCRIPTOR);
					// The ringtone type is passed on unchanged, with no check that it is a known
					// type.
					int ringtoneType = data.readInt();
					this.startRingtonePlayer(ringtoneType);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_stopRingtonePlayer : {
					data.enforceInterface(DESCRIPTOR);
					this.stopRingtonePlayer();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_startMediaPlayer : {
					data.enforceInterface(DESCRIPTOR);
					// readString gives null when the client sent null, so startMediaPlayer can
					// receive a null url.
					String url = data.readString();
					this.startMediaPlayer(url);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_stopMediaPlayer : {
					data.enforceInterface(DESCRIPTOR);
					this.stopMediaPlayer();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_pauseMediaPlayer : {
					data.enforceInterface(DESCRIPTOR);
					this.pauseMediaPlayer();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_resumeMediaPlayer : {
					data.enforceInterface(DESCRIPTOR);
					this.resumeMediaPlayer();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_seekMediaPlayer : {
					data.enforceInterface(DESCRIPTOR);
					// Passed through unchanged, so a negative position reaches seekMediaPlayer as
					// is.
					int msec = data.readInt();
					this.seekMediaPlayer(msec);
					reply.writeNoException();
					return true;
				}

			}
			// Codes not listed above go to Binder's default handling, which returns false for
			// codes it doesn't know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sending side. Calls are two-way: each returns once the service has handled it, and an
		 * exception the service wrote is thrown here.
		 */
		private static class Proxy implements IVoipClientService {
			/**
			 * The service's binder; every method below sends its transaction through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			/**
			 * Returns the remote binder, so writing this proxy into a Parcel hands over the
			 * service's binder and not the proxy object.
			 */
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Answered locally without a transaction.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void addListener(IVoipClientEventListener listener) throws RemoteException {
				// Both Parcels come from a pool. The finally block gives them back even when
				// transact throws, for instance a DeadObjectException after the service died.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The token has to come first, because enforceInterface on the receiving side
					// reads it before any argument.
					data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder, which the receiving side turns
					// back into null.
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					// Flags 0 make the call two-way: the calling thread blocks until the service's
					// onTransact has returned.
					mRemote.transact(TRANSACTION_addListener, data, reply, 0);
					// Rethrows an exception of a kind that Parcel can carry if the service wrote
					// one into the reply; after writeNoException it returns normally.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeListener(IVoipClientEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					mRemote.transact(TRANSACTION_removeListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addConferenceListener(IVoipClientConferenceEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					mRemote.transact(TRANSACTION_addConferenceListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeConferenceListener(IVoipClientConferenceEventListener listener) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					mRemote.transact(TRANSACTION_removeConferenceListener, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestReadiness() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Only the token is sent. The answer to a request does not come back here; it
					// arrives later through a registered listener.
					mRemote.transact(TRANSACTION_requestReadiness, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestCallState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_requestCallState, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestCallParams() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_requestCallParams, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestCallDuration() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_requestCallDuration, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestAudioRoute() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_requestAudioRoute, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestMediaPlayerState() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_requestMediaPlayerState, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestConferenceStatus() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_requestConferenceStatus, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startCall(String sipUrl, String baseUrl, boolean withAudio, String callingName, String callingNumber, CallData callData) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(sipUrl);
					data.writeString(baseUrl);
					// Booleans travel as 1 or 0, matching the receiving side's nonzero check.
					data.writeInt(withAudio ? 1 : 0);
					data.writeString(callingName);
					data.writeString(callingNumber);
					// A presence flag precedes the payload. CallData.writeToParcel writes its
					// Serializable, so the attached object and everything it references must be
					// serializable, or the write throws before anything is sent.
					if ( callData != null ) {
						data.writeInt(1);
						callData.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_startCall, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void endCall() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Carries no arguments; the order of endCall relative to other calls is only
					// the order in which they are sent.
					mRemote.transact(TRANSACTION_endCall, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void holdCall(boolean hold) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// hold true becomes 1, false becomes 0.
					data.writeInt(hold ? 1 : 0);
					mRemote.transact(TRANSACTION_holdCall, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void muteCall(boolean mute) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(mute ? 1 : 0);
					mRemote.transact(TRANSACTION_muteCall, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendDtmf(String dtmf) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The digit string is written as given; a null string arrives as null.
					data.writeString(dtmf);
					mRemote.transact(TRANSACTION_sendDtmf, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void sendMessage(String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(message);
					mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addMedia(int mediaType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The media type is sent as a raw int; addMedia and removeMedia use the same
					// encoding.
					data.writeInt(mediaType);
					mRemote.transact(TRANSACTION_addMedia, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void removeMedia(int mediaType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(mediaType);
					mRemote.transact(TRANSACTION_removeMedia, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setCallParams(CallParams callParams) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The presence flag lets null cross processes; with 1, the seven fields follow
					// in the order CallParams.writeToParcel defines.
					if ( callParams != null ) {
						data.writeInt(1);
						callParams.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_setCallParams, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void toggleAudioRoute() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_toggleAudioRoute, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setPrimaryAudioRoute(int route) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The route is sent as a raw int with no check on this side.
					data.writeInt(route);
					mRemote.transact(TRANSACTION_setPrimaryAudioRoute, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void updateNotifications(boolean fromUi) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// fromUi travels as 1 or 0.
					data.writeInt(fromUi ? 1 : 0);
					mRemote.transact(TRANSACTION_updateNotifications, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startRingtonePlayer(int ringtoneType) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The ringtone type is sent unchanged as an int.
					data.writeInt(ringtoneType);
					mRemote.transact(TRANSACTION_startRingtonePlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopRingtonePlayer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stopRingtonePlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startMediaPlayer(String url) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The url is written as given, so a null url arrives as null.
					data.writeString(url);
					mRemote.transact(TRANSACTION_startMediaPlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void stopMediaPlayer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_stopMediaPlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void pauseMediaPlayer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_pauseMediaPlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void resumeMediaPlayer() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_resumeMediaPlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void seekMediaPlayer(int msec) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The position in milliseconds is written as an int; values outside the
					// recording's length are not checked on this side.
					data.writeInt(msec);
					mRemote.transact(TRANSACTION_seekMediaPlayer, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}
	}
}

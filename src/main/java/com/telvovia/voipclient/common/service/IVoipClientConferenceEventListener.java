/*
 * Carries conference events across a Binder boundary, from a sender holding a Proxy to a receiver
 * that subclasses Stub and implements the callbacks. On the sending side, each Proxy method writes
 * the interface token into a Parcel. Object arguments go in as a 1/0 presence int followed by the
 * object's fields, and the time shift goes in as a raw long. The Parcel is then sent under a fixed
 * transaction code as a one-way call. Stub.onTransact maps each code back to one callback and
 * reads the Parcel in the same order the Proxy wrote it. Adding a callback therefore means a new
 * code plus matching write and read steps.
 */
package com.telvovia.voipclient.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.telvovia.voipclient.common.conference.Attendee;
import com.telvovia.voipclient.common.conference.Attendees;
import com.telvovia.voipclient.common.conference.Conference;
import com.telvovia.voipclient.common.conference.Groups;

/*
*  Interface for receiving conference related events from the VoIP service.
* */
public interface IVoipClientConferenceEventListener extends IInterface {
	/*
	* Called when the conference is created
	* */
	public void onConferenceCreated (Conference conf) throws RemoteException;

	/*
	* Conference properties are updated
	* */
	public void onConferenceUpdated (Conference conf) throws RemoteException;

	/*
	* Notification that attendees update is started
	* */
	public void onAttendeesUpdateStarted() throws RemoteException;

	/*
	* Attendees list is updated
	* */
	public void onAttendeesUpdate (Attendees attendees) throws RemoteException;

	/*
	* Attendees update finished
	* */
	public void onAttendeesUpdateFinished() throws RemoteException;

	/*
	* A new attendee was added to the list
	* */
	public void onAttendeeAdded (Attendee attendee) throws RemoteException;

	/*
	* Attendee properties are updated
	* */
	public void onAttendeeUpdated (Attendee attendee) throws RemoteException;

	/*
	* An attendee is removed from the conference
	* */
	public void onAttendeeRemoved (Attendee attendee) throws RemoteException;

	/*
	* Something has changed in groups
	* */
	public void onGroupsUpdated (Groups groups) throws RemoteException;

	/*
	* Server time shift is changed
	* */
	public void onServerTimeShiftChanged (long timeShift) throws RemoteException;

	/*
	* Indicates a change in the active speakers list
	* */
	public void onActiveSpeakersUpdate (ActiveSpeakers activeSpeakers) throws RemoteException;

	/**
	 * Receiver-side base class: a subclass supplies the callback bodies, and the Binder layer
	 * calls onTransact for each incoming event.
	 */
	public static abstract class Stub extends Binder implements IVoipClientConferenceEventListener {
		/**
		 * The token written by the Proxy and checked by enforceInterface must equal this string,
		 * so both ends must use the same value.
		 */
		private static final String DESCRIPTOR = "com.telvovia.voipclient.common.service.IVoipClientConferenceEventListener";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and form the wire protocol; renumbering or
		 * reordering them makes a peer built with the old numbers land in the wrong callback.
		 */
		static final int TRANSACTION_onConferenceCreated = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onConferenceUpdated = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onAttendeesUpdateStarted = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onAttendeesUpdate = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onAttendeesUpdateFinished = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onAttendeeAdded = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onAttendeeUpdated = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onAttendeeRemoved = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onGroupsUpdated = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onServerTimeShiftChanged = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_onActiveSpeakersUpdate = (IBinder.FIRST_CALL_TRANSACTION + 10);

		/**
		 * Registering the interface here is what lets queryLocalInterface in asInterface return
		 * this very object when caller and receiver share a process.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local Stub itself when it lives in this process (no
		 * marshalling), and otherwise a Proxy wrapping the remote binder.
		 */
		public static IVoipClientConferenceEventListener asInterface(IBinder obj) {					
			if ((obj == null)) {
				return ((IVoipClientConferenceEventListener)null);
			}
									
			// The instanceof check guards against a local interface registered under this
			// descriptor that does not implement this type; such a binder falls through to a
			// Proxy.
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);									
			if (((iface != null) && (iface instanceof IVoipClientConferenceEventListener))) {										
				return ((IVoipClientConferenceEventListener)iface);					
			}
										
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Returns true for every code handled here; unknown codes go to Binder's default handling.
		 * No case writes to reply, since all Proxy calls are one-way.
		 */
		@Override 
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {			
			switch (code) {
				// Answers the standard descriptor query, which is the only case that writes to
				// reply.
				case INTERFACE_TRANSACTION: {				
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_onConferenceCreated : {
					// Throws if the Parcel's leading token does not match DESCRIPTOR, so a Parcel
					// built for another interface never reaches a callback.
					data.enforceInterface(DESCRIPTOR);
					Conference conference;
					// Reads the presence flag written by the Proxy: 0 means the sender passed
					// null, and any nonzero value means the object's fields follow. For example,
					// onConferenceCreated(null) arrives as token, 0 and yields conference = null.
					if ( data.readInt() != 0 ) {
						conference = Conference.CREATOR.createFromParcel(data);
					} else {
						conference = null;
					}
					this.onConferenceCreated(conference);
					return true;
				}


				case TRANSACTION_onConferenceUpdated : {
					data.enforceInterface(DESCRIPTOR);
					Conference conference;
					if ( data.readInt() != 0 ) {
						conference = Conference.CREATOR.createFromParcel(data);
					} else {
						conference = null;
					}
					this.onConferenceUpdated(conference);
					return true;
				}

				// Marker events with no arguments; the Parcel carries only the token.
				case TRANSACTION_onAttendeesUpdateStarted : {
					data.enforceInterface(DESCRIPTOR);
					this.onAttendeesUpdateStarted();
					return true;
				}

				case TRANSACTION_onAttendeesUpdate : {
					data.enforceInterface(DESCRIPTOR);
					Attendees attendees;
					if ( data.readInt() != 0 ) {
					    // Attendees is rebuilt through its CREATOR, which must read fields in the
					    // same order Attendees.writeToParcel wrote them.
					    attendees = Attendees.CREATOR.createFromParcel(data);
					} else {
					    attendees = null;
					}
					this.onAttendeesUpdate(attendees);
					return true;
				}

				case TRANSACTION_onAttendeesUpdateFinished : {
					data.enforceInterface(DESCRIPTOR);
					this.onAttendeesUpdateFinished();
					return true;
				}

				case TRANSACTION_onAttendeeAdded : {
					data.enforceInterface(DESCRIPTOR);
					Attendee attendee;
					if ( data.readInt() != 0 ) {
					    // Added, updated and removed attendees share the same layout and differ
					    // only by transaction code.
					    attendee = Attendee.CREATOR.createFromParcel(data);
					} else {
					    attendee = null;
					}
					this.onAttendeeAdded(attendee);
					return true;
				}

				case TRANSACTION_onAttendeeUpdated : {
					data.enforceInterface(DESCRIPTOR);
					Attendee attendee;
					if ( data.readInt() != 0 ) {
					    attendee = Attendee.CREATOR.createFromParcel(data);
					} else {
					    attendee = null;
					}
					this.onAttendeeUpdated(attendee);
					return true;
				}

				case TRANSACTION_onAttendeeRemoved : {
					data.enforceInterface(DESCRIPTOR);
					Attendee attendee;
					if ( data.readInt() != 0 ) {
					    attendee = Attendee.CREATOR.createFromParcel(data);
					} else {
					    attendee = null;
					}
					this.onAttendeeRemoved(attendee);
					return true;
				}

				case TRANSACTION_onGroupsUpdated : {
					data.enforceInterface(DESCRIPTOR);
					Groups groups;
					if ( data.readInt() != 0 ) {
					    groups = Groups.CREATOR.createFromParcel(data);
					} else {
					    groups = null;
					}
					this.onGroupsUpdated(groups);
					return true;
				}

				case TRANSACTION_onServerTimeShiftChanged : {
					data.enforceInterface(DESCRIPTOR);
					long timeShift;
					// The time shift is sent as a bare long with no presence flag, because a
					// primitive cannot be null.
					timeShift = data.readLong();
					this.onServerTimeShiftChanged(timeShift);
					return true;
				}

				case TRANSACTION_onActiveSpeakersUpdate : {
					data.enforceInterface(DESCRIPTOR);
					// Starting from null and assigning only when the flag is nonzero gives the
					// same result as the explicit else branches above.
					ActiveSpeakers activeSpeakers = null;
					if ( data.readInt() != 0 ) {
					    activeSpeakers = ActiveSpeakers.CREATOR.createFromParcel(data);
					}
					this.onActiveSpeakersUpdate(activeSpeakers);
					return true;
				}
			}
		
			return super.onTransact(code, data, reply, flags);
		}				

		private static class Proxy implements IVoipClientConferenceEventListener {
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
			public void onConferenceCreated(Conference conf) throws RemoteException {
				// Parcels come from a pool; the finally block returns this one even when transact
				// throws.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Writes 1 followed by the fields for a real object and 0 for null, which is
					// exactly what the Stub's readInt check expects.
					if ( conf != null ) {
						data.writeInt(1);
						conf.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					// FLAG_ONEWAY with a null reply means the call returns without waiting for the
					// receiver to run the callback, so the sender gets no result or exception from
					// the callback body.
					mRemote.transact(TRANSACTION_onConferenceCreated, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onConferenceUpdated(Conference conf) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( conf != null ) {
						data.writeInt(1);
						conf.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onConferenceUpdated, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAttendeesUpdateStarted() throws RemoteException {
				// No payload beyond the token, matching the Stub cases that call the callback
				// without reading anything.
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onAttendeesUpdateStarted, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAttendeesUpdate(Attendees attendees) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( attendees != null ) {
						data.writeInt(1);
						attendees.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onAttendeesUpdate, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAttendeesUpdateFinished() throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_onAttendeesUpdateFinished, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAttendeeAdded(Attendee attendee) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( attendee != null ) {
						data.writeInt(1);
						attendee.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onAttendeeAdded, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAttendeeUpdated(Attendee attendee) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( attendee != null ) {
						data.writeInt(1);
						attendee.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onAttendeeUpdated, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onAttendeeRemoved(Attendee attendee) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( attendee != null ) {
						data.writeInt(1);
						attendee.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onAttendeeRemoved, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onGroupsUpdated(Groups groups) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if ( groups != null ) {
						data.writeInt(1);
						groups.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onGroupsUpdated, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onServerTimeShiftChanged(long timeShift) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Must stay a plain long to match the Stub's readLong; adding a presence flag
					// here would shift the read.
					data.writeLong(timeShift);
					mRemote.transact(TRANSACTION_onServerTimeShiftChanged, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}

			@Override
			public void onActiveSpeakersUpdate(ActiveSpeakers activeSpeakers) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// ActiveSpeakers uses the same 1/0 presence scheme as the other object
					// arguments.
					if ( activeSpeakers != null ) {
						data.writeInt(1);
						activeSpeakers.writeToParcel(data, 0);
					} else {
					    data.writeInt(0);
					}
					mRemote.transact(TRANSACTION_onActiveSpeakersUpdate, data, null, Binder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}

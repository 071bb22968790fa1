/*
 * Defines a two-call binder interface for fetching and clearing the service's log lines. In the
 * client, Proxy writes the interface token, sends the transaction code and reads back the status
 * and, for getLogs, a string list. In the service, Stub.onTransact checks the token, calls the
 * implementation and writes the result in the same layout. asInterface decides which side a caller
 * talks to.
 */
package com.telvovia.voipclient.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/*
*  Interface of the logs service: the collected log lines.
* */
public interface ILogsService extends IInterface {
	/*
	* Collected log lines, newest first; null when the service is gone.
	* */
	public List<String> getLogs() throws RemoteException;

	/*
	* Clears the collected log lines.
	* */
	public void clearLogs() throws RemoteException;

	public static abstract class Stub extends Binder implements ILogsService {
		private static final String DESCRIPTOR = "com.telvovia.voipclient.common.service.ILogsService";
		/**
		 * Codes follow declaration order, so both processes must be built from the same method
		 * order.
		 */
		static final int TRANSACTION_getLogs = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_clearLogs = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from this process yields the stub itself, so calls
		 * skip Parcels; any other binder gets a Proxy.
		 */
		public static ILogsService asInterface(IBinder obj) {
			if ((obj == null)) {
				return ((ILogsService)null);
			}
			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (((iface != null) && (iface instanceof ILogsService))) {
				return ((ILogsService)iface);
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
				// Answers a descriptor query without checking a token.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_getLogs : {
					// Throws SecurityException if the token the Proxy wrote first differs from
					// DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					List<String> result = this.getLogs();
					reply.writeNoException();
					reply.writeStringList(result);
					return true;
				}

				case TRANSACTION_clearLogs : {
					data.enforceInterface(DESCRIPTOR);
					this.clearLogs();
					reply.writeNoException();
					return true;
				}
			}
			// Codes not listed go to Binder's default handling, which returns false for codes it
			// doesn't know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Two-way calls: each waits for the reply and rethrows an exception the service wrote.
		 */
		private static class Proxy implements ILogsService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public List<String> getLogs() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getLogs, data, reply, 0);
					reply.readException();
					// Gives null when the service wrote a null list, otherwise a new ArrayList.
					return reply.createStringArrayList();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void clearLogs() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_clearLogs, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}

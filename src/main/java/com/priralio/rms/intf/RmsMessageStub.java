/*
 * Server-side Binder for IRmsMessage that registers its descriptor in the constructor and answers
 * transaction code 1 by reading a string, passing it to the subclass's getMessageId and replying
 * with a no-exception marker followed by the int.
 */
package com.priralio.rms.intf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RmsMessageStub extends Binder
	implements IRmsMessage
{
	public RmsMessageStub()
	{
		attachInterface(this, "com.priralio.rms.intf.IRmsMessage");
	}

	public IBinder asBinder()
	{
		return this;
	}

	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		throws RemoteException {
		boolean ret = true;
		switch (code) {
		// Descriptor query, answered with the same name that attachInterface registered.
		case INTERFACE_TRANSACTION:
			reply.writeString("com.priralio.rms.intf.IRmsMessage");
			break;
		case 1: 
			// Rejects parcels whose caller wrote a different interface token.
			data.enforceInterface("com.priralio.rms.intf.IRmsMessage");
			String msg = data.readString();
			int id = getMessageId(msg);
			reply.writeNoException();
			reply.writeInt(id);
			break;
		default:
			// Any other code falls back to Binder's built-in handling.
			ret = super.onTransact(code, data, reply, flags);
		}
		return ret;
	}
}

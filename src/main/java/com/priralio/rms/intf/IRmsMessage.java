/*
 * Binder interface that maps a message string to an integer id.
 */
package com.priralio.rms.intf;

import android.os.IInterface;

public abstract interface IRmsMessage extends IInterface
{
	public abstract int getMessageId(String message);
}

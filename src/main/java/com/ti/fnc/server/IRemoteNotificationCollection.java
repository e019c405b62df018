/*
 * Remote indexed collection of notifications; item hands back an exported IRemoteNotification stub
 * for the given index.
 */
package com.ti.fnc.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteNotificationCollection extends Remote {
	public int getCount() throws RemoteException;

	public IRemoteNotification item(int index) throws RemoteException;
}

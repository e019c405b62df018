/*
 * Remote RMI view of one notification: property access by integer key, download and execution,
 * listener registration, authentication and status queries. Each method declares RemoteException
 * so a caller in another JVM can drive it through a stub. RemoteNotification implements it by
 * forwarding to an isus INotification.
 */
package com.ti.fnc.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteNotification extends Remote {
	/**
	 * @return The value as a string.
	 */
	public String getProperty(int np) throws RemoteException;

	public void setProperty(int np, String value) throws RemoteException;

	public boolean download(String destinationDirectory, boolean bRemoveAfterInstall) throws RemoteException;

	public boolean downloadAndExecute(boolean bRemoveAfterInstall) throws RemoteException;

	public void execute() throws RemoteException;

	public void cancelDownload() throws RemoteException;

	public void addUpdateListener(IRemoteUpdateEvents updateEvents) throws RemoteException;

	public void removeUpdateListener(IRemoteUpdateEvents updateEvents) throws RemoteException;

	public long authenticate(String[][] userParams, StringBuffer authErrorMsg) throws RemoteException;

	public String[][] getAuthenticationParameters() throws RemoteException;

	public int fileSynchronization(String FileServerURL, boolean isPersistent) throws RemoteException;

	public boolean isNextUse() throws RemoteException;

	public boolean isUpdate() throws RemoteException;

	public boolean isMessage() throws RemoteException;
}

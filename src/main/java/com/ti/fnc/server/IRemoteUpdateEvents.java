/*
 * Remote callback interface for download and install progress. RemoteNotification wraps each
 * registered instance in an IUpdateEvents adapter that forwards the six callbacks over RMI.
 */
package com.ti.fnc.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteUpdateEvents extends Remote {
	public boolean OnDownloadBegin() throws RemoteException;

	public boolean OnDownloadProgress(int downloadSize, int downloaded, int percentage) throws RemoteException;

	public boolean OnDownloadComplete() throws RemoteException;

	public boolean OnDownloadError(String errorDescription) throws RemoteException;

	public boolean OnInstallStart() throws RemoteException;

	public boolean OnInstallEnd(int exitCode) throws RemoteException;
}

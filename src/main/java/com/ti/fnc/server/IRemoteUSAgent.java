/*
 * Remote contract of the update agent that USAgentServer exports on loopback and binds in the RMI
 * registry under its instance ID. Each method mirrors an IUSAgent method and declares
 * RemoteException. getNotificationCollection and showNotifications also pass an
 * UpdateServiceException from the agent through to the remote caller. The collection comes back as
 * a remote object, so notifications can be read and driven from the client's JVM.
 */
package com.ti.fnc.server;

import isus.UpdateServiceException;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteUSAgent extends Remote {
	public void setIntervalElapse(String productCode, long seconds) throws RemoteException;

	public String getDatabaseDir() throws RemoteException;

	public String getValue(String section, String key) throws RemoteException;

	public void setValue(String section, String key, String value) throws RemoteException;

	public String getNotificationServerURL(String productCode) throws RemoteException;

	public void setNotificationServerURL(String productCode, String url) throws RemoteException;

	public void register(String productName, String productVersion, String productCode, String type, String installDir) throws RemoteException;

	public void unRegister(String productCode, String productType) throws RemoteException;
	
	public void setActiveInstance(String productCode, String productType) throws RemoteException;	

	public boolean isConnectedToNotificationServer(String productCode) throws RemoteException;

	/**
	 * Each call creates and exports a new collection on the server, which stays exported until the
	 * agent's dispose.
	 */
	public IRemoteNotificationCollection getNotificationCollection(String productCode) throws UpdateServiceException, RemoteException;

	public boolean showNotifications(String productCode, int showDelay) throws UpdateServiceException, RemoteException;

	public void setProductBaseDir(String directory) throws RemoteException;
	
	public void setCentralHome(String directory) throws RemoteException;
	
	public void dispose() throws RemoteException;
	
	public boolean hasIntervalElapsed(String productCode) throws RemoteException;
	
	public long getIntervalElapse(String productCode) throws RemoteException;
	
	int setUserID(String userId) throws RemoteException;
	
	String getUserID() throws RemoteException;
}

/*
 * Runs the update agent as an RMI server. main exports a USAgentServer wrapping a new isus USAgent
 * on loopback sockets, binds its stub in the RMI registry under the instance ID from the first
 * argument, and prints OK. Each remote method forwards to the agent, except
 * getNotificationCollection, which also exports the returned collection and keeps it. dispose
 * unbinds the name, force-unexports this object, then disposes every collection handed out.
 */
package com.ti.fnc.server;

import isus.IUSAgent;
import isus.USAgent;
import isus.UpdateServiceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

public class USAgentServer implements IRemoteUSAgent {
	/**
	 * Package-visible loopback factory. Passing it to exportObject and createRegistry keeps both
	 * the agent and any registry created here off other interfaces.
	 */
	static final RMIServerSocketFactory LOOPBACK_SOCKETS = new RMIServerSocketFactory() {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	};

	/**
	 * Name under which the stub is bound in main and unbound in dispose.
	 */
	private final String instanceID;
	private final IUSAgent delegate;
	/**
	 * Collections exported by getNotificationCollection. Entries are only added, so each stays
	 * referenced until dispose walks the list.
	 */
	private final Vector<RemoteNotificationCollection> garbage = new Vector<RemoteNotificationCollection>(1);
	
	private USAgentServer(String instanceID) {
		this.instanceID = instanceID;
		this.delegate = new USAgent();
	}
	
	public String getInstanceID() {
		return this.instanceID;
	}
	
	public String getDatabaseDir() {
		return delegate.getDatabaseDir();
	}
	
	public long getIntervalElapse(String productCode) {
		return delegate.getIntervalElapse(productCode);
	}

	public IRemoteNotificationCollection getNotificationCollection(String productCode) throws UpdateServiceException {
		RemoteNotificationCollection remote = new RemoteNotificationCollection(delegate.getNotificationCollection(productCode));
		garbage.add(remote);
		
		try {
			return (IRemoteNotificationCollection)UnicastRemoteObject.exportObject(remote, 0, null, LOOPBACK_SOCKETS);
		} catch (RemoteException e) {
			// The export's RemoteException becomes an UpdateServiceException with the original as
			// its cause, matching the checked exception this method declares.
			UpdateServiceException e2 = new UpdateServiceException("Unexpected error.");
			
			e2.initCause(e);
			
			throw e2;
		}
	}
	
	public String getNotificationServerURL(String productCode) {
		return delegate.getNotificationServerURL(productCode);
	}
	
	public String getUserID() {
		return delegate.getUserID();
	}
	
	public String getValue(String integratorGuidStr, String key) {
		return delegate.getValue(integratorGuidStr, key);
	}
	
	public boolean hasIntervalElapsed(String productCode) {
		return delegate.hasIntervalElapsed(productCode);
	}
	
	public boolean isConnectedToNotificationServer(String productCode) {
		return delegate.isConnectedToNotificationServer(productCode);
	}
	
	public void register(String productName, String productVersion,	String productCode, String prodInstType, String productPath) {
		delegate.register(productName, productVersion, productCode, prodInstType, productPath);
	}
	
	public void setActiveInstance(String productCode, String prodInstType) {
		delegate.setActiveInstance(productCode, prodInstType);
	}
	
	public void setCentralHome(String path) {
		delegate.setCentralHome(path);
	}
	
	public void setIntervalElapse(String productCode, long seconds) {
		delegate.setIntervalElapse(productCode, seconds);
	}
	
	public void setNotificationServerURL(String productCode, String url) {
		delegate.setNotificationServerURL(productCode, url);
	}
	
	public void setProductBaseDir(String dir) {
		delegate.setProductBaseDir(dir);
	}
	
	public int setUserID(String userID) {
		return delegate.setUserID(userID);
	}
	
	public void setValue(String integratorGuidStr, String key, String value) {
		delegate.setValue(integratorGuidStr, key, value);
	}
	
	public boolean showNotifications(String productCode, int initialDelay) throws UpdateServiceException {
		return delegate.showNotifications(productCode, initialDelay);
	}
	
	public void unRegister(String productCode, String prodInstType) {
		delegate.unRegister(productCode, prodInstType);
	}
	
	public void dispose() {
		try {
			// getRegistry targets the registry on the local host at the default port. A registry
			// that does not answer, or a name that is not bound, is ignored.
			LocateRegistry.getRegistry().unbind(getInstanceID());
		} catch (RemoteException e) {
		} catch (NotBoundException e) {
		}
		
		try {
			// true unexports even while calls are in progress.
			UnicastRemoteObject.unexportObject(this, true);
		} catch (NoSuchObjectException e) {
		}
		
		for (RemoteNotificationCollection obj : garbage) {
			obj.dispose();
		}		
	}
	
	public static void main(String[] args) throws Exception {
		// Only when unset, the hostname written into stubs is set to the loopback address, so
		// clients reach this server through loopback.
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", InetAddress.getLoopbackAddress().getHostAddress());
		}
		
		// args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException before
		// anything is exported.
		USAgentServer server = new USAgentServer(args[0]);
		IRemoteUSAgent stub = (IRemoteUSAgent)UnicastRemoteObject.exportObject(server, 0, null, LOOPBACK_SOCKETS);
		Registry registry = LocateRegistry.getRegistry();
		
		try {
			// rebind replaces any stub already under this ID. Any RemoteException, as when no
			// registry answers on the default port, leads to creating a registry in this JVM bound
			// to loopback and binding there instead.
			registry.rebind(server.getInstanceID(), stub);
		} catch (RemoteException e) {
			registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT, null, LOOPBACK_SOCKETS);
			registry.rebind(server.getInstanceID(), stub);
		}
		
		// we are done with registering the instance.
		System.out.println("OK");		
	}
}

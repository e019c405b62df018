/*
 * Forwards an isus INotificationCollection over RMI. Each item call exports a fresh
 * RemoteNotification on a loopback-only socket and remembers it, so dispose can unexport those
 * notifications together with the collection itself.
 */
package com.ti.fnc.server;

import isus.INotificationCollection;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Vector;

public class RemoteNotificationCollection implements IRemoteNotificationCollection {
	/**
	 * Server sockets are bound to the loopback address, so exported notifications accept
	 * connections only from the same host. A backlog of 0 makes ServerSocket use its default.
	 */
	private static final RMIServerSocketFactory LOOPBACK_SOCKETS = new RMIServerSocketFactory() {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
	};

	private final INotificationCollection delegate;
	private final Collection<RemoteNotification> garbage = new Vector<RemoteNotification>();
	
	public RemoteNotificationCollection(INotificationCollection delegate) {
		this.delegate = delegate;
	}

	@Override
	public int getCount() {
		return delegate.getCount();
	}

	@Override
	public IRemoteNotification item(int index) {
		// Repeated calls with the same index create separate remote objects. Each is added to
		// garbage before export, even one whose export then fails; its dispose ignores the
		// resulting NoSuchObjectException.
		RemoteNotification remote = new RemoteNotification(delegate.item(index));
		garbage.add(remote);
		
		try {
			// Port 0 lets RMI pick a free port, and the null client factory means default client
			// sockets.
			return (IRemoteNotification)UnicastRemoteObject.exportObject(remote, 0, null, LOOPBACK_SOCKETS);
		} catch (RemoteException e) {
			throw getRuntimeException(e);
		}
	}
	
	public void dispose() {
		try {
			UnicastRemoteObject.unexportObject(this, false);
		} catch (NoSuchObjectException e) {
		}
		
		for (RemoteNotification obj : garbage) {
			obj.dispose();
		}
	}
	
	private RuntimeException getRuntimeException(RemoteException e) {
		Throwable cause = e.getCause();
		
		if (cause instanceof RuntimeException) {
			return (RuntimeException)cause;
		}
		
		if (cause == null) {
			cause = e;
		}

		return new UndeclaredThrowableException(cause);
	}	
}

/*
 * Adapts an isus INotification to the RMI interface by forwarding each call. Integer property keys
 * are translated to NotificationProperty values through a static table filled once at class load.
 * Remote listeners are wrapped in an inner adapter that turns RemoteException into unchecked
 * exceptions, because the IUpdateEvents methods it implements declare no checked exceptions. A
 * per-instance map keeps one adapter per remote listener, so removal hands the delegate the same
 * wrapper it was given.
 */
package com.ti.fnc.server;

import static isus.NotificationProperty.*;

import isus.INotification;
import isus.IUpdateEvents;
import isus.NotificationProperty;

import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

public class RemoteNotification implements IRemoteNotification {
	/**
	 * Maps each property's intValue to the property. A later register with the same intValue
	 * replaces the earlier entry.
	 */
	private final static Map<Integer, NotificationProperty> props = new HashMap<Integer, NotificationProperty>();

	static {
		register(NP_TITLE);
		register(NP_DOWNLOAD_URL);
		register(NP_PRODUCT_CODE);
		register(NP_PRODUCT_VERSION);
		register(NP_ID);
		register(NP_PRODUCT_NAME);
		register(NP_DOWNLOAD_SIZE);
		register(NP_COMMAND_LINE);
		register(NP_TARGETDIR);
		register(NP_ADDITIONAL_INFO_URL);
		register(NP_DESCRIPTION);
		register(NP_CATEGORY);
		register(NP_LOCAL_FILENAME);
		register(NP_BASKET_PRIORITY);
		register(NP_BASKETABLE);
		register(NP_INSTALL_PACKAGE_TYPE);
		register(NP_AUTHENTICATION_REQUIRED);
		register(NP_INSTALL_INSTRUCTIONS);
		register(NP_TYPE);
		register(NP_AUTHENTICATION_QUESTION);
		register(NP_AUTHENTICATION_NOT_ENTITLED_MSG);
		register(NP_AUTHENTICATION_INFO_URL);
		register(NP_CALLOUT_URL);
		register(NP_SECURITY_TYPE);
		register(NP_SECURITY_SIGNATURE);
		register(NP_START_DATE);
		register(NP_EXPIRE_DATE);
		register(NP_NEW);
		register(NP_HIDDEN);
		register(NP_SECONDARY_URL);
		register(NP_DOWNLOAD_TYPE);
		register(NP_DBVERSION_ID);
		register(NP_PRODUCT_DISPLAY_NAME);
		register(NP_ELEVATION_REQUIRED);
		register(NP_CALLOUT_TEMP);
	}

	private final INotification delegate;
	/**
	 * When listeners arrive as RMI stubs, stubs for the same remote object compare equal, so one
	 * client listener maps to one wrapper.
	 */
	private final Map<IRemoteUpdateEvents, IUpdateEvents> updateEvents = new HashMap<IRemoteUpdateEvents, IUpdateEvents>(1);

	public RemoteNotification(INotification delegate) {
		this.delegate = delegate;
	}

	@Override
	public void addUpdateListener(IRemoteUpdateEvents remote) {
		// Reusing the wrapper gives the delegate the same listener object on every add for this
		// remote, though the delegate's add is still called each time.
		IUpdateEvents wrapper = updateEvents.get(remote);
		if (wrapper == null) {
			wrapper = new UpdateEvents(remote);
			updateEvents.put(remote, wrapper);
		}

		delegate.addUpdateListener(wrapper);
	}

	@Override
	public long authenticate(String[][] userParams, StringBuffer authErrorMsg) {
		return delegate.authenticate(userParams, authErrorMsg);
	}

	@Override
	public void cancelDownload() {
		delegate.cancelDownload();
	}
	
	@Override
	public boolean download(String destinationDirectory, boolean bRemoveAfterInstall) {
		return delegate.download(destinationDirectory, bRemoveAfterInstall);
	}
	
	@Override
	public boolean downloadAndExecute(boolean bRemoveAfterInstall) {
		return delegate.downloadAndExecute(bRemoveAfterInstall);
	}
	
	@Override
	public void execute() {
		delegate.execute();
	}
	
	@Override
	public int fileSynchronization(String FileServerURL, boolean isPersistent) {
		return delegate.fileSynchronization(FileServerURL, isPersistent);
	}
	
	@Override
	public String[][] getAuthenticationParameters() {
		return delegate.getAuthenticationParameters();
	}
	
	@Override
	public String getProperty(int np) {
		// A key not in the table maps to null, which is passed to the delegate as is.
		return delegate.getProperty(getNotificationProperty(np));
	}
	
	@Override
	public boolean isMessage() {
		return delegate.isMessage();
	}

	@Override
	public boolean isNextUse() {
		return delegate.isNextUse();
	}

	@Override
	public boolean isUpdate() {
		return delegate.isUpdate();
	}
	
	@Override
	public void removeUpdateListener(IRemoteUpdateEvents remote) {
		// Removing from the map first means a second remove, or one for a listener never added,
		// does nothing.
		IUpdateEvents wrapper = updateEvents.remove(remote);
		
		if (wrapper != null) {
			delegate.removeUpdateListener(wrapper);
		}
	}
	
	@Override
	public void setProperty(int np, String value) {
		delegate.setProperty(getNotificationProperty(np), value);
	}
	
	public void dispose() {
		try {
			// With false, the object is not unexported while remote calls are still running. The
			// NoSuchObjectException for an object that is not exported is ignored, so dispose may
			// run more than once.
			UnicastRemoteObject.unexportObject(this, false);
		} catch (NoSuchObjectException e) {
		}
	}

	private static void register(NotificationProperty np) {
		props.put(np.intValue(), np);
	}

	private static NotificationProperty getNotificationProperty(int key) {
		return props.get(key);
	}
	
	/**
	 * Presents a remote listener as a local IUpdateEvents; each callback forwards its arguments
	 * and returns the remote result.
	 */
	private class UpdateEvents implements IUpdateEvents {
		private final IRemoteUpdateEvents delegate;
		
		public UpdateEvents(IRemoteUpdateEvents delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public boolean OnDownloadBegin() {
			try {
				return delegate.OnDownloadBegin();
			} catch (RemoteException e) {
				throw getRuntimeException(e);
			}
		}

		@Override
		public boolean OnDownloadComplete() {
			try {
				return delegate.OnDownloadComplete();
			} catch (RemoteException e) {
				throw getRuntimeException(e);
			}
		}

		@Override
		public boolean OnDownloadError(String errorDescription) {
			try {
				return delegate.OnDownloadError(errorDescription);
			} catch (RemoteException e) {
				throw getRuntimeException(e);
			}
		}

		@Override
		public boolean OnDownloadProgress(int downloadSize, int downloaded, int percentage) {
			try {
				return delegate.OnDownloadProgress(downloadSize, downloaded, percentage);
			} catch (RemoteException e) {
				throw getRuntimeException(e);
			}
		}

		@Override
		public boolean OnInstallEnd(int exitCode) {
			try {
				return delegate.OnInstallEnd(exitCode);
			} catch (RemoteException e) {
				throw getRuntimeException(e);
			}
		}

		@Override
		public boolean OnInstallStart() {
			try {
				return delegate.OnInstallStart();
			} catch (RemoteException e) {
				throw getRuntimeException(e);
			}
		}
		
		/**
		 * An unchecked cause is rethrown as is. Any other cause, or the RemoteException itself
		 * when there is no cause, is wrapped in UndeclaredThrowableException. For example, a cause
		 * of IllegalStateException is thrown directly, while a cause of IOException becomes
		 * UndeclaredThrowableException(IOException).
		 */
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
}

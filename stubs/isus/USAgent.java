// Stand-in for the update-service agent library: see README.md.
// It keeps its values in a properties file and reads notifications from a properties feed;
// the notification server and the agent's window are not rebuilt.
package isus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class USAgent implements IUSAgent {
	private static final String AGENT = "USAgent";
	private static final String[] INSTANCE_KEYS = { "ProductName", "ProductVersion", "InstallDir" };

	private String centralHome = new File(System.getProperty("user.home"), ".usagent").getPath();
	String productBaseDir;

	public String getDatabaseDir() {
		return new File(centralHome, "database").getPath();
	}

	public void setCentralHome(String directory) {
		centralHome = directory;
	}

	public void setProductBaseDir(String directory) {
		productBaseDir = directory;
	}

	public synchronized String getValue(String section, String key) {
		return load().getProperty(section + "." + key);
	}

	public synchronized void setValue(String section, String key, String value) {
		Properties values = load();

		if (value == null) {
			values.remove(section + "." + key);
		} else {
			values.setProperty(section + "." + key, value);
		}

		File file = getValuesFile();

		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				values.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot store " + file, e);
		}
	}

	public String getNotificationServerURL(String productCode) {
		return getValue(productCode, "NotificationServerURL");
	}

	public void setNotificationServerURL(String productCode, String url) {
		setValue(productCode, "NotificationServerURL", url);
	}

	public long getIntervalElapse(String productCode) {
		String seconds = getValue(productCode, "IntervalElapse");
		return seconds == null ? 0 : Long.parseLong(seconds);
	}

	public void setIntervalElapse(String productCode, long seconds) {
		setValue(productCode, "IntervalElapse", String.valueOf(seconds));
	}

	public boolean hasIntervalElapsed(String productCode) {
		String lastCheck = getValue(productCode, "LastCheck");
		return lastCheck == null || System.currentTimeMillis() - Long.parseLong(lastCheck) >= getIntervalElapse(productCode) * 1000;
	}

	public String getUserID() {
		return getValue(AGENT, "UserID");
	}

	public int setUserID(String userId) {
		setValue(AGENT, "UserID", userId);
		return 0;
	}

	public synchronized void register(String productName, String productVersion, String productCode, String type, String installDir) {
		String[] values = { productName, productVersion, installDir };

		for (int i = 0; i < INSTANCE_KEYS.length; i++) {
			setValue(productCode, type + "." + INSTANCE_KEYS[i], values[i]);
		}

		if (getValue(productCode, "ActiveInstance") == null) {
			setActiveInstance(productCode, type);
		}
	}

	public synchronized void unRegister(String productCode, String productType) {
		for (String key : INSTANCE_KEYS) {
			setValue(productCode, productType + "." + key, null);
		}

		if (productType.equals(getValue(productCode, "ActiveInstance"))) {
			setActiveInstance(productCode, null);
		}
	}

	public void setActiveInstance(String productCode, String productType) {
		setValue(productCode, "ActiveInstance", productType);
	}

	public boolean isConnectedToNotificationServer(String productCode) {
		try {
			new URL(getNotificationServerURL(productCode)).openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public INotificationCollection getNotificationCollection(String productCode) throws UpdateServiceException {
		String active = getValue(productCode, "ActiveInstance");

		if (active == null || getValue(productCode, active + "." + INSTANCE_KEYS[0]) == null) {
			throw new UpdateServiceException("No active instance of product " + productCode + " is registered.");
		}

		Map<Integer, Notification> feed = new TreeMap<Integer, Notification>();

		try {
			Properties properties = read(new URL(getNotificationServerURL(productCode)).openStream());

			for (String name : properties.stringPropertyNames()) {
				int dot = name.indexOf('.');
				Integer n = Integer.valueOf(name.substring(0, dot));

				Notification notification = feed.get(n);

				if (notification == null) {
					notification = new Notification(this);
					notification.setProperty(NotificationProperty.NP_PRODUCT_CODE, productCode);
					feed.put(n, notification);
				}

				notification.setProperty(NotificationProperty.valueOf(name.substring(dot + 1)), properties.getProperty(name));
			}
		} catch (Exception e) {
			UpdateServiceException e2 = new UpdateServiceException("Cannot read the notifications of product " + productCode + ": " + e);
			e2.initCause(e);
			throw e2;
		}

		setValue(productCode, "LastCheck", String.valueOf(System.currentTimeMillis()));

		final List<INotification> notifications = new ArrayList<INotification>(feed.values());

		return new INotificationCollection() {
			@Override
			public int getCount() {
				return notifications.size();
			}

			@Override
			public INotification item(int index) {
				return notifications.get(index);
			}
		};
	}

	public boolean showNotifications(String productCode, int showDelay) throws UpdateServiceException {
		INotificationCollection notifications = getNotificationCollection(productCode);

		try {
			Thread.sleep(showDelay * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		for (int i = 0; i < notifications.getCount(); i++) {
			System.out.println(notifications.item(i).getProperty(NotificationProperty.NP_TITLE));
		}

		return notifications.getCount() > 0;
	}

	private File getValuesFile() {
		return new File(getDatabaseDir(), "values.properties");
	}

	private Properties load() {
		File file = getValuesFile();

		if (!file.exists()) {
			return new Properties();
		}

		try {
			return read(new FileInputStream(file));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	private static Properties read(InputStream in) throws IOException {
		Properties properties = new Properties();

		try {
			properties.load(in);
		} finally {
			in.close();
		}

		return properties;
	}
}

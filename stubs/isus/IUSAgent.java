// Stand-in for the update-service agent library: see README.md.
package isus;

public interface IUSAgent {
	public void setIntervalElapse(String productCode, long seconds);

	public String getDatabaseDir();

	public String getValue(String section, String key);

	public void setValue(String section, String key, String value);

	public String getNotificationServerURL(String productCode);

	public void setNotificationServerURL(String productCode, String url);

	public void register(String productName, String productVersion, String productCode, String type, String installDir);

	public void unRegister(String productCode, String productType);

	public void setActiveInstance(String productCode, String productType);

	public boolean isConnectedToNotificationServer(String productCode);

	public INotificationCollection getNotificationCollection(String productCode) throws UpdateServiceException;

	public boolean showNotifications(String productCode, int showDelay) throws UpdateServiceException;

	public void setProductBaseDir(String directory);

	public void setCentralHome(String directory);

	public boolean hasIntervalElapsed(String productCode);

	public long getIntervalElapse(String productCode);

	public int setUserID(String userId);

	public String getUserID();
}

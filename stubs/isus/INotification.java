// Stand-in for the update-service agent library: see README.md.
package isus;

public interface INotification {
	public String getProperty(NotificationProperty np);

	public void setProperty(NotificationProperty np, String value);

	public boolean download(String destinationDirectory, boolean bRemoveAfterInstall);

	public boolean downloadAndExecute(boolean bRemoveAfterInstall);

	public void execute();

	public void cancelDownload();

	public void addUpdateListener(IUpdateEvents updateEvents);

	public void removeUpdateListener(IUpdateEvents updateEvents);

	public long authenticate(String[][] userParams, StringBuffer authErrorMsg);

	public String[][] getAuthenticationParameters();

	public int fileSynchronization(String FileServerURL, boolean isPersistent);

	public boolean isNextUse();

	public boolean isUpdate();

	public boolean isMessage();
}

// Stand-in for the update-service agent library: see README.md.
package isus;

public interface INotificationCollection {
	public int getCount();

	public INotification item(int index);
}

// Stand-in for the update-service agent library: see README.md.
// Its entitlement server is not rebuilt: authenticate always refuses.
package isus;

import static isus.NotificationProperty.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class Notification implements INotification {
	private final Map<NotificationProperty, String> properties = new EnumMap<NotificationProperty, String>(NotificationProperty.class);
	private final Set<IUpdateEvents> listeners = new CopyOnWriteArraySet<IUpdateEvents>();
	private final USAgent agent;
	private volatile boolean cancelled;
	private boolean removeAfterInstall;

	Notification(USAgent agent) {
		this.agent = agent;
	}

	public String getProperty(NotificationProperty np) {
		return properties.get(np);
	}

	public void setProperty(NotificationProperty np, String value) {
		properties.put(np, value);
	}

	public boolean isUpdate() {
		return "update".equals(getProperty(NP_TYPE));
	}

	public boolean isMessage() {
		return "message".equals(getProperty(NP_TYPE));
	}

	public boolean isNextUse() {
		return "nextuse".equals(getProperty(NP_TYPE));
	}

	public void addUpdateListener(IUpdateEvents updateEvents) {
		listeners.add(updateEvents);
	}

	public void removeUpdateListener(IUpdateEvents updateEvents) {
		listeners.remove(updateEvents);
	}

	public boolean download(String destinationDirectory, boolean bRemoveAfterInstall) {
		cancelled = false;
		removeAfterInstall = bRemoveAfterInstall;

		for (IUpdateEvents listener : listeners) {
			listener.OnDownloadBegin();
		}

		try {
			setProperty(NP_LOCAL_FILENAME, copy(getProperty(NP_DOWNLOAD_URL), destinationDirectory, true).getPath());
		} catch (IOException e) {
			for (IUpdateEvents listener : listeners) {
				listener.OnDownloadError(e.toString());
			}

			return false;
		}

		for (IUpdateEvents listener : listeners) {
			listener.OnDownloadComplete();
		}

		return true;
	}

	public void cancelDownload() {
		cancelled = true;
	}

	public void execute() {
		File file = new File(getProperty(NP_LOCAL_FILENAME));
		int exitCode;

		for (IUpdateEvents listener : listeners) {
			listener.OnInstallStart();
		}

		try {
			exitCode = new ProcessBuilder(getProperty(NP_COMMAND_LINE).split(" ")).directory(file.getParentFile()).inheritIO().start().waitFor();
		} catch (Exception e) {
			exitCode = -1;
		}

		for (IUpdateEvents listener : listeners) {
			listener.OnInstallEnd(exitCode);
		}

		if (removeAfterInstall) {
			file.delete();
		}
	}

	public boolean downloadAndExecute(boolean bRemoveAfterInstall) {
		boolean downloaded = download(agent.productBaseDir, bRemoveAfterInstall);

		if (downloaded) {
			execute();
		}

		return downloaded;
	}

	public String[][] getAuthenticationParameters() {
		String question = getProperty(NP_AUTHENTICATION_QUESTION);
		return question == null ? new String[0][] : new String[][] { { question, "" } };
	}

	public long authenticate(String[][] userParams, StringBuffer authErrorMsg) {
		authErrorMsg.append(getProperty(NP_AUTHENTICATION_NOT_ENTITLED_MSG));
		return 1;
	}

	public int fileSynchronization(String FileServerURL, boolean isPersistent) {
		try {
			copy(FileServerURL, getProperty(NP_TARGETDIR), false);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	/**
	 * Copies the file at the URL into the directory under its own name, reporting its progress
	 * and stopping on cancelDownload when it is a download.
	 * A partial file is removed.
	 */
	private File copy(String url, String directory, boolean progress) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		InputStream in = connection.getInputStream();
		int size = connection.getContentLength();
		File file = new File(directory, new File(connection.getURL().getPath()).getName());

		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int downloaded = 0;

				for (int n; (n = in.read(buffer)) >= 0;) {
					out.write(buffer, 0, n);
					downloaded += n;

					if (progress) {
						for (IUpdateEvents listener : listeners) {
							listener.OnDownloadProgress(size, downloaded, size > 0 ? (int)(downloaded * 100L / size) : 0);
						}

						if (cancelled) {
							throw new IOException("The download was cancelled.");
						}
					}
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			in.close();
		}

		return file;
	}
}

// Stand-in for the update-service agent library: see README.md.
package isus;

public interface IUpdateEvents {
	public boolean OnDownloadBegin();

	public boolean OnDownloadProgress(int downloadSize, int downloaded, int percentage);

	public boolean OnDownloadComplete();

	public boolean OnDownloadError(String errorDescription);

	public boolean OnInstallStart();

	public boolean OnInstallEnd(int exitCode);
}

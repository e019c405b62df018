// Stand-in for the update-service agent library: see README.md.
package isus;

public class UpdateServiceException extends Exception {
	public UpdateServiceException(String message) {
		super(message);
	}
}

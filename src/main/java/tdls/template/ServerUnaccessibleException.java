package tdls.template;

/**
 *	<p>
 *	This class is merely a shorthand for an Exception that would
 *	occur due to a failure to access the server from which the template
 *	is served.
 *	</p>
 */
public class ServerUnaccessibleException extends Exception {

	/**
	 *	Constructor for empty exception.
	 */
	public ServerUnaccessibleException() {
		// This is a checked exception. WWInlineInputStream.read catches it when
		// Template.getFileStream fails.
		super();
	}

	/**
	 *	Constructor with short message String.
	 *	@param message		Error message.
	 */
	public ServerUnaccessibleException(String message) {
		super(message);
	}

}

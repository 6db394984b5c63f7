package tdls.utils;

/**
 * A checked exception that carries only a message, passed to Exception.
 */
public class PropertyLoadException extends Exception {

	public PropertyLoadException(String s) {
		super(s);
	}
}

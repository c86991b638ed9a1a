/*
 * Stand-in for LiveConnect's JSException, which the browser's Java Plug-in supplied: not part of the applet.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1l;

	public JSException(String message) {
		super(message);
	}
}

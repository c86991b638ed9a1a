/*
 * Stand-in for LiveConnect's JSObject, which the browser's Java Plug-in supplied: not part of the applet.
 * Only what the applet calls. The page that holds an applet is its AppletContext; where that page
 * is a JSObject (the viewer stand-in in stubs/standin), it is the applet's window.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		Object page = applet.getAppletContext();
		if(!(page instanceof JSObject))
			throw new JSException("No page holds the applet");
		return (JSObject)page;
	}

	/**
	 * The real JSObject also has eval, setMember and removeMember.
	 */
	public abstract Object call(String methodName, Object[] args) throws JSException;

	public abstract Object getMember(String name) throws JSException;
}

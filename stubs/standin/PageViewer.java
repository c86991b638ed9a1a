/*
 * Stand-in for the browser with the Java Plug-in, and for the page that embeds the applet: not part of the applet.
 * Start: PageViewer <page-url> [name=value ...] [document.cookie=value]
 * The page url is the applet's document and code base, the name=value pairs are its <param>s.
 * The viewer is the applet's stub and context and the page's window (JSObject.getWindow gives it);
 * the page's functions return null. It calls init() and start() and shows the applet in a window.
 * Each line on standard input is a page-script call into the applet: a public method and its
 * String arguments, e.g. "setLabel folder.png Inbox"; what the call returns is printed.
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import netscape.javascript.JSObject;

import org.pelvirex.web.applet.upload.FolderUpload;

public class PageViewer extends JSObject implements AppletStub, AppletContext {

	private final URL page;
	private final Map<String, String> params;
	private final String cookie;
	private Applet applet;

	public PageViewer(URL page, Map<String, String> params, String cookie) {
		this.page = page;
		this.params = params;
		this.cookie = cookie;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		String cookie = "";
		for(int i=1; i<args.length; i++){
			int pos = args[i].indexOf("=");
			String name = args[i].substring(0, pos);
			if(name.equals("document.cookie"))cookie = args[i].substring(pos+1);
			else params.put(name, args[i].substring(pos+1));
		}
		FolderUpload applet = new FolderUpload();
		new PageViewer(new URL(args[0]), params, cookie).load(applet);
		Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setSize(300, 100);
		frame.setVisible(true);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null){
			String[] words = line.trim().split("\\s+");
			Object[] callArgs = new Object[words.length-1];
			System.arraycopy(words, 1, callArgs, 0, callArgs.length);
			Method method = null;
			for(Method m : FolderUpload.class.getMethods()){
				Class<?>[] types = m.getParameterTypes();
				boolean strings = m.getName().equals(words[0]) && types.length == callArgs.length;
				for(int i=0; strings && i<types.length; i++)strings = types[i] == String.class;
				if(strings)method = m;
			}
			try{
				if(method == null)System.out.println("No page call: " + line);
				else System.out.println(line + " -> " + method.invoke(applet, callArgs));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/** Hands the applet this page, as the plug-in does, and starts it. */
	public void load(Applet applet) {
		this.applet = applet;
		applet.setStub(this);
		applet.init();
		applet.start();
	}

	// the page's window
	public Object call(String methodName, Object[] args) {
		return null;
	}

	public Object getMember(String name) {
		if(!name.equals("document"))return null;
		return new JSObject(){
			public Object call(String methodName, Object[] args) {
				return null;
			}
			public Object getMember(String name) {
				return name.equals("cookie") ? cookie : null;
			}
		};
	}

	// AppletStub
	public boolean isActive() {
		// Always true here, while a real plug-in answers false before start() and after stop().
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return page;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Null here, unlike a browser, which loads the image.
	 */
	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		// Any name gives this applet here, while a real context gives null for an unknown name.
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}
}

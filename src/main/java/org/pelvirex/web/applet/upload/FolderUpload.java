/*
 * Shows a drop label inside a web page and uploads files or folders dropped on it to a server
 * service. Each drop is collected into the shared filesByRelPath map, keyed by a path relative to
 * the dropped item. An UploadTask worker then posts them, with form values parsed from the
 * serviceMethod parameter, to a URL built from the server and serviceClass parameters, and clears
 * the map when it finishes. Progress, results, errors and UI events are reported to page
 * JavaScript functions whose names come from applet parameters. init must run first, since it
 * builds the label and the parameter layout that every upload uses.
 */
package org.pelvirex.web.applet.upload;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Acts as the listener for its own drop target, for property changes from its upload worker, and
 * for mouse events on both the applet and its label.
 */
public class FolderUpload extends Applet implements DropTargetListener,
		PropertyChangeListener, MouseListener {

	private static final long serialVersionUID = 5l;
	
	private JLabel dropLabel;
	private final StringBuffer dropDisplayPaneContent = new StringBuffer("");
	private DropTarget dropTarget;
	
	/**
	 * Holds the files of the current drop. Top-level files are keyed by their bare name and folder
	 * contents by "folder/sub/file". The first entry for a key wins, and later duplicates are
	 * skipped.
	 */
	private final Map filesByRelPath = new HashMap();
	/**
	 * Stays null when the page window cannot be obtained, and callJS then does nothing.
	 */
	private JSObject window = null;
	
	private String folderIcon;
	private String folderName;
	private String svcMethod;
	private String svcClass;
	private String folderSelectIcon;
	private String folderUploadIcon;
	private String cookie;
	/**
	 * Replaced on every upload by uploadFiles; cancel relies on it having been assigned.
	 */
	private UploadTask task;
	private String svcURLStr;
	/**
	 * True only when the throttle parameter is exactly "true". It adds a 50 ms sleep to each
	 * progress update and is passed on to the poster.
	 */
	private boolean throttle = false;
	private boolean acceptMultiple = false;
	/**
	 * Index of the File or List slot in params, or -1 until doInit finds one.
	 */
	private int fileParamIdx = -1;
	
	/**
	 * Holds one entry per comma-separated type in serviceMethod. The file slot is nulled, and
	 * every other slot holds the paramN applet value if given, otherwise the type name itself.
	 */
	private String[] params;

	/**
	 * Guards against onError being entered again while it is already reporting an error.
	 */
	private boolean handlingError = false;

	private Font fontNormal;

	private Font fontOver;
	
	private Font fontSelect;
	
	/**
	 * Last "percent:note" pair sent to the page, so identical progress updates are not repeated.
	 */
	private String lastDisplay = "";

	private String id;

	/**
	 * Suppresses error reporting in fromTransferable after cancel; it is reset at each drop and at
	 * the start of each upload.
	 */
	private boolean cancelled = false;

	/**
	 * Catches every Throwable, so a failed doInit only prints a trace and leaves the applet partly
	 * set up, possibly without a label.
	 */
	public void init() {
		try{
			doInit();
		}catch(Throwable t){
			System.err.println("Error initializing");
			t.printStackTrace();
		}
	}
	
	protected void doInit() throws MalformedURLException{
		
		try{
			// Page scripting is optional; on failure window stays null and every JS callback
			// becomes a no-op.
			window = JSObject.getWindow(this);
		}catch(JSException e){
			this.onError("Cannot get a reference to the container window", e);
		}
		
		if(super.getParameter("bgcolor") != null)
			setBackground(FolderUpload.colorFromString(super.getParameter("bgcolor"), Color.WHITE));
		
		throttle = (super.getParameter("throttle") != null) && (super.getParameter("throttle").equals("true"));
		
		debug("Version: 5");
		
		addMouseListener(this);
		
		id = getParameter("id");
		debug("Applet ID: " + id);
		setLayout(new BorderLayout());
		
		String base = this.getDocumentBase().toString();
		if(!base.endsWith("/")){
			base = base.substring(0,base.lastIndexOf("/"));
		}
		
		// fails with MalformedURLException if the document base is not a valid URL
		new URL(base);
		
		svcClass = getRequiredParameter("serviceClass");
		svcMethod = getRequiredParameter("serviceMethod");

		
		// get and check parameters
		int pos = svcMethod.indexOf("(");
		if(pos == -1)
			throw new IllegalArgumentException("Expected svcMethod parameter in format someMethod([ParamTypeA,..,][File,List<File>,File[]][,ParamType1..])."+
					"  Instead had: "+svcMethod);
		int endPos = svcMethod.indexOf(")", pos);
		if(endPos == -1)
			throw new IllegalArgumentException("Expected svcMethod parameter in format someMethod([ParamTypeA,..,][File,List<File>,File[]][,ParamType1..])."+
					"  Instead had: "+svcMethod);
		
		params = svcMethod.substring(pos+1, endPos).split(",");
		if(params.length==0)
			throw new IllegalArgumentException("Expected svcMethod parameter in format someMethod([ParamTypeA,..,][File,List<File>,File[]][,ParamType1..])."+
					"  Instead had: "+svcMethod);
		// look for file parameter
		boolean found = false;
		// Matching is exact and untrimmed, so an entry must be the bare text "File" or "List". If
		// both kinds appear, the last one decides fileParamIdx, while acceptMultiple stays true
		// once any List is seen.
		for(int i=0; i<params.length; i++){
			String param = params[i];
			
			if(param.equals("File")){
				found = true;
				fileParamIdx = i;
				params[i] = null;
			}else if(param.equals("List")){
				found = true;
				acceptMultiple = true;
				fileParamIdx = i;
				params[i] = null;
			}else if(param.equals("File[]")){
				throw new IllegalArgumentException("File arrays are not supported.  Please change method to List.");
			}else{
				String t = getParameter("param"+i);
				if(t!=null){
					debug("Using value for param"+i+": "+t+" ("+param+")");
					params[i] = t;
				}
			}
		}
		
		if(!found)throw new IllegalArgumentException("Expected svcMethod parameter to contain atleast one parameter of File, List<File> or File[].  Is: "+svcMethod);
		
		folderName = getRequiredParameter("folderName");
		
		// Icon names are resolved later as class resources through createImageIcon, not against
		// the code base.
		folderIcon = getParameter("folderIcon", "folder-closed.png");
		System.out.println("folderIcon: "+folderIcon);
		System.out.println("base: "+this.getCodeBase()+" given: "+
				getParameter("folderIcon", "/images/icons/folder-closed.png") + " resolved: "+
				folderIcon);
		folderSelectIcon = getParameter("folderSelectIcon", "folder.png");
		folderUploadIcon = getParameter("folderUploadIcon", "folder-sel.png");
		
		svcURLStr = getParameter("server", getDocumentBase().toString());
		while(svcURLStr.endsWith("/")){
			svcURLStr = svcURLStr.substring(0,svcURLStr.length()-1);
		}
		
		try {
			URL svcURL  = new URL(new URL(svcURLStr),"/svc/" + svcClass);
			svcURLStr = svcURL.toString();
			debug("created serviceURL: " + svcURLStr);
			// Font.decode reads strings like "Arial-BOLDITALIC-12" as family, style and size.
			fontNormal = Font.decode(getParameter("font", "Arial-12"));
			fontOver = Font.decode(getParameter("fontOver", "Arial-BOLDITALIC-12"));
			fontSelect = Font.decode(getParameter("fontOver", "Arial-BOLD-12"));
			prevFont = fontNormal;
			dropLabel = new JLabel();
			dropLabel.setFont(fontNormal);
			dropLabel.setForeground(FolderUpload.colorFromString(getParameter("color", "blue")));
			// Sets the initial text, icon and font through the same EDT path used by all later
			// label changes.
			deselect();
			dropLabel.setToolTipText("Drag files here to upload into "+folderName);
			dropTarget = new DropTarget(dropLabel, this);
			// The label gets the mouse listener as well as the applet, so events are caught
			// wherever the pointer is.
			dropLabel.addMouseListener(this);
			add(dropLabel,BorderLayout.CENTER);
		} catch (MalformedURLException e) {
			this.onError("Bad url: " + svcURLStr, e);
		}
		
	}

	/**
	 * Reads document.cookie through the page window, and returns null when it is blank or when any
	 * exception occurs.
	 */
	public String getCookie() {
		try{
		JSObject myDocument = (JSObject)window.getMember("document");
		String myCookie = (String)myDocument.getMember("cookie");
		if(myCookie == null || myCookie.trim().length() <= 0)return null;
		return myCookie;
		}catch(Exception e){
			this.onError("Error getting cookie", e);
		}
		return null;
	}

	/**
	 * Sets the flag before cancelling so the failure the cancel causes is not reported by
	 * fromTransferable. It needs an upload to have been started, because only uploadFiles assigns
	 * task.
	 */
	public void cancel() {
		cancelled = true;
		task.cancel();
	}
	
	/**
	 * Only a missing parameter gets the default; an empty string is returned unchanged.
	 */
	private String getParameter(String name, String defaultVal){
		String val = super.getParameter(name);
		if(val == null)val = defaultVal;
		return val;
	}
	
	/**
	 * Does not throw: after showing the dialog, it returns the null or empty value and the caller
	 * continues with it.
	 */
	private String getRequiredParameter(String param){
		String paramVal = super.getParameter(param);
		if(paramVal == null || paramVal.length() == 0){
			showError("The required parameter: "+param + " was not given.");
		}
		return paramVal;
	}

	private void showError(String string) {
		JDialog dlg = new JDialog();
		dlg.setTitle("Error");
		dlg.setSize(400, 300);
		JTextArea txt = new JTextArea(string);
		dlg.add(txt);
		dlg.setVisible(true);
		System.err.println("ERROR: " + string);
	}

	/**
	 * Sends each message to the page's debug function, if one is named, and always to standard
	 * output.
	 */
	private void debug(String msg) {
		callJS(super.getParameter("funcNameHandleDebug"), this, msg);
		System.out.println(msg);
	}

	public void resetInput(){
		filesByRelPath.clear();
	}
	
	/**
	 * Passes the message, plus the exception message when present, to the page error handler and
	 * standard error. The finally block reopens the guard even if reporting itself fails.
	 */
	private void onError(String msg, Throwable e) {
		if(handlingError)return;
		handlingError = true;
		try{
		if(e!=null){
			callJS(getParameter("funcNameHandleError"), this, msg+": "+e.getMessage());
		}else{
			callJS(getParameter("funcNameHandleError"), this, msg);
		}
		System.err.println("ERROR: " + msg);
		if(e!=null)e.printStackTrace(System.err);
		}catch(Throwable t){
			System.err.println("Error handling error");
			t.printStackTrace(System.err);
		}finally{
			handlingError = false;
		}
	}

	/**
	 * Returns the JS function's result, or null when no function is named, there is no window, or
	 * the call throws JSException. Every caller in this class passes the applet as the first
	 * argument.
	 */
	private Object callJS(String function, Object... parameters) {
		if(function == null || window == null)
			return null;
		try{
		System.out.println("Calling JS function: "+function+" with params:");
		for(Object param : parameters){System.out.println(""+param);}
		return window.call(function, parameters);
		}catch(JSException e){
			System.err.println("error calling: "+function);
			e.printStackTrace(System.err);
			return null;
		}
	}

    /**
     * Restores the idle icon and, through setLabel, the normal font.
     */
    public void dragExit(java.awt.dnd.DropTargetEvent dte) {
		setIcon(folderIcon);
    	debug("dragExit(" + dte + ")");
    }
    
	public void dragEnter(DropTargetDragEvent dtde) {
		setLabel(folderSelectIcon, folderName, fontOver);
		debug("dragenter(" + dtde + ")");
	}

	public void dragOver(DropTargetDragEvent dtde) {
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
    	debug("dropActionChanged("+dtde+")");
	}

	/**
	 * Accepts the drop with the proposed action and collects the files. uploadFiles only starts
	 * the worker, so dropComplete is sent before the upload finishes; fromTransferable handles its
	 * own errors.
	 */
	public void drop(DropTargetDropEvent dtde) {
		cancelled = false;
		setIcon(folderUploadIcon);
		int action = dtde.getDropAction();
		dtde.acceptDrop(action);
		fromTransferable(dtde.getTransferable());
		dtde.dropComplete(true);
	}
	
	public String getId(){
		return id;
	}
	
	public void setIcon(String icon){
		setLabel(icon, folderName);
	}

	public void select() {
		setLabel(folderSelectIcon, folderName, fontSelect);
	}

	public void deselect() {
		setLabel(folderIcon, folderName, fontNormal);
	}

	public void setLabel(final String icon, final String folderName) {
		setLabel(icon,folderName,fontNormal);
	}
	/**
	 * Label changes are queued on the event dispatch thread because they are also called from drag
	 * callbacks and from the upload worker thread.
	 */
	public void setLabel(final String icon, final String folderName, final Font font) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				dropLabel.setText(folderName);
				System.out.println("Set label: "+dropLabel.getText());
				if (icon != null) {
					dropLabel.setIcon(createImageIcon(icon,
							icon));
					System.out.println("Set label icon: "+getClass().getResource(icon));
				}
				if(font!=null)dropLabel.setFont(font);
			}
		});
	}
	
	/** Returns an ImageIcon, or null if the path was invalid. */
	protected ImageIcon createImageIcon(String path, String description) {
		URL imgURL = getClass().getResource(path);
		if (imgURL != null) {
			return new ImageIcon(imgURL, description);
		} else {
			System.err.println("Couldn't find file: " + path);
			return null;
		}
	}

	/**
	 * Handles two kinds of drop. A file list is read directly: File entries give absolute paths,
	 * URL entries give their path, and anything else its string form. Otherwise the best text
	 * flavor is tried and read as one path per line. Paths that do not exist are skipped, and
	 * folders are walked by addFiles under their own name.
	 */
	private void fromTransferable(Transferable t) {
		debug("fromTransferable");
		if (t == null) {
			return;
		}

		try {
			if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				debug("flavor supported");
				List list = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				for (int i = 0; i < list.size(); i++) {
					String curr = null;
					Object currObj = list.get(i);
					if(currObj instanceof File){
						curr = ((File)currObj).getAbsolutePath();
					}else if(currObj instanceof URL){
						curr = ((URL)currObj).getPath();
					}else{
						curr = ""+currObj;
					}
					
					File asFile = new File(curr);
					if(!asFile.exists())continue;
					
					if(asFile.isDirectory()){
						addFiles(asFile.getName(),asFile.listFiles());
					}else if(!filesByRelPath.containsKey(asFile.getName())){
						debug("added: "+curr);
						filesByRelPath.put(asFile.getName(), asFile);
					}
				}

				// upload it!
				uploadFiles();
			} else {
				DataFlavor[] flavors = t.getTransferDataFlavors();

				DataFlavor df = DataFlavor.selectBestTextFlavor(flavors);
				String mimeType = df.getMimeType();
				String representationClass = df
						.getRepresentationClass().getName();
				debug("flavor unsupported: " + mimeType
						+ " representated by: " + representationClass);
				if (representationClass == "java.io.InputStream") {
					StringBuffer sb = new StringBuffer("");
					Object td = t.getTransferData(df);
					InputStreamReader r;
					if (td instanceof ByteArrayInputStream) {
						r = new InputStreamReader((ByteArrayInputStream) td);
					} else {
						r = (InputStreamReader) td;
					}
					BufferedReader in = new BufferedReader(r);
					String line;
					while ((line = in.readLine()) != null) {
						// TODO remove the horrid hardcoding
						if (line.startsWith("file:/")) {
							line = line.substring("file:/".length());
						}
						File asFile = new File(line);
						if(!asFile.exists())continue;
						
						if(asFile.isDirectory()){
							addFiles(asFile.getName(),asFile.listFiles());
						}else if(!filesByRelPath.containsKey(asFile.getName())){
							debug("line: " + line);
							filesByRelPath.put(asFile.getName(), asFile);
						}
						// Lines are appended with no separator, and the joined text is passed to
						// the page along with the MIME type.
						sb.append(line);
					}
					callJS(getParameter("funcNameHandleStringMimeType"), this, mimeType, sb.toString());

					// upload it!
					uploadFiles();
				} else {
					// Data in any other text form goes to the page handler as is, and no upload
					// starts.
					Object data = t.getTransferData(df);
					callJS(getParameter("funcNameHandleUnknownMimeType"), this, mimeType, data);
				}
			}
		} catch(NullPointerException npe){
			onError("Internal error. Please restart your browser and make sure the upload applet is only running in " +
					" browser window.", npe);
		} catch (Exception ex) {
			// Errors caused by a user cancel are dropped; all others go to onError.
			if(!cancelled)
				onError("unexpected error", ex);
		}
	}
	
	private void addFiles(String name, File[] listFiles) throws IOException {
		addFiles(name, listFiles, 0);
	}

	/**
	 * Builds keys such as "Photos/2020/a.jpg" for a dropped "Photos" folder. deep is 0 for the
	 * dropped folder, so the IOException is thrown eleven levels below it. fromTransferable
	 * catches it, that drop is not uploaded, and files added before it stay in the map.
	 */
	private void addFiles(String name, File[] listFiles, int deep) throws IOException {
		if(deep > 10)throw new IOException("Too many nested directories: "+name);
		
		debug("added directory: "+name);
		for(int i=0; i<listFiles.length; i++){
			File curr = listFiles[i];
			if(curr.isDirectory()){
				addFiles(name+"/"+curr.getName(),curr.listFiles(),deep+1);
			}else if(!filesByRelPath.containsKey(name+"/"+curr.getName())){
				String relPath = name+"/"+curr.getName();
				debug("added: "+relPath);
				filesByRelPath.put(relPath, curr);
			}
		}
	}

	/**
	 * Runs one upload off the event thread and receives byte progress from the poster through
	 * onSend.
	 */
	class UploadTask extends SwingWorker<Void, Void> implements FolderUploadPost.PostListener {

	    private PrintWriter debugOut;
	    private File debugOutFile;
		private int samplings = 0;
		private long startTime;
		private String rate = "";
		private int preparationLength;
		private FolderUploadPost poster;
		/**
		 * Last sent-file count reported, so the current-file callback fires only when the count
		 * changes.
		 */
		private int lastSent = 0;
		private final FolderUpload applet;

	    public UploadTask(FolderUpload applet){
	    	this.applet = applet;
	    }

	    public boolean cancel(){
	    	poster.cancel();
	    	return super.cancel(true);
	    }
	    
	    @Override
	    public Void doInBackground() {
			String func = getParameter("funcNameSetParameter");
			if(func!=null){
				for(int i=0; i<params.length; i++){
					String currVal = getParameter("param"+i);
					Object val = callJS(func, applet, i, currVal);
					debug(func+"(this,"+i+","+currVal+"): "+val);
					if(val!=null)params[i] = ""+val;
				}
			}
			
			cancelled = false;
			startTime = System.currentTimeMillis();
			setIcon(folderUploadIcon);
			callJS(getParameter("funcNameHandleStartUpload"), applet, filesByRelPath.size());
			// "exec" carries the trimmed method signature. Each non-file slot becomes paramN, and
			// a List slot adds paramN_num with the file count.
			Map formParamByName = new HashMap();
			formParamByName.put("exec", svcMethod.trim());
			for(int i=0; i<params.length; i++){
				String val = params[i];
				if(i != fileParamIdx){
					formParamByName.put("param"+i, val);
				}else{
					if(acceptMultiple){
						formParamByName.put("param"+i+"_num", ""+filesByRelPath.size());
					}
				}
			}
			

			// Totals the file sizes plus 10.
			preparationLength = 0;
			Iterator fileI = filesByRelPath.keySet().iterator();
			while(fileI.hasNext()){
				Object key = fileI.next();
				File currFile = (File)filesByRelPath.get(key);
				preparationLength += currFile.length();
			}
			preparationLength += 10;
			
			try{
				vladPost(formParamByName, filesByRelPath);
			}catch(Throwable e){
				onError("unexpected error", e);
				return null;
			}finally{
				callJS(getParameter("funcNameHandleEndUpload"), applet, filesByRelPath.size());
				filesByRelPath.clear();
			}
			return null;
	    }

		/**
		 * File parts are named paramN for a File slot, or paramN_1, paramN_2 and so on for a List.
		 * With a File slot every dropped file shares the one name. Each part's file name is its
		 * relative-path key.
		 */
		private void vladPost(Map formParamByName, Map filesByRelPath) throws IOException {
			
			poster = new FolderUploadPost(svcURLStr);
			if(throttle)poster.throttle();
			poster.addListener(this);
			Iterator keyI = formParamByName.keySet().iterator();
			while(keyI.hasNext()){
				Object key = keyI.next();
				poster.setParameter(""+key, ""+formParamByName.get(key));
			}
			
			int param = fileParamIdx;
			int fileCount = 0;
			int numFiles = filesByRelPath.size();
			Iterator fileI = filesByRelPath.keySet().iterator();
			while(fileI.hasNext()){
				Object key = fileI.next();
				String pName = "param"+param + (acceptMultiple?"_"+(fileCount+1):"");
				poster.setParameter(new FolderUploadPost.BinaryParameter(
						pName, 
						""+key, 
						((File)filesByRelPath.get(key))));
				fileCount++;
			}

			InputStream in = poster.post();

			// Get the response
			updateProgress(99, 100, "Reading response...");
			String result = "";
			// Reads the response to end of stream in 256-byte chunks and joins them as text.
			byte[] buf = new byte[256];
			int read = in.read(buf);
			while (read>-1){
				result += new String(buf, 0, read);
				read = in.read(buf);
			} 
			
			// Only a non-empty response is passed to funcNameOnResult.
			if(result.length()>0){
				debug("result: "+result);
				callJS(getParameter("funcNameOnResult"), applet, result);
			}

			// Sends equal counts so the final update is marked complete, with the note "Finished".
			updateProgress(numFiles, numFiles, "Finished");
		}

		
	    /**
	     * Executed in event dispatching thread
	     */
	    public void done() {
	        Toolkit.getDefaultToolkit().beep();
	        setCursor(null);
			setIcon(folderIcon);
	        super.done();
	    }

		/**
		 * Recomputes the rate only on the 61st call and every tenth call after it, such as the
		 * 71st and 81st; other calls reuse the last rate text. A note reads like "3 of 10, 4.5M,
		 * 120 Kb/s", or "Starting" before any file is known.
		 */
		public void onSend(long sentSoFar, long contentLength,
				String currFile, int sentFiles, int totalFiles) {
			long duration = System.currentTimeMillis()-startTime;
			if(samplings > 50 && (samplings%10 == 0)){
				rate = ", " + FolderUpload.this.bitrate(sentSoFar, duration);
			}
			samplings++;
			
			if(lastSent != sentFiles){
				callJS(getParameter("funcNameHandleCurrentUpload"), applet, sentFiles, currFile);
				lastSent = sentFiles;
			}
			
			String note = "Starting";
			if(currFile!=null){
				note = sentFiles + " of " + totalFiles;
				note += ", "+FolderUpload.lengthToString(contentLength)+rate;
			}
			FolderUpload.this.updateProgress(sentSoFar, contentLength, note);
		}


	}

	/**
	 * Creates a fresh worker for every drop; execute runs doInBackground on a background thread.
	 */
	private void uploadFiles() {
		task = new UploadTask(this);
		task.addPropertyChangeListener(this);
		task.execute();
	}
	
	/**
	 * Percent is sent/totalLen×100, truncated, and held at 99 unless sent equals totalLen, so 1100
	 * of 1000 reports 99. A call is skipped when both the percent and the note match the previous
	 * call.
	 */
	public void updateProgress(long sent, long totalLen, String currentNote) {
		if (throttle) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				onError("unexpected error", e);
			}
		}

		int prg = (int)(((double)sent/totalLen)*100);
		if(prg >= 100 && sent != totalLen)prg = 99;
		
		String thisDisplay = prg+":"+currentNote;
		if(thisDisplay.equals(lastDisplay))return;
		lastDisplay = thisDisplay;
		
		callJS(getParameter("funcNameOnProgress"), this, sent, totalLen, prg, currentNote);
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		if("progress" == evt.getPropertyName()){
			((Integer)evt.getNewValue()).intValue();
		}
	}
	
	/**
	 * Uses decimal steps with strict comparisons and truncates to one decimal: 1234567 gives
	 * "1.2M", while 1000 stays "1000.0B".
	 */
	public static String lengthToString(long size){
		double val = size;
		String units = "B";
		if(size > Math.pow(10, 9)){
			val /= Math.pow(10, 9);
			units = "G";
		}else if(size > Math.pow(10, 6)){
			val /= Math.pow(10, 6);
			units = "M";
		}else if(size > Math.pow(10, 3)){
			val /= Math.pow(10, 3);
			units = "K";
		}
		String valStr = ""+val;
		if(valStr.contains(".")){
			valStr = valStr.substring(0,valStr.lastIndexOf(".")+2);
		}
		return valStr+units;
	}
	
	/**
	 * Forwards clicks to the page function named by onclick.
	 */
	public void mouseClicked(MouseEvent e) {
		debug("mouseclicked");
		callJS(getParameter("onclick"), this);
	}
	
	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	private Font prevFont;
	/**
	 * Saves the current font so mouseExited can restore it, whether it was the normal or the
	 * selected one.
	 */
	public void mouseEntered(MouseEvent e) {
		prevFont = dropLabel.getFont();
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				dropLabel.setFont(fontOver);
			}
		});
		callJS(getParameter("onmouseover"), this);
	}

	public void mouseExited(MouseEvent e) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				dropLabel.setFont(prevFont);
			}
		});
		callJS(getParameter("onmouseout"), this);
	}
	
	/**
	 * Uses 1024 steps and switches units at 2048: 5000 over 2000 ms is 2500 per second, which
	 * gives "2 Kb/s".
	 */
	public String bitrate(long totalBits, long duration) {
		double durationS = duration/1000.0;
		double bitsPerS = totalBits/durationS;
		if(bitsPerS < 2048){
			return (Math.round(bitsPerS) + " b/s");
		}
		
		double kbPerS = bitsPerS / 1024;
		if(kbPerS < 2048){
			return (Math.round(kbPerS) + " Kb/s");
		}
		
		double mbPerS = kbPerS/1024;
		return (Math.round(mbPerS) + " Mb/s");
	}

	/**
	 * Tries a public static Color field with exactly the given name, such as "blue" or "RED", then
	 * a decoded number, so "#ff8800" becomes "0xff8800". It throws NumberFormatException when
	 * neither works.
	 */
	public static Color colorFromString(String name) throws NumberFormatException {
		try{
			Field field = java.awt.Color.class.getField(name);
			return (Color)field.get(null);
		}catch(Exception e){
			// ignore, and try again
		}
		
		if(name.startsWith("#"))name = "0x"+name.substring(1);
		
		return Color.decode(name);
	}
	
	/**
	 * Falls back to the default only on NumberFormatException; other exceptions still propagate.
	 */
	public static Color colorFromString(String name, Color defaultColor){
		try{
			return FolderUpload.colorFromString(name);
		}catch(NumberFormatException ee){
			System.err.println("No color from name: "+name+" using default: "+defaultColor);
			return defaultColor;
		}
	}

}

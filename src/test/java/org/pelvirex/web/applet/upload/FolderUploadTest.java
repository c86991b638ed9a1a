/*
 * Starts FolderUpload through a PageViewer subclass that records every page-function call in calls
 * instead of running script. Each test starts UploadService into a temporary folder and loads the
 * applet with default parameters plus its own. It then drives the applet by drop events, mouse
 * events or public methods, and checks the recorded calls, the label and the stored files. Uploads
 * finish on another thread, so await() polls calls for the page call that marks the end.
 */
package org.pelvirex.web.applet.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.pelvirex.web.applet.upload.FolderUploadPostTest.serviceURL;
import static org.pelvirex.web.applet.upload.FolderUploadPostTest.write;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.PageViewer;
import standin.UploadService;

/** FolderUpload as the viewer stand-in starts it, on a page whose functions record their calls. */
public class FolderUploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer service;
	private File stored;
	private FolderUpload applet;
	/**
	 * Filled by the page calls, which may come from the upload thread while the test thread reads,
	 * so every access synchronizes on it.
	 */
	private final List<Object[]> calls = new ArrayList<Object[]>();

	@Before
	public void startService() throws IOException {
		stored = tmp.newFolder("stored");
		service = UploadService.start(0, stored);
	}

	@After
	public void stopService() {
		service.stop(0);
	}

	/**
	 * Each funcName parameter maps to the same name, so the applet's page calls show up in calls
	 * under that function name.
	 */
	private FolderUpload load(String cookie, String... params) throws IOException {
		Map<String, String> page = new HashMap<String, String>();
		for(String func : "HandleDebug HandleError HandleStartUpload HandleCurrentUpload OnProgress OnResult HandleEndUpload HandleStringMimeType HandleUnknownMimeType".split(" "))
			page.put("funcName" + func, func);
		for(String event : "onmouseover onmouseout onclick".split(" "))page.put(event, event);
		// Defaults come first and the test's pairs are put afterwards, so e.g. "serviceMethod",
		// "upload(String,List,int)" replaces upload(List).
		page.putAll(params("serviceClass", "Files", "serviceMethod", "upload(List)", "folderName", "Inbox", "id", "up1"));
		page.putAll(params(params));
		URL base = new URL(serviceURL(service, "/pages/up.html"));
		applet = new FolderUpload();
		// Returns null, as the viewer's own page functions do.
		new PageViewer(base, page, cookie){
			public Object call(String name, Object[] args) {
				synchronized(calls){
					calls.add(new Object[]{name, args});
				}
				return null;
			}
		}.load(applet);
		return applet;
	}

	private static Map<String, String> params(String... nameValues) {
		Map<String, String> params = new HashMap<String, String>();
		// Takes name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for(int i=0; i<nameValues.length; i+=2)params.put(nameValues[i], nameValues[i+1]);
		return params;
	}

	/** The arguments of the last call of the page's function, null if it was not called. */
	private Object[] called(String function) {
		synchronized(calls){
			// Scans from the end so the latest call wins.
			for(int i=calls.size()-1; i>=0; i--)
				if(calls.get(i)[0].equals(function))return (Object[])calls.get(i)[1];
		}
		return null;
	}

	private Object[] await(String function) throws InterruptedException {
		// Polls at most 300 times at 50 ms, about 15 s, and then returns whatever is there,
		// possibly null.
		for(int i=0; i<300 && called(function) == null; i++)Thread.sleep(50);
		return called(function);
	}

	private void drop(final DataFlavor flavor, final Object data) throws Exception {
		// The DropTarget over a throwaway label only supplies a context; the event offers exactly
		// one flavor and returns data for it.
		DropTarget target = new DropTarget(new JLabel(), null);
		applet.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY){
			public Transferable getTransferable() {
				return new Transferable(){
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[]{flavor};
					}
					public boolean isDataFlavorSupported(DataFlavor f) {
						return flavor.equals(f);
					}
					public Object getTransferData(DataFlavor f) {
						return data;
					}
				};
			}
		});
	}

	private JLabel label() throws Exception {
		// The empty task waits until earlier queued Swing updates have run, so the label is read
		// after them.
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run() {
			}
		});
		return (JLabel)applet.getComponent(0);
	}

	private String icon() throws Exception {
		// Icons are told apart by their ImageIcon description, which is the file name.
		return ((ImageIcon)label().getIcon()).getDescription();
	}

	private String stored(String relPath) throws IOException {
		return new String(Files.readAllBytes(new File(stored, relPath).toPath()), "UTF-8");
	}

	@Test
	public void initShowsTheFolderLabelFromItsParameters() throws Exception {
		load("", "font", "Serif-14", "color", "#ff0000", "bgcolor", "yellow");
		assertEquals("folder-closed.png", icon());
		assertEquals("Inbox", label().getText());
		assertEquals(Font.decode("Serif-14"), label().getFont());
		assertEquals(Color.RED, label().getForeground());
		assertEquals(Color.yellow, applet.getBackground());
		assertEquals("HandleDebug", calls.get(0)[0]);
		// The first page call must be HandleDebug with the applet and the version text.
		assertArrayEquals(new Object[]{applet, "Version: 5"}, (Object[])calls.get(0)[1]);
	}

	@Test
	public void droppedFilesAndFoldersAreUploadedWithTheirRelativePaths() throws Exception {
		// param0 and param2 are given, so the List argument sits at position 1, which the answer
		// shows as param1_num and param1_3.
		load("", "serviceMethod", "upload(String,List,int)", "param0", "photos", "param2", "7");
		File loose = write(tmp.newFile("a.txt"), "loose".getBytes());
		File folder = tmp.newFolder("docs");
		write(new File(folder, "a.txt"), "nested".getBytes());
		write(new File(folder, "sub/deep/c.txt"), "deep".getBytes());
		// The missing file is expected to be skipped: three files remain, the loose one and two
		// inside docs.
		drop(DataFlavor.javaFileListFlavor, Arrays.asList(loose, folder, new File(folder, "missing")));

		assertArrayEquals(new Object[]{applet, 3}, await("HandleEndUpload"));
		assertEquals("loose", stored("a.txt"));
		assertEquals("nested", stored("docs/a.txt"));
		assertEquals("deep", stored("docs/sub/deep/c.txt"));
		assertArrayEquals(new Object[]{applet, 3}, called("HandleStartUpload"));
		assertSame(applet, called("HandleCurrentUpload")[0]);
		assertEquals(3, called("HandleCurrentUpload")[1]);
		String answer = (String)called("OnResult")[1];
		assertSame(applet, called("OnResult")[0]);
		assertTrue(answer, answer.startsWith("service: Files\n") && answer.contains("\nexec=upload(String,List,int)\n")
				&& answer.contains("\nparam0=photos\n") && answer.contains("\nparam2=7\n")
				&& answer.contains("\nparam1_num=3\n") && answer.contains("\nparam1_3: "));
		// The final progress call reports 3 of 3 files, 100 and "Finished".
		assertArrayEquals(new Object[]{applet, 3L, 3L, 100, "Finished"}, called("OnProgress"));
	}

	@Test
	public void aDroppedTextListUploadsItsFilesAndOtherDropsAreHandedToThePage() throws Exception {
		load("");
		File a = write(tmp.newFile("a.txt"), "A".getBytes()), b = write(tmp.newFile("b.txt"), "B".getBytes());
		// One line is a file: URI and the other a bare path, separated by CRLF, as in a uri-list.
		String lines = "file://" + a.getPath() + "\r\n" + b.getPath() + "\r\n";
		DataFlavor uriList = new DataFlavor("text/uri-list;class=java.io.InputStream;charset=UTF-8");
		drop(uriList, new ByteArrayInputStream(lines.getBytes("UTF-8")));

		await("HandleEndUpload");
		assertEquals("A", stored("a.txt"));
		assertEquals("B", stored("b.txt"));
		assertArrayEquals(new Object[]{applet, uriList.getMimeType(), "/" + a.getPath() + b.getPath()}, called("HandleStringMimeType"));

		DataFlavor html = new DataFlavor("text/html;class=java.lang.String");
		// A single html flavor is not a file list, so the page is expected to get the mime type
		// and the raw text, with no error.
		drop(html, "<b>x</b>");
		assertArrayEquals(new Object[]{applet, html.getMimeType(), "<b>x</b>"}, called("HandleUnknownMimeType"));
		assertNull(called("HandleError"));
	}

	@Test
	public void cancelStopsAThrottledUpload() throws Exception {
		load("", "throttle", "true");
		File big = write(tmp.newFile("big.bin"), new byte[1 << 20]);
		drop(DataFlavor.javaFileListFlavor, Arrays.asList(big));
		// Waits until progress has moved past "Starting", so the cancel lands mid-upload;
		// throttling keeps the upload slow enough for that.
		for(int i=0; i<300 && (called("OnProgress") == null || "Starting".equals(called("OnProgress")[4])); i++)Thread.sleep(50);
		applet.cancel();

		await("HandleEndUpload");
		assertNull(called("OnResult"));
		assertTrue(called("HandleError") != null);
		// Holds whether the service stored a partial file or none at all, since a missing file has
		// length 0.
		assertTrue(new File(stored, "big.bin").length() < big.length());
	}

	@Test
	public void theLabelFollowsTheDragAndTheMouse() throws Exception {
		load("", "font", "Serif-12", "fontOver", "Serif-BOLD-16", "folderIcon", "folder-sel.png", "folderSelectIcon", "folder.png");
		// Entering a drag is expected to show folderSelectIcon with fontOver, and leaving it to
		// show folderIcon with font.
		applet.dragEnter(null);
		assertEquals("folder.png", icon());
		assertEquals(Font.decode("Serif-BOLD-16"), label().getFont());
		applet.dragExit(null);
		assertEquals("folder-sel.png", icon());
		assertEquals(Font.decode("Serif-12"), label().getFont());

		MouseEvent mouse = new MouseEvent(label(), MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false);
		applet.mouseEntered(mouse);
		assertEquals(Font.decode("Serif-BOLD-16"), label().getFont());
		applet.mouseExited(mouse);
		assertEquals(Font.decode("Serif-12"), label().getFont());
		applet.mouseClicked(mouse);
		// Each mouse event is also passed to the page's handler of the same name, with the applet
		// as the only argument.
		assertArrayEquals(new Object[]{applet}, called("onmouseover"));
		assertArrayEquals(new Object[]{applet}, called("onmouseout"));
		assertArrayEquals(new Object[]{applet}, called("onclick"));
	}

	@Test
	public void pageCallsAnswerAndChangeTheLabel() throws Exception {
		// The cookie reaches the applet through the page's document.cookie.
		load("sid=42", "fontOver", "Serif-BOLD-16");
		assertEquals("up1", applet.getId());
		assertEquals("sid=42", applet.getCookie());
		applet.select();
		assertEquals(Font.decode("Serif-BOLD-16"), label().getFont());
		assertEquals("folder.png", icon());
		applet.deselect();
		// With no font parameter, deselect falls back to Arial-12.
		assertEquals(Font.decode("Arial-12"), label().getFont());
		applet.setIcon("folder-sel.png");
		assertEquals("folder-sel.png", icon());
		applet.setLabel("folder.png", "Outbox");
		assertEquals("Outbox", label().getText());
		assertEquals("folder.png", icon());
		// A blank cookie is expected to give null.
		assertNull(load(" ").getCookie());
	}

	@Test
	public void aServiceMethodWithoutFileOrWithFileArrayIsRefused() throws Exception {
		// Each method lacks a List parameter: one takes only a String, one takes an array and one
		// has no parameter list, so doInit must throw IllegalArgumentException.
		for(String method : new String[]{"upload(String)", "upload(File[])", "upload"}){
			load("", "serviceMethod", method);
			try{
				applet.doInit();
				throw new AssertionError(method + " was taken");
			}catch(IllegalArgumentException e){
				// refused
			}
		}
	}

	@Test
	public void aMissingRequiredParameterOpensTheErrorDialog() throws Exception {
		// An empty folderName counts as missing. The dialog is disposed so that it does not stay
		// open into later tests.
		load("", "folderName", "");
		boolean shown = false;
		for(Window window : Window.getWindows()){
			if(window instanceof JDialog && window.isVisible() && "Error".equals(((JDialog)window).getTitle())){
				shown = true;
				window.dispose();
			}
		}
		assertTrue(shown);
	}

	@Test
	public void moreThanTenNestedFoldersAreRefusedAndResetInputForgetsWhatWasGathered() throws Exception {
		load("");
		// The file sits twelve folders deep, d0 through 11; the loop climbs back up to d0 so that
		// d0 itself is dropped.
		File tooDeep = write(new File(tmp.getRoot(), "d0/1/2/3/4/5/6/7/8/9/10/11/f.txt"), "f".getBytes()).getParentFile();
		while(!tooDeep.getName().equals("d0"))tooDeep = tooDeep.getParentFile();
		File gathered = write(tmp.newFile("gathered.txt"), "g".getBytes());
		drop(DataFlavor.javaFileListFlavor, Arrays.asList(gathered, tooDeep));
		assertEquals("unexpected error: Too many nested directories: d0/1/2/3/4/5/6/7/8/9/10/11", called("HandleError")[1]);
		// A refused drop starts no upload at all, not even for gathered.txt, which came first.
		assertNull(called("HandleStartUpload"));

		// resetInput clears what was gathered, so the next drop uploads next.txt alone.
		applet.resetInput();
		File next = write(tmp.newFile("next.txt"), "n".getBytes());
		drop(DataFlavor.javaFileListFlavor, Arrays.asList(next));
		assertArrayEquals(new Object[]{applet, 1}, await("HandleEndUpload"));
		assertTrue(new File(stored, "next.txt").exists() && !new File(stored, "gathered.txt").exists());
	}

	@Test
	public void progressNotesAndColoursAreFormatted() {
		// One decimal and 1000-based units: 2000000 gives 2.0M.
		assertEquals("999.0B", FolderUpload.lengthToString(999));
		assertEquals("2.0M", FolderUpload.lengthToString(2000000));
		assertEquals("3.2G", FolderUpload.lengthToString(3250000000L));
		FolderUpload applet = new FolderUpload();
		// The first argument is divided by the second in milliseconds, with 1024-based units: 4096
		// over 1000 ms gives 4 Kb/s.
		assertEquals("1000 b/s", applet.bitrate(2000, 2000));
		assertEquals("4 Kb/s", applet.bitrate(4096, 1000));
		assertEquals("3 Mb/s", applet.bitrate(3 << 20, 1000));
		assertEquals(Color.BLUE, FolderUpload.colorFromString("blue"));
		assertEquals(new Color(0x12ab34), FolderUpload.colorFromString("#12ab34"));
		// An unknown colour name gives the default that is passed in.
		assertEquals(Color.WHITE, FolderUpload.colorFromString("nonsense", Color.WHITE));
	}
}

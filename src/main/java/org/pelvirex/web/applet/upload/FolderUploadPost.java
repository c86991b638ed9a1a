/*
 * Builds one multipart/form-data POST. Text fields are formatted into a buffer as they are set,
 * while files are only recorded and read from disk during post(). post() first works out the exact
 * body length from the encoded headers and file sizes, so the connection can stream with a fixed
 * length. It then writes the fields, each file part and the closing boundary through send(), which
 * checks the cancel flag, may pause, and adds each write to sentSoFar. onSend passes that running
 * count to every listener.
 */
package org.pelvirex.web.applet.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends form fields and files as one multipart/form-data POST. The files are streamed,
 * and the listeners hear how much of the body has gone out.
 */
public class FolderUploadPost {

	/**
	 * Called on the posting thread: currFile is the relative name of the file under way (null
	 * before the first file header), sentFiles is its 1-based position, and totalFiles is the
	 * number of files added.
	 */
	public interface PostListener {
		public void onSend(long sentSoFar, long contentLength, String currFile, int sentFiles, int totalFiles);
	}

	public static class BinaryParameter {
		private final String name;
		private final String fileName;
		private final File file;

		/** fileName is the file's relative path, e.g. photos/2009/a.jpg */
		public BinaryParameter(String name, String fileName, File file) {
			this.name = name;
			this.fileName = fileName;
			this.file = file;
		}
	}

	/**
	 * Each header line and each part ends with CRLF; CRLF.length() is also used as a byte count,
	 * which holds because both characters are ASCII.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * The pause before every write when throttled; with 8192-byte reads this limits file data to
	 * about 8192 / 0.02 s = 409,600 bytes per second.
	 */
	private static final int THROTTLE_MS = 20;

	private final String url;
	private final String boundary = "----FolderUploadPost" + Long.toHexString(System.currentTimeMillis());
	/**
	 * Holds the finished text parts in the order setParameter was called; post() sends all of them
	 * before any file part.
	 */
	private final StringBuffer fields = new StringBuffer("");
	private final List<BinaryParameter> files = new ArrayList<BinaryParameter>();
	private final List<PostListener> listeners = new ArrayList<PostListener>();
	private boolean throttle = false;
	/**
	 * Volatile so that a cancel() from another thread is seen by send(); it is never reset, so a
	 * later post() fails at its first write.
	 */
	private volatile boolean cancelled = false;
	private long sentSoFar;

	public FolderUploadPost(String url) {
		this.url = url;
	}

	public void setParameter(String name, String value) {
		// The value follows the blank line of the header as is, and CRLF closes the part, e.g.
		// name param0 and value "x y" give "--boundary", the Content-Disposition line, an empty
		// line, then "x y".
		fields.append(partHeader(name, null)).append(value).append(CRLF);
	}

	public void setParameter(BinaryParameter param) {
		files.add(param);
	}

	public void addListener(PostListener listener) {
		listeners.add(listener);
	}

	public void throttle() {
		throttle = true;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Sends everything and returns the response body; fails once cancelled. */
	public InputStream post() throws IOException {
		// Encoded to UTF-8 first, so the length counts bytes rather than characters.
		byte[] head = fields.toString().getBytes("UTF-8");
		byte[] end = ("--" + boundary + "--" + CRLF).getBytes("UTF-8");
		byte[][] fileHeads = new byte[files.size()][];
		// Worked example: with no fields, an end of 40 bytes and one 3-byte file whose header
		// encodes to 120 bytes, the total is 40 + 120 + 3 + 2 = 165.
		long contentLength = head.length + end.length;
		for(int i=0; i<files.size(); i++){
			BinaryParameter param = files.get(i);
			fileHeads[i] = partHeader(param.name, param.fileName).getBytes("UTF-8");
			// File sizes are read here, so a file must keep its size until it has been sent; the
			// fixed-length body must match this total exactly.
			contentLength += fileHeads[i].length + param.file.length() + CRLF.length();
		}

		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Fixed-length mode lets HttpURLConnection send the body as it is written instead of
		// buffering all of it to measure it.
		conn.setFixedLengthStreamingMode(contentLength);
		try{
			OutputStream out = conn.getOutputStream();
			sentSoFar = 0;
			// The first report always carries 0 bytes, a null file and 0 files.
			onSend(contentLength, null, 0);
			send(out, head, head.length);
			byte[] buf = new byte[8192];
			String currFile = null;
			for(int i=0; i<files.size(); i++){
				BinaryParameter param = files.get(i);
				currFile = param.fileName;
				send(out, fileHeads[i], fileHeads[i].length);
				// A file counts as under way as soon as its header is out, before any of its data.
				onSend(contentLength, currFile, i+1);
				InputStream in = new FileInputStream(param.file);
				try{
					int read = in.read(buf);
					while(read > -1){
						send(out, buf, read);
						onSend(contentLength, currFile, i+1);
						read = in.read(buf);
					}
				}finally{
					// Closed in finally so that a cancel or write failure in mid-file does not
					// leave the file open.
					in.close();
				}
				send(out, CRLF.getBytes("UTF-8"), CRLF.length());
			}
			send(out, end, end.length);
			// The final report has sentSoFar equal to contentLength; currFile is the last file, or
			// null when there were no files.
			onSend(contentLength, currFile, files.size());
			out.close();
			// Closing the output ends the request. The response is read only from here, and the
			// caller owns the stream.
			return conn.getInputStream();
		}catch(IOException e){
			// Covers cancellation too, because send() reports a cancel as an IOException.
			conn.disconnect();
			throw e;
		}
	}

	private String partHeader(String name, String fileName) {
		// Part headers begin with "--" plus the boundary, and the end marker adds "--" after it;
		// name and fileName go between quotes unchanged.
		String header = "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"";
		if(fileName != null)
			header += "; filename=\"" + fileName + "\"" + CRLF + "Content-Type: application/octet-stream";
		return header + CRLF + CRLF;
	}

	private void send(OutputStream out, byte[] bytes, int len) throws IOException {
		// Checked before each write, so a cancel that arrives during a write takes effect at the
		// next one.
		if(cancelled)throw new IOException("Upload cancelled");
		if(throttle){
			try {
				Thread.sleep(THROTTLE_MS);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Upload interrupted");
			}
		}
		out.write(bytes, 0, len);
		// Summing every len makes sentSoFar reach contentLength exactly once the end marker is
		// written.
		sentSoFar += len;
	}

	private void onSend(long contentLength, String currFile, int sentFiles) {
		for(int i=0; i<listeners.size(); i++){
			listeners.get(i).onSend(sentSoFar, contentLength, currFile, sentFiles, files.size());
		}
	}
}

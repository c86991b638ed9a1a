/*
 * Runs FolderUploadPost against UploadService, an HTTP server started on a free loopback port that
 * stores files in a temporary folder. Each test posts through a listener that records every onSend
 * call in sends, so the progress reports can be checked afterwards. One variant of that listener
 * cancels the post from inside the callback.
 */
package org.pelvirex.web.applet.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import standin.UploadService;

public class FolderUploadPostTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer service;
	private File stored;
	private String url;
	private final List<Object[]> sends = new ArrayList<Object[]>();

	@Before
	public void startService() throws IOException {
		stored = tmp.newFolder("stored");
		// Port 0 lets the system pick a free port; serviceURL reads the bound address back.
		service = UploadService.start(0, stored);
		url = serviceURL(service, "/svc/Files");
	}

	static String serviceURL(HttpServer service, String path) {
		// Shared with FolderUploadTest, which builds its page URL the same way.
		return "http://" + service.getAddress().getAddress().getHostAddress() + ":" + service.getAddress().getPort() + path;
	}

	@After
	public void stopService() {
		service.stop(0);
	}

	static File write(File file, byte[] content) throws IOException {
		// Creates parent folders so nested names such as sub/deep/c.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private FolderUploadPost post(final boolean cancelAtFirstFile) {
		final FolderUploadPost post = new FolderUploadPost(url);
		post.addListener(new FolderUploadPost.PostListener(){
			public void onSend(long sentSoFar, long contentLength, String currFile, int sentFiles, int totalFiles) {
				sends.add(new Object[]{sentSoFar, contentLength, currFile, sentFiles, totalFiles});
				// Cancels at the first report that names a file, which comes right after that
				// file's header; the next send then throws.
				if(cancelAtFirstFile && currFile != null)post.cancel();
			}
		});
		return post;
	}

	@Test
	public void postsFieldsAndFilesUnderTheirRelativeNamesAndReportsProgress() throws IOException {
		// 20000 bytes take three reads of 8192, 8192 and 3616; the non-zero last byte makes a
		// truncated copy fail the comparison.
		byte[] big = new byte[20000];
		big[19999] = 7;
		FolderUploadPost post = post(false);
		post.setParameter("exec", "upload(String,List)");
		post.setParameter("param0", "x y");
		post.setParameter(new FolderUploadPost.BinaryParameter("param1_1", "photos/2009/a.jpg", write(tmp.newFile("a.jpg"), "abc".getBytes())));
		post.setParameter(new FolderUploadPost.BinaryParameter("param1_2", "b.bin", write(tmp.newFile("b.bin"), big)));

		Scanner answer = new Scanner(post.post(), "UTF-8").useDelimiter("\\A");
		// The service answers with each field in order, then each file under its relative name
		// with its size.
		assertEquals("service: Files\nexec=upload(String,List)\nparam0=x y\n"
				+ "param1_1: photos/2009/a.jpg, 3 bytes\nparam1_2: b.bin, 20000 bytes\n", answer.next());
		assertArrayEquals("abc".getBytes(), Files.readAllBytes(new File(stored, "photos/2009/a.jpg").toPath()));
		assertArrayEquals(big, Files.readAllBytes(new File(stored, "b.bin").toPath()));

		Object[] first = sends.get(0), last = sends.get(sends.size()-1);
		// contentLength is taken from the report itself, and the others must be 0 bytes, no file,
		// 0 of 2 files.
		assertArrayEquals(new Object[]{0L, first[1], null, 0, 2}, first);
		assertArrayEquals(new Object[]{first[1], first[1], "b.bin", 2, 2}, last);
		boolean sawFirstFile = false;
		// At least one report must name the first file as file 1.
		for(Object[] send : sends)sawFirstFile |= "photos/2009/a.jpg".equals(send[2]) && send[3].equals(1);
		assertTrue(sawFirstFile);
	}

	@Test
	public void cancelStopsAPostUnderWay() throws IOException {
		FolderUploadPost post = post(true);
		post.setParameter(new FolderUploadPost.BinaryParameter("param0", "big.bin", write(tmp.newFile("big.bin"), new byte[1 << 20])));
		try{
			post.post();
			fail("a cancelled post must fail");
		}catch(IOException e){
			Object[] last = sends.get(sends.size()-1);
			// The last report is the one after the file header, so the byte count is still below
			// the total when the post fails.
			assertTrue((Long)last[0] < (Long)last[1]);
		}
	}
}

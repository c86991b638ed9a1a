/*
 * Stand-in for the site's service at /svc/<serviceClass>: not part of the applet.
 * It takes the applet's multipart POST, writes each file part under its folder at the part's
 * relative name, and answers with what it received: the service, each field, each stored file and its size.
 * Start: UploadService <port> <folder>; it listens on the loopback address.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadService implements HttpHandler {

	private final File folder;

	public UploadService(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/svc/", new UploadService(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Upload service at http://" + server.getAddress().getAddress().getHostAddress()
				+ ":" + server.getAddress().getPort() + "/svc/, storing under " + args[1]);
	}

	public void handle(final HttpExchange exchange) throws IOException {
		StringBuffer answer = new StringBuffer("service: " + exchange.getRequestURI().getPath().substring("/svc/".length()) + "\n");
		int status = 200;
		try{
			FileUpload upload = new FileUpload();
			upload.setHeaderEncoding("UTF-8");
			FileItemIterator items = upload.getItemIterator(new RequestContext(){
				public String getCharacterEncoding() {
					return "UTF-8";
				}
				public String getContentType() {
					return exchange.getRequestHeaders().getFirst("Content-Type");
				}
				public int getContentLength() {
					String length = exchange.getRequestHeaders().getFirst("Content-Length");
					return length == null ? -1 : Integer.parseInt(length);
				}
				public InputStream getInputStream() {
					return exchange.getRequestBody();
				}
			});
			while(items.hasNext()){
				FileItemStream item = items.next();
				InputStream in = item.openStream();
				if(item.isFormField()){
					answer.append(item.getFieldName() + "=" + Streams.asString(in, "UTF-8") + "\n");
				}else{
					File file = new File(folder, item.getName());
					file.getParentFile().mkdirs();
					long size = Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					answer.append(item.getFieldName() + ": " + item.getName() + ", " + size + " bytes\n");
				}
			}
		}catch(FileUploadException e){
			status = 400;
			answer.append("Bad upload: " + e.getMessage() + "\n");
		}
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}

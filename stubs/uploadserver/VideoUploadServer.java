/*
 * Stand-in for the video upload server, which can't be had here. It serves what UploadTask
 * (/uploadFile, one multipart POST) and ResumeUploadTask (/resumeUpload, one block a POST) send:
 * it checks the app id, the signature, the checksum and the size, stores what arrives in a folder
 * and answers with the JSON fields that the tasks read.
 *
 * Run: VideoUploadServer PORT APP_ID APP_KEY FOLDER (it listens on 127.0.0.1 only).
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class VideoUploadServer {
	private final HttpServer server;
	private final String appId;
	private final String appKey;
	private final File folder;
	// resumable uploads under way, by name; only the server's one dispatcher thread touches them
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();

	private static class Upload {
		String fileName;
		File part;
		long received;
		String requestId;
	}

	public VideoUploadServer(int port, String appId, String appKey, File folder) throws IOException {
		this.appId = appId;
		this.appKey = appKey;
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/uploadFile", exchange -> answer(exchange, false));
		server.createContext("/resumeUpload", exchange -> answer(exchange, true));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		VideoUploadServer server = new VideoUploadServer(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("video upload server stand-in: " + server.getUrl() + ", storing in " + args[3]);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean resumable) throws IOException {
		String json;
		try {
			Map<String, String> fields = new TreeMap<String, String>();
			FileItem blob = null;
			for (List<FileItem> items : new FileUpload(new DiskFileItemFactory()).parseParameterMap(new ExchangeContext(exchange)).values()) {
				FileItem item = items.get(0);
				if (item.isFormField()) {
					fields.put(item.getFieldName(), item.getString("UTF-8"));
				} else if (item.getFieldName().equals("blob_body")) {
					blob = item;
				}
			}
			String reason = check(fields, blob, resumable ? "block_size" : "size");
			if (reason != null) {
				json = "{\"result\":\"fail\",\"reason\":\"" + reason + "\"}";
			} else if (resumable) {
				json = resumeUpload(fields, blob);
			} else {
				json = uploadFile(fields, blob);
			}
		} catch (FileUploadException e) {
			json = "{\"result\":\"fail\",\"reason\":\"not a multipart form\"}";
		}
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// the reason a request doesn't check out, or null; the signature is sign's rule in both tasks
	private String check(Map<String, String> fields, FileItem blob, String sizeField) {
		if (!appId.equals(fields.get("appId"))) {
			return "unknown appId";
		}
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (!field.getKey().equals("signature")) {
				signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
			}
		}
		signed.append(appKey);
		if (!md5(signed.toString().getBytes(StandardCharsets.UTF_8)).equals(fields.get("signature"))) {
			return "signature mismatch";
		}
		if (blob == null) {
			return "no blob_body";
		}
		byte[] content = blob.get();
		if (!md5(content).equals(fields.get("checksum"))) {
			return "checksum mismatch";
		}
		if (!String.valueOf(content.length).equals(fields.get(sizeField))) {
			return sizeField + " mismatch";
		}
		return null;
	}

	private String uploadFile(Map<String, String> fields, FileItem blob) throws IOException {
		File stored = new File(folder, new File(blob.getName()).getName());
		Files.write(stored.toPath(), blob.get());
		String processType = fields.get("process_type");
		if (processType == null) {
			return "{\"result\":\"success\",\"url\":\"" + getUrl() + "/" + stored.getName() + "\"}";
		}
		if (processType.equals("short_video")) {
			return "{\"result\":\"success\",\"video_id\":\"" + md5(blob.get()) + "\"}";
		}
		return "{\"result\":\"success\"}";
	}

	// a block is appended when it follows the one before it; the one that completes file_size stores the file
	private String resumeUpload(Map<String, String> fields, FileItem blob) throws IOException {
		String name = fields.get("name");
		Upload upload;
		if (name == null) {
			if (!"0".equals(fields.get("last_request_id")) || !"0".equals(fields.get("offset"))) {
				return "{\"result\":\"fail\",\"reason\":\"a new upload starts at offset 0\"}";
			}
			String blockName = new File(blob.getName()).getName();
			name = UUID.randomUUID().toString();
			upload = new Upload();
			upload.fileName = blockName.substring(0, Math.max(blockName.lastIndexOf('.'), 0));
			upload.part = new File(folder, name + ".part");
			uploads.put(name, upload);
		} else {
			upload = uploads.get(name);
			if (upload == null) {
				return "{\"result\":\"fail\",\"reason\":\"unknown name\"}";
			}
			if (!upload.requestId.equals(fields.get("last_request_id"))) {
				return "{\"result\":\"fail\",\"reason\":\"last_request_id mismatch\"}";
			}
			if (!String.valueOf(upload.received).equals(fields.get("offset"))) {
				return "{\"result\":\"fail\",\"reason\":\"offset mismatch\"}";
			}
		}
		try (OutputStream out = new FileOutputStream(upload.part, true)) {
			out.write(blob.get());
		}
		upload.received += blob.getSize();
		upload.requestId = UUID.randomUUID().toString();
		String json = "{\"result\":\"success\",\"request_id\":\"" + upload.requestId + "\",\"name\":\"" + name + "\"";
		if (String.valueOf(upload.received).equals(fields.get("file_size"))) {
			uploads.remove(name);
			File stored = new File(folder, upload.fileName);
			Files.move(upload.part.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			json += ",\"video_id\":\"" + md5(Files.readAllBytes(stored.toPath())) + "\"";
		}
		return json + "}";
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// hands the exchange's request to commons-fileupload
	private static class ExchangeContext implements RequestContext {
		private final HttpExchange exchange;

		ExchangeContext(HttpExchange exchange) {
			this.exchange = exchange;
		}

		@Override
		public String getCharacterEncoding() {
			return "UTF-8";
		}

		@Override
		public String getContentType() {
			return exchange.getRequestHeaders().getFirst("Content-Type");
		}

		@Override
		@Deprecated
		public int getContentLength() {
			String length = exchange.getRequestHeaders().getFirst("Content-Length");
			return length == null ? -1 : Integer.parseInt(length);
		}

		@Override
		public InputStream getInputStream() {
			return exchange.getRequestBody();
		}
	}
}

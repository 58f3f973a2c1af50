/*
 * Performs one non-resumable upload of a file as one signed multipart POST. startUpload checks the
 * file and starts the upload thread. That thread calls getFileInfo to hash the whole file, then
 * uploadWithInfo, which builds the form fields for the mode, signs them, adds the file part and
 * hands everything to uploadMultipart. The server's id or URL and any error reason are left in
 * package fields that the thread reads afterwards. Each task builds its own HTTP client and shuts
 * its pool down after its one request.
 */
package com.meltavex.camera.android.videouploader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.meltavex.camera.android.service.ServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import repack.org.apache.http.HttpResponse;
import repack.org.apache.http.client.HttpClient;
import repack.org.apache.http.client.methods.HttpPost;
import repack.org.apache.http.conn.scheme.PlainSocketFactory;
import repack.org.apache.http.conn.scheme.Scheme;
import repack.org.apache.http.conn.scheme.SchemeRegistry;
import repack.org.apache.http.conn.ssl.SSLSocketFactory;
import repack.org.apache.http.entity.mime.HttpMultipartMode;
import repack.org.apache.http.entity.mime.content.ContentBody;
import repack.org.apache.http.entity.mime.content.FileBody;
import repack.org.apache.http.entity.mime.content.StringBody;
import repack.org.apache.http.impl.client.DefaultHttpClient;
import repack.org.apache.http.impl.conn.PoolingClientConnectionManager;
import repack.org.apache.http.params.BasicHttpParams;
import repack.org.apache.http.params.HttpConnectionParams;
import repack.org.apache.http.util.EntityUtils;

/**
 * One upload of one file as a single multipart POST. Each task builds its own pooled HTTP client,
 * shut down once the POST is done.
 */
public class UploadTask {
	private String mAppId = null;
	/**
	 * appKey is only the signing secret appended in sign; it is never sent as a form field.
	 */
	private String appKey = null;
	private String userId = null;
	private String mToken = null;

	private static String videoExtension = "mp4";
	private static String textExtension = "txt";

	/**
	 * These are the only results uploadMultipart returns; the thread compares against failureCode
	 * through getFailureCode.
	 */
	private static int successCode = 1;
	private static int failureCode = 0;

	/**
	 * One per task, reset at the start of uploadMultipart.
	 */
	int progressCounter = 0; // 用于计算进度值，决定是否发送给client
	private static String tempName;
	private String unusedPath;

	/**
	 * Kept for error messages; file wraps the same path and is what gets hashed and sent.
	 */
	String filePath = null;
	private File file = null;
	
	UploaderListener listener = null;
	/**
	 * The service's file key, used to drop this task from the service maps and, after success, to
	 * remove the stored value under the same key.
	 */
	String taskKey = "";
	/**
	 * Holds the video id in video mode and the returned URL in image mode; it stays null until a
	 * success response sets it.
	 */
	String mVideoId = null;

	/**
	 * Read only by the upload thread after the POST returns; setting it does not interrupt a
	 * transfer in progress.
	 */
	boolean mStopFlag = false; // 是否停止上传

	/**
	 * Chooses the extra form fields, the file part's content type and what a success response must
	 * carry.
	 */
	Config$UploadMode uploadMode = Config$UploadMode.Video; // 默认视频

	Context mContext = null;
	/**
	 * Set only when the server replied 200 with a result other than success.
	 */
	String errorReason = null;
	
	private HttpClient httpClient;

	/**
	 * Builds a pooled client with http on port 80, https on port 443, a 10-second connect timeout
	 * and the configured socket timeout and per-route limit. The file is wrapped here but not
	 * checked.
	 */
	public UploadTask(String appId, String appKey, String userId, String token,
			String filePath, Context context, String fileKey,
			Config$UploadMode uploadMode, UploaderListener listener) {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		supportedSchemes.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(
				supportedSchemes);
		cm.setDefaultMaxPerRoute(Config.maxConnectionsPerRoute);

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, Config.socketTimeout);

		httpClient = new DefaultHttpClient(cm, params);
		
		this.mAppId = appId;
		this.appKey = appKey;
		this.userId = userId;
		this.mToken = token;
		this.filePath = filePath;
		this.file = new File(filePath);

		this.mContext = context;
		this.taskKey = fileKey;
		this.uploadMode = uploadMode;

		this.listener = listener;
	}

	// 计算文件的md5码，以判断文件的唯一性
	private static String fileMd5(File file) {
		String md5 = null;
		// Missing paths and directories give null, which getFileInfo turns into a null FileInfo
		// and the thread reports as a file error.
		if (!file.isFile()) {
			return md5;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			// Reads in 1 KB chunks, so the file never has to fit in memory; any read failure
			// closes the stream and returns null.
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null)
				try {
					in.close();
				} catch (Exception ignored) {
				}
			return md5;
		}
		// Signum 1 keeps the digest positive, and %032x restores leading zeros, so the hex string
		// always has 32 characters.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		md5 = String.format("%032x", bigInt);
		return md5;
	}

	/**
	 * Sends the signed form fields plus the file part. Returns successCode or failureCode, and
	 * throws when a part can't be built or on HTTP or transport errors.
	 */
	final int uploadWithInfo(FileInfo fileInfo) {
		Map<String, String> map = new HashMap<String, String>();

		// Fields common to every mode. The timestamp is the time getFileInfo ran, not the file's
		// modification time.
		map.put("appId", mAppId);
		map.put("checksum", fileInfo.md5);
		map.put("size", Long.toString(fileInfo.size));
		map.put("timestamp", Long.toString(fileInfo.timestamp));
		map.put("token", mToken);

		// Image mode adds no process fields, so it sends only the common fields plus the
		// signature.
		if (this.uploadMode == Config$UploadMode.Log) {
			map.put("process_type", "renren-log");
			map.put("process_callback", "talklog");
			map.put("process_params", "userId=" + userId);
		} else if (this.uploadMode == Config$UploadMode.Video) {
			map.put("process_type", "short_video");
			map.put("process_callback", "videoserver/api/callback");
			map.put("process_params", "userId=" + userId + "&" + "version="
					+ "8.0.6" + "&" + "appid=" + mAppId + "&" + "timstamp="
					+ Long.toString(fileInfo.timestamp) + "&" + "network=x");
		}

		// The signature covers every field put so far but not itself; anything added to map after
		// this line would be sent unsigned.
		String signature = sign(map);
		map.put("signature", signature);

		Map<String, ContentBody> multipartMap = new HashMap<String, ContentBody>();

		try {
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// If a part cannot be built, the upload fails and no request goes out.
				multipartMap.put(entry.getKey(), new StringBody(entry
						.getValue()));
			}
			// Only these three modes get a blob_body part, each with its own content type.
			if (this.uploadMode == Config$UploadMode.Log) {
				multipartMap.put("blob_body", new FileBody(file, "text/plain"));
			} else if (this.uploadMode == Config$UploadMode.Video) {
				multipartMap.put("blob_body", new FileBody(file, "video/mp4"));
			} else if (this.uploadMode == Config$UploadMode.Image) {
				multipartMap.put("blob_body", new FileBody(file, "image/jpeg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Wrapped so the thread's catch reports it; no request has gone out yet.
			throw new RuntimeException(e);
		}

		return uploadMultipart(multipartMap);
	}

	// lets the upload thread reach the private reportError
	static void notifyError(UploadTask task, Exception e, int errorCode) {
		task.reportError(e, errorCode);
	}

	/**
	 * The message is the exception's toString; without a listener nothing is reported.
	 */
	private void reportError(Exception e, int errorCode) {
		if (listener != null) {
			UploadError error = new UploadError(errorCode, e.toString());
			listener.onFailed(error);
		}

	}

	private static HttpClient createHttpClient() {
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		supportedSchemes.register(new Scheme("https", 443, SSLSocketFactory
				.getSocketFactory()));

		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(
				supportedSchemes);
		cm.setDefaultMaxPerRoute(Config.maxConnectionsPerRoute);

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, Config.socketTimeout);

		return new DefaultHttpClient(cm, params);
	}

	/**
	 * Reads the whole file for its checksum before any bytes are sent. Returns null when hashing
	 * fails, and takes size and timestamp only after the hash succeeds.
	 */
	@SuppressLint("NewApi")
	final FileInfo getFileInfo() {
		FileInfo fileInfo = new FileInfo();

		try {
			fileInfo.md5 = fileMd5(file);

			if (fileInfo.md5 == null) {
				return null;
			}

			fileInfo.size = file.length();
			fileInfo.timestamp = System.currentTimeMillis();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return fileInfo;
	}

	// result value the upload thread treats as failure
	static int getFailureCode() {
		return failureCode;
	}

	/**
	 * Same hex MD5 as the service's helper: 32 lowercase hex characters, or null if digesting
	 * throws.
	 */
	private static String md5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes("UTF-8"));
		} catch (Exception e) {
			return null;
		}

		if (hash == null) {
			return null;
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Sorts the keys in case-sensitive String order, joins them as key=value with &, appends the
	 * app key bare after one more &, and MD5-hashes the result. For example, b=2 and a=1 with app
	 * key K give "a=1&b=2&K". Null values print as "null". An empty map makes get(0) throw, which
	 * is caught and returns null.
	 */
	private String sign(Map<String, String> map) {
		Set<String> set = map.keySet();
		List<String> params = new ArrayList<String>(set);
		Collections.sort(params);
		String pattern = null;

		try {
			pattern = params.get(0) + "=" + map.get(params.get(0));

			for (int i = 1; i < params.size(); i++) {
				pattern = pattern + "&" + params.get(i) + "="
						+ map.get(params.get(i));
			}
			pattern = pattern + "&" + appKey;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return md5(pattern);
	}

	/**
	 * Only a 200 reply is parsed. A "success" result returns successCode after storing the id or
	 * URL; any other result stores the reason, and both that case and an empty body return
	 * failureCode. Other statuses and JSON errors, including missing keys, abort the request and
	 * are rethrown.
	 */
	private int uploadMultipart(Map<String, ContentBody> multipart) {
		final String uri = ServiceProvider.getVideoUploadServer() + "/uploadFile";
		HttpPost post = new HttpPost(uri);
		// Reset so the first progress report for this request comes after ten callbacks.
		progressCounter = 0;
		final long fileLength = file.length();
		
		CustomMultipartEntity entity = new CustomMultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE,
				new UploadTask$1(this, fileLength));
		for (Map.Entry<String, ContentBody> entry : multipart.entrySet()) {
			entity.addPart(entry.getKey(), entry.getValue());
		}
		post.setEntity(entity);

		try {
			HttpResponse response = this.httpClient.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String res = EntityUtils.toString(response.getEntity());
				if (!TextUtils.isEmpty(res)) {
					JSONObject jsonObj = new JSONObject(res);
					String result = jsonObj.getString("result");
					if (result.equals("success")) {
						if (uploadMode == Config$UploadMode.Video) {
							String videoId = jsonObj.getString("video_id");
							// An empty id leaves mVideoId null, and the thread then reports a
							// failure unless stop was requested.
							if (!TextUtils.isEmpty(videoId)) {
								this.mVideoId = videoId;
							}
						} else if (uploadMode == Config$UploadMode.Image) {
							String url = jsonObj.getString("url");
							this.mVideoId = url;
						}
						return successCode;
					} else {
						this.errorReason = jsonObj.getString("reason");
					}
				}
				return failureCode;
			} else {
				// Thrown inside the try, so it also goes through abort and is wrapped again by the
				// catch.
				throw new RuntimeException("Upload failed.");
			}
		} catch (Exception e) {
			post.abort();
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Runs on every path, after abort on failure, so the connection is released and the pool
			// shut down.
			post.releaseConnection();
			httpClient.getConnectionManager().shutdown();
		}

	}

	private static boolean isAllowedExtension(String fileName) {
		int i = fileName.lastIndexOf('.');
		if (i >= 0 && i < fileName.length()) {
			String extension = fileName.substring(i + 1, fileName.length());
			if (!TextUtils.isEmpty(extension)) {
				if (extension.equals(videoExtension)) {
					return true;
				}
				if (extension.equals(textExtension)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Runs on the caller's thread. A missing path or a directory reports a file error at once and
	 * deregisters the task; otherwise a new thread is started and this returns immediately.
	 */
	public final void startUpload() {
		// 启动上传线程
		if (!file.exists() || !file.isFile()) {
			final String error = "File:" + this.filePath
					+ " isn't correct or isn't existed!";
			if (listener != null) {
				UploadError errorObject = new UploadError(
						UploadError.FILE_ERROR, error);
				listener.onFailed(errorObject);
			}

			UploadService service = UploadService.getInstance(mContext);
			service.removeTask(this.taskKey);
			return;
		} else {
			new UploadTask$UploadProcessThread(this).start();
		}

	}

	/**
	 * Only sets the flag that the upload thread checks after the request has finished.
	 */
	public final void stop() {
		mStopFlag = true;
	}
}

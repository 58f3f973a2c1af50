/*
 * Uploads one local .mp4 or .txt file to the video upload server in fixed-size blocks, one signed
 * multipart POST per block. startUpload validates the file and starts a worker thread, which calls
 * uploadAllBlocks. That loop reads each block with readBlock, builds and signs its fields in
 * uploadBlock, and sends it in postBlock. Blocks are chained: the request_id and name from each
 * response are sent with the next block, and the last block's response carries the video id.
 * stop() sets a flag that the loop checks before each block.
 */
package com.meltavex.camera.android.videouploader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.meltavex.camera.android.service.ServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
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
import repack.org.apache.http.entity.mime.content.ByteArrayBody;
import repack.org.apache.http.entity.mime.content.ContentBody;
import repack.org.apache.http.entity.mime.content.StringBody;
import repack.org.apache.http.impl.client.DefaultHttpClient;
import repack.org.apache.http.impl.conn.PoolingClientConnectionManager;
import repack.org.apache.http.params.BasicHttpParams;
import repack.org.apache.http.params.HttpConnectionParams;
import repack.org.apache.http.util.EntityUtils;

public class ResumeUploadTask {
	private static String TAG;
	private static String VIDEO_EXTENSION;
	private static String TEXT_EXTENSION;
	private static int SUCCESS_CODE;
	/**
	 * Package-visible so the worker thread can compare uploadAllBlocks' result against it.
	 */
	static int FAILURE_CODE;
	private String mAppId;
	private String secretKey;
	private String userId;
	private String mToken;
	String filePath;
	File file;
	FileInfo fileInfo;
	/**
	 * Set by computeBlockCount when the upload begins; it is -1 before that.
	 */
	private int totalBlocks;
	private long fileSize;
	
	/**
	 * Counts failed block attempts for the whole task and is never reset, so three failures in
	 * total, on any blocks, end the upload.
	 */
	private int retryCount;
	/**
	 * Counts progress callbacks within the current request, so the listener is notified only on
	 * every tenth write.
	 */
	int progressCounter;
	
	UploaderListener videoUploaderListener;
	private String taskName;
	String taskId;
	String mVideoId;
	Context mContext;
	/**
	 * Holds the request_id from the previous block's response, which is sent with every block
	 * after the first.
	 */
	private String lastRequestId;
	/**
	 * Holds the name the server returned for the upload; it is sent from the second block onward.
	 */
	private String blobName;
	/**
	 * Written by stop(), possibly from another thread, and read by the upload loop before each
	 * block.
	 */
	boolean mStopFlag;
	private int maxRetryCount;
	/**
	 * Each task has its own pooled client. uploadAllBlocks shuts down its connection manager, so
	 * the client cannot be used after one upload run.
	 */
	private HttpClient httpClient;
	/**
	 * Builds an HTTP client with ports 80 and 443 registered, a 10-second connect timeout, and the
	 * read timeout and per-route limit from Config, then stores the arguments. The file itself is
	 * checked later, by startUpload.
	 */
	public ResumeUploadTask(String appId, String secretKey, String userId,
			String token, String filePath, Context mContext, String taskId, UploaderListener l) {
		this.mAppId = null;
		this.secretKey = null;
		this.userId = null;
		this.mToken = null;
		this.filePath = null;
		this.file = null;
		this.fileInfo = null;
		this.totalBlocks = -1;
		this.fileSize = -1L;
		this.retryCount = 0;
		this.progressCounter = 0;
		this.videoUploaderListener = null;
		this.taskName = null;
		this.taskId = "";
		this.mVideoId = null;
		this.lastRequestId = null;
		this.blobName = null;
		this.mStopFlag = false;
		this.maxRetryCount = 0;
		this.mContext = null;
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
		connectionManager.setDefaultMaxPerRoute(Config.maxConnectionsPerRoute);
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, Config.socketTimeout);
		this.httpClient = new DefaultHttpClient(connectionManager, params);
		this.mAppId = appId;
		this.secretKey = secretKey;
		this.userId = userId;
		this.mToken = token;
		this.filePath = filePath;
		this.file = new File(this.filePath);
		this.mContext = mContext;
		this.taskId = taskId;
		this.videoUploaderListener = l;
	}

	static {
		ResumeUploadTask.VIDEO_EXTENSION = "mp4";
		ResumeUploadTask.TEXT_EXTENSION = "txt";
		ResumeUploadTask.SUCCESS_CODE = 1;
		ResumeUploadTask.FAILURE_CODE = 0;
	}

	/**
	 * Streams the file through MD5 in 1 KB reads and returns a 32-character lowercase hex string.
	 * It returns null if the path is not a regular file or any read fails. The %032x format
	 * restores leading zeros that BigInteger drops: a digest starting with byte 0x00 still yields
	 * 32 characters.
	 */
	static String computeMd5(File file) {
		String md5 = null;
		if (file.isFile()) {
			byte[] buffer = new byte[1024];
			MessageDigest digest;
			FileInputStream in = null;
			try {
				digest = MessageDigest.getInstance("MD5");
				in = new FileInputStream(file);

				int c;
				while ((c = in.read(buffer, 0, buffer.length)) != -1) {
					digest.update(buffer, 0, c);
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

			BigInteger bi = new BigInteger(1, digest.digest());
			md5 = String.format("%032x", bi);
		}
		return md5;

	}

	/**
	 * Builds the form fields for one block, signs them, and posts them with the block bytes as
	 * blob_body. The offset is the index times the block size, computed as a long. For example,
	 * block 3 with 2097152-byte blocks starts at 6291456.
	 */
	private int uploadBlock(Part part) {
		Map<String, String> pairs = new HashMap<String, String>();

		pairs.put("appId", this.mAppId);
		pairs.put("checksum", String.valueOf(part.checksum));
		pairs.put("file_size", Long.toString(this.fileSize));

		pairs.put("offset", Long.toString((long) part.index * Config.blockSize));

		pairs.put("block_size", String.valueOf(part.blockLength));

		// The first block sends no name and a last_request_id of 0. Later blocks send the values
		// saved from the previous response.
		if (part.index != 0) {
			pairs.put("name", this.blobName);
		}
		if (part.index == 0) {
			pairs.put("last_request_id", "0");
		} else {
			pairs.put("last_request_id", this.lastRequestId);
		}

		pairs.put("token", this.mToken);
		pairs.put("process_type", "short_video");
		pairs.put("process_callback", "videoserver/api/callback");
		pairs.put("process_params", "userId=" + this.userId);
		pairs.put("timestamp", Long.toString(part.timestamp));
		// The signature must be added after every other field, because sign covers exactly the
		// entries present in the map. It does not cover the block bytes, only their checksum.
		pairs.put("signature", sign(pairs));

		String bodyName = part.getName();

		Map<String, ContentBody> entries = new HashMap<String, ContentBody>();
		try {
			Iterator<Map.Entry<String, String>> iterator = pairs.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				entries.put(entry.getKey(), new StringBody(
						entry.getValue()));
			}

			entries.put("blob_body", new ByteArrayBody(part.getContent(),
					bodyName));
		} catch (Exception e) {
			e.printStackTrace();
			// A failure to build a body part is rethrown unchecked and reaches the worker thread's
			// catch.
			throw new RuntimeException(e);
		}

		return postBlock(entries, part.index);
	}

	/**
	 * Sends one block and parses the JSON reply. It returns SUCCESS_CODE only for HTTP 200 with
	 * result "success". An empty body or any other result returns FAILURE_CODE, so the caller
	 * retries. A non-200 status, a network error or a missing JSON key throws RuntimeException,
	 * which ends the whole upload.
	 */
	private int postBlock(Map<String, ContentBody> entries, final int blockIndex) {
		String uri = ServiceProvider.getVideoUploadServer() + "/" + "resumeUpload";

		int result = FAILURE_CODE;

		HttpPost httpPost = new HttpPost(uri);
		// Reset so each request starts its own count toward the tenth-callback threshold.
		progressCounter = 0;
		CustomMultipartEntity reqEntity = new CustomMultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE,
				new CustomMultipartEntity$ProgressListener() {
					public void onProgress(long transferred) {
						if (videoUploaderListener == null) return;
						int progressCounterLimit = 10;
						if (++progressCounter >= progressCounterLimit) {
							// Percent equals the bytes of earlier blocks plus the bytes sent in
							// this request, divided by the file size. For example, block 1 with
							// 1048576 bytes sent of a 5242880-byte file gives (2097152 + 1048576)
							// / 5242880 * 100 = 60. transferred also counts multipart headers and
							// text fields.
							int progress = (int) ((float) ((long) blockIndex * Config.blockSize + transferred) / fileInfo.size * 100.0F);

							videoUploaderListener.onProgress(progress);
							progressCounter = 0;
						}
					}
				});
		for (Map.Entry<String, ContentBody> entry : entries.entrySet()) {
			reqEntity.addPart(entry.getKey(), entry.getValue());
		}
		httpPost.setEntity(reqEntity);
		try {
			HttpResponse response = this.httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == 200) {
				String respStr = EntityUtils.toString(response.getEntity());
				if (!TextUtils.isEmpty(respStr)) {
					JSONObject respJSONObject = new JSONObject(respStr);
					String uploadResult = respJSONObject.getString("result");
					if (uploadResult.equals("success")) {
						result = SUCCESS_CODE;
						String reqId = respJSONObject.getString("request_id");
						String name = respJSONObject.getString("name");
						if (!TextUtils.isEmpty(reqId))
							this.lastRequestId = reqId;
						if (!TextUtils.isEmpty(name))
							this.blobName = name;

						// Only the last block's response is read for video_id.
						if (blockIndex >= this.totalBlocks - 1) {
							String videoId = respJSONObject.getString("video_id");
							if (!TextUtils.isEmpty(videoId))
								this.mVideoId = videoId;
						}
					} else {
						result = FAILURE_CODE;
					}
				} else {
					result = FAILURE_CODE;
				}
			} else {
				throw new RuntimeException("Upload failed.");
			}

		} catch (Exception e) {
			// abort cancels the request before the error is rethrown. releaseConnection in finally
			// runs on every path, including success.
			httpPost.abort();
			throw new RuntimeException(e);
		} finally {
			httpPost.releaseConnection();
		}
		return result;
	}

	/**
	 * Reports the exception's toString as the message with the given code; nothing happens if no
	 * listener is set.
	 */
	void reportError(Exception e, int errorCode) {
		if (this.videoUploaderListener != null) {
			UploadError error = new UploadError(errorCode, e.toString());

			this.videoUploaderListener.onFailed(error);
		}
	}

	/**
	 * Hex-encodes the MD5 of a block at two digits per byte, padding values below 16 with a
	 * leading 0, so 0x0a becomes "0a". Returns null if MD5 is unavailable. Its result is sent as
	 * the block checksum.
	 */
	private static String md5Hex(byte[] data) {
		String resultString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				if ((b & 0xFF) < 16)
					sb.append("0");
				sb.append(Integer.toHexString(b & 0xFF));
			}
			resultString = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultString;
	}

	/**
	 * Divides the file length by the block size and rounds up. For example, 5000000 bytes gives 2
	 * full blocks of 2097152 plus a remainder of 805696, so 3 blocks. It also records the length
	 * in fileSize, which is sent as file_size. An empty file yields 0 blocks.
	 */
	private int computeBlockCount() {
		long length = this.file.length();
		int blocks = (int) (length / Config.blockSize + (length % Config.blockSize == 0L ? 0 : 1));
		this.totalBlocks = blocks;
		this.fileSize = length;
		return blocks;
	}

	/**
	 * Fills fileInfo with the MD5, size and current time, or sets it to null when the digest
	 * cannot be computed.
	 */
	@SuppressLint("NewApi")
	private void prepareFileInfo() {
		try {
			if (this.fileInfo == null) {
				this.fileInfo = new FileInfo();
			}
			this.fileInfo.md5 = computeMd5(this.file);

			if (this.fileInfo.md5 == null) {
				this.fileInfo = null;

			} else {
				this.fileInfo.size = this.file.length();
				this.fileInfo.timestamp = System.currentTimeMillis();

				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.fileInfo = null;
		}

	}

	/**
	 * Only an existing regular file ending in mp4 or txt starts the worker thread. In that case
	 * the method returns at once and results arrive through the listener. Otherwise it reports
	 * FILE_ERROR and removes the task from UploadService on the calling thread.
	 */
	public final void startUpload() {
		if (this.file.exists() && this.file.isFile() && isSupportedExtension(this.filePath)) {
			new ResumeUploadTask$UploadProcessThread(this).start();
			return;
		}
		String errorMessage = "File:" + this.filePath + " isn't correct or isn't existed!";
		if (this.videoUploaderListener != null) {
			UploadError error = new UploadError(UploadError.FILE_ERROR, errorMessage);
			this.videoUploaderListener.onFailed(error);
		}
		UploadService.getInstance(this.mContext).removeTask(this.taskId);
	}

	/**
	 * Uploads blocks in index order. A failed or unreadable block is retried by decrementing i, so
	 * the loop repeats the same index, and the loop breaks once three failures have accumulated.
	 * The result is SUCCESS_CODE only if i reached totalBlocks, so a break for retries or the stop
	 * flag yields FAILURE_CODE. A file with zero blocks returns SUCCESS_CODE immediately.
	 */
	final int uploadAllBlocks() {
		int i;

		int result = FAILURE_CODE;

		this.totalBlocks = computeBlockCount();
		for (i = 0; i < this.totalBlocks; ++i) {
			if (this.mStopFlag) {
				break;
			}
			Part part = readBlock(i);
			if (!part.equals(Part.EMPTY)) {
				try {
					int tryResult = uploadBlock(part);
					if (tryResult == FAILURE_CODE) {
						--i;

						++this.retryCount;
						if (this.retryCount >= 3) {
							break;
						}
					}
				} catch (Exception e) {
					// The client must be shut down here because an exception skips the shutdown
					// after the loop.
					this.httpClient.getConnectionManager().shutdown();
					throw e;
				}
			}else {
				--i;

				++this.retryCount;
				if (this.retryCount >= 3) {
					break;
				}
			}
		}
		this.httpClient.getConnectionManager().shutdown();

		// i equals totalBlocks only when the loop ran to completion without a break.
		if (i == this.totalBlocks) {
			result = SUCCESS_CODE;
		}

		return result;
	}

	/**
	 * Builds a client with the same schemes, timeouts and per-route limit that the constructor
	 * uses.
	 */
	private static HttpClient createHttpClient() {
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(
				schemeRegistry);
		connectionManager.setDefaultMaxPerRoute(Config.maxConnectionsPerRoute);

		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);

		HttpConnectionParams.setSoTimeout(params, Config.socketTimeout);
		return new DefaultHttpClient(connectionManager, params);
	}

	/**
	 * Returns the lowercase, zero-padded MD5 hex of the string's UTF-8 bytes, or null if hashing
	 * fails.
	 */
	private static String md5(String data) {
		String resultString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(data.getBytes("UTF-8"));
			if (digest != null) {
				StringBuilder sb = new StringBuilder(digest.length * 2);
				for (byte b : digest) {
					if ((b & 0xFF) < 16)
						sb.append("0");
					sb.append(Integer.toHexString(b & 0xFF));
				}
				resultString = sb.toString();
			}
		} catch (Exception ignored) {
		}
		return resultString;
	}

	// MD5 of the key-sorted "key=value" pairs joined by '&', followed by the secret key
	private String sign(Map<String, String> params) {
		Set<String> keys = params.keySet();
		List<String> keyList = new ArrayList<String>(keys);
		// Sorting makes the signed string independent of HashMap order. For example, {b=2, a=1}
		// with secret s signs the string "a=1&b=2&s".
		Collections.sort(keyList);
		String unsigned = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(keyList.get(0)).append("=")
					.append(params.get(keyList.get(0)));
			for (int i = 1; i < keyList.size(); ++i) {
				sb.append("&").append(keyList.get(i)).append("=")
						.append(params.get(keyList.get(i)));
			}

			// The secret is appended as a bare value, with no key.
			sb.append("&").append(this.secretKey);
			unsigned = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();

			// Any failure returns a null signature, including an empty map, where get(0) throws.
			return null;
		}
		return md5(unsigned);
	}

	/**
	 * Takes the text after the last dot and accepts only an exact, case-sensitive mp4 or txt.
	 * "a.MP4" is rejected, a name with no dot is rejected, and "clip." yields an empty extension,
	 * which is also rejected.
	 */
	private static boolean isSupportedExtension(String filePath) {
		int extensionIndex = filePath.lastIndexOf('.');
		if ((extensionIndex >= 0) && (extensionIndex < filePath.length())) {
			String extension = filePath.substring(extensionIndex + 1,
					filePath.length());
			return (!(TextUtils.isEmpty(extension))) && ((extension.equals(VIDEO_EXTENSION)) || (extension.equals(TEXT_EXTENSION)));
		}

		return false;
	}

	/**
	 * Opens the file, seeks to index * blockSize and reads up to one block, trimming a short final
	 * block to the bytes read. It returns Part.EMPTY at end of file or on any I/O error, and the
	 * caller counts that as a failed attempt. The checksum is the MD5 hex of exactly the bytes
	 * kept.
	 */
	@SuppressLint("NewApi")
	private Part readBlock(int index) {
		Part part = Part.EMPTY;

		FileInputStream in = null;

		String fileName = this.file.getName();

		int blockSize = Config.blockSize;
		try {
			in = new FileInputStream(this.file);
			FileChannel fs = in.getChannel();

			// A freshly opened stream is at position 0. The long cast keeps the product from
			// overflowing int for offsets past 2 GB.
			fs.position(fs.position() + (long) index * blockSize);
			ByteBuffer buffer = ByteBuffer.allocate(blockSize);
			int c = fs.read(buffer);

			if (c == -1)
				return part;
			byte[] arr = buffer.array();
			if (c != blockSize) {
				arr = Arrays.copyOf(arr, c);
			}
			// The block name is the file name plus the index, for example clip.mp4.2, and is sent
			// as the blob_body file name.
			String name = fileName + "." + index;

			part = new Part(name, arr);

			part.blockLength = c;
			part.index = index;
			part.totalBlocks = this.totalBlocks;
			part.fileName = "test";
			part.fileSize = this.fileSize;
			part.md5 = null;
			part.checksum = md5Hex(arr);
			part.timestamp = System.currentTimeMillis();

			if (in != null)
				try {
					in.close();
				} catch (Exception ignored) {
				}
		} catch (Exception e) {
			e.printStackTrace();

			if (in != null)
				try {
					in.close();
				} catch (Exception ignored) {
				}
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ignored) {
				}
		}
		return part;
	}

	/**
	 * Only requests a stop: the loop checks the flag before the next block, so a block already
	 * being sent still finishes.
	 */
	public final void stop() {
		this.mStopFlag = true;
	}
}

/*
 * Tracks in-flight uploads per file under an MD5 of the file's modification time and path, so an
 * unchanged file can't be started twice in the same mode. upload saves the credentials in static
 * fields, builds a plain or resumable task, registers it and then starts it; an UploadTask calls
 * removeTask once it finishes or fails. The public methods synchronize on the single instance, so
 * those removeTask calls can't interleave with upload or stop.
 */
package com.meltavex.camera.android.videouploader;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

public class UploadService {

	private static UploadService instance;
	/**
	 * Set from the first non-null context passed to getInstance and never replaced; later contexts
	 * are ignored.
	 */
	private static Context mContext = null;

	private static String mAppId = null;
	private static String appKey = null;
	private static String userId = null;
	private static String mToken = null;

	private HashMap<String, UploadTask> uploadTasks = new HashMap<String, UploadTask>();

	/**
	 * Keyed the same way as uploadTasks, but upload checks only the map that matches the resumable
	 * flag, so one key can sit in both maps.
	 */
	private HashMap<String, ResumeUploadTask> resumeUploadTasks = new HashMap<String, ResumeUploadTask>();

	private static boolean resumable = false;

	private UploadService() {
	}

	private static void setAppInfo(String appId, String appKey) {
		mAppId = appId;
		UploadService.appKey = appKey;
	}

	/**
	 * Returns null only while no non-null context has ever been given; after that, any argument,
	 * even null, yields the instance.
	 */
	public static synchronized UploadService getInstance(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		if (mContext == null) {
			return null;
		}
		if (instance == null) {
			instance = new UploadService();
		}
		return instance;
	}

	/**
	 * Bytes below 0x10 get a leading zero, so byte 0x0a becomes "0a" and the result is always 32
	 * hex characters; returns null if digesting throws.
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
	 * A missing file gives the empty string. A file modified at 1000 with path /a.mp4 hashes the
	 * string "1000/a.mp4", so touching the file changes its key.
	 */
	private String computeFileKey(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return "";
		}
		// the file key pattern is MD5(last modify time + filePath)
		String key = file.lastModified() + filePath;
		return md5(key);
	}

	private boolean isUploading(String filePath) {
		String fileKey = computeFileKey(filePath);
		if (!resumable) {
			return uploadTasks.containsKey(fileKey);
		}
		return resumeUploadTasks.containsKey(fileKey);
	}

	/**
	 * A duplicate key reports onFailed on the caller's thread and starts nothing. The task is
	 * registered before startUpload, so an immediate file error that calls removeTask clears the
	 * entry again.
	 */
	public final synchronized void upload(String appId, String appKey, String filePath,
			String userId, String token, boolean resumable,
			Config$UploadMode uploadMode, UploaderListener listener) {
		UploadService.mAppId = appId;
		UploadService.appKey = appKey;
		UploadService.userId = userId;
		UploadService.mToken = token;
		UploadService.resumable = resumable;

		String fileKey = computeFileKey(filePath);

		if (!UploadService.resumable) {
			if (uploadTasks.containsKey(fileKey)) {
				listener.onFailed(new UploadError(UploadError.UPLOAD_ERROR,
						"file is uploading"));
			} else {
				UploadTask uploadTask = new UploadTask(mAppId, UploadService.appKey,
						UploadService.userId, mToken, filePath, mContext, fileKey,
						uploadMode, listener);
				uploadTasks.put(fileKey, uploadTask);
				uploadTask.startUpload();
			}
		} else {
			if (resumeUploadTasks.containsKey(fileKey)) {
				listener.onFailed(new UploadError(UploadError.UPLOAD_ERROR,
						"file is uploading"));
			} else {
				ResumeUploadTask resumeUploadTask = new ResumeUploadTask(mAppId,
						UploadService.appKey, UploadService.userId, mToken, filePath,
						mContext, fileKey, listener);
				resumeUploadTasks.put(fileKey, resumeUploadTask);
				resumeUploadTask.startUpload();
			}
		}
	}

	/**
	 * Removes from both maps because the key may belong to either kind of task; an unknown key
	 * does nothing.
	 */
	public final synchronized void removeTask(String taskKey) {
		uploadTasks.remove(taskKey);
		resumeUploadTasks.remove(taskKey);
	}

	/**
	 * The key is recomputed, so only a file with the same modification time matches. The task is
	 * only signalled, and its entry stays until the task removes itself.
	 */
	public final synchronized void stop(String filePath) {
		String fileKey = computeFileKey(filePath);

		if (uploadTasks.containsKey(fileKey)) {
			UploadTask task = uploadTasks.get(fileKey);
			if (task != null) {
				task.stop();
			}
		}
		if (resumeUploadTasks.containsKey(fileKey)) {
			ResumeUploadTask task = resumeUploadTasks.get(fileKey);
			if (task != null) {
				task.stop();
			}
		}
	}
}

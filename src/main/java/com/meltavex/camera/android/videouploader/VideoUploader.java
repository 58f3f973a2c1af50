/*
 * Hands uploads and stop requests to the shared UploadService, wrapping the caller's listener in
 * an adapter. The service is fetched on first use and cached.
 */
package com.meltavex.camera.android.videouploader;

import android.content.Context;

import com.meltavex.camera.android.video.FileUploader;
import com.meltavex.camera.android.video.IVideoUploader;

public class VideoUploader implements IVideoUploader {
	private UploadService uploadService = null;

	/**
	 * Always uses video mode; the caller decides whether the upload is resumable.
	 */
	public void upload(Context context, String appId, String appKey, String userId, String key, String token, String filePath, boolean resumable, FileUploader.UploadListener listener) {
		if (uploadService == null) {
			uploadService = UploadService.getInstance(context);
		}
		uploadService.upload(appId, appKey,
				filePath, userId, token, resumable, Config$UploadMode.Video,
				new VideoUploader$1(this, listener));
	}

	/**
	 * uploadType indexes the UploadMode constants in declaration order, so an out-of-range value
	 * throws ArrayIndexOutOfBoundsException before anything is registered. These uploads are never
	 * resumable.
	 */
	public void upload(Context context, String appId, String appKey, String userId, String key, String token, String filePath,
			FileUploader.UploadListener listener, int uploadType) {
		if (uploadService == null) {
			uploadService = UploadService.getInstance(context);
		}
		uploadService.upload(
				appId,
				appKey,
				filePath,
				userId,
				token,
				false,
				Config$UploadMode.values()[uploadType],
				new VideoUploader$2(this, listener));
	}

	/**
	 * The service recomputes the key from the path, so this only matches an upload of the same
	 * unmodified file.
	 */
	public void close(Context context, String filePath) {
		if (uploadService == null) {
			uploadService = UploadService.getInstance(context);
		}
		uploadService.stop(filePath);
	}
}

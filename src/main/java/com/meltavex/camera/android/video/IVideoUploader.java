/*
 * Declares how to start an upload of a local file, either resumable or by an integer upload type,
 * each reporting through the listener, and how to close one by its path.
 */
package com.meltavex.camera.android.video;

import android.content.Context;

public interface IVideoUploader {
	public void upload(Context context, String appId, String appKey, String userId, String key, String token, String filePath, boolean resumable, FileUploader.UploadListener listener);

	public void upload(Context context, String appId, String appKey, String userId, String key, String token, String filePath,
			FileUploader.UploadListener listener, int uploadType);

	public void close(Context context, String filePath);
}

/*
 * Callbacks a task uses to report progress percentages, success and failure.
 */
package com.meltavex.camera.android.videouploader;

public interface UploaderListener {
	// 进度，成功，失败回调接口
	public void onSuccess(String message);

	public void onFailed(UploadError uploadError);

	public void onProgress(int progress);
}

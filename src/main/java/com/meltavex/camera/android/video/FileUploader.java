/*
 * Holds only the listener an upload reports to: success with a message, failure with a code, and
 * progress.
 */
package com.meltavex.camera.android.video;

public interface FileUploader {

	/**
	 * Handed in by the caller of VideoUploader to learn how its upload goes.
	 */
	public interface UploadListener {
		public void onSuccess(String message);

		public void onFailed(int code, String message);

		public void onProgress(int progress);
	}
}

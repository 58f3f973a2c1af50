/*
 * Forwards the uploader's internal callbacks to the caller's FileUploader listener for video
 * uploads; with a null caller listener every callback does nothing.
 */
package com.meltavex.camera.android.videouploader;

import com.meltavex.camera.android.video.FileUploader;

	class VideoUploader$1 implements UploaderListener {
		private VideoUploader uploader;
		private FileUploader.UploadListener userListener;
		
		VideoUploader$1(VideoUploader uploader, FileUploader.UploadListener l) {
			this.userListener = l;
		}

		@Override
		public final void onSuccess(String message) {
			if (this.userListener != null) {
				this.userListener.onSuccess(message);
			}
		}

		@Override
		public final void onFailed(UploadError uploadError) {
			if (this.userListener != null) {
				userListener.onFailed(uploadError.code,
						uploadError.message);
			}
		}

		@Override
		public final void onProgress(int progress) {
			if (this.userListener != null) {
				userListener.onProgress(progress);
			}
		}
	}

package com.meltavex.camera.android.videouploader;

import com.meltavex.camera.android.video.FileUploader;

	/**
	 * The same forwarding adapter, used for uploads whose mode the caller picks by type index;
	 * each callback is dropped when no caller listener was given.
	 */
	class VideoUploader$2 implements UploaderListener {
		private VideoUploader uploader;
		private FileUploader.UploadListener userListener;

		VideoUploader$2(VideoUploader uploader, FileUploader.UploadListener l) {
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
				this.userListener.onFailed(uploadError.code,
						uploadError.message);
			}
		}

		@Override
		public final void onProgress(int progress) {
			if (this.userListener != null) {
				this.userListener.onProgress(progress);
			}
		}
	}

/*
 * Throttles progress: only every tenth byte-count callback reaches the task's listener as a
 * percentage.
 */
package com.meltavex.camera.android.videouploader;

	class UploadTask$1 implements CustomMultipartEntity$ProgressListener {
		private UploadTask task;
		private long fileLength;
		
		UploadTask$1(UploadTask task, long length) {
			this.task = task;
			this.fileLength = length;
		}

		@Override
		public final void onProgress(long transferred) {
			if (this.task.listener != null) {
				this.task.progressCounter++;
				if (this.task.progressCounter >= 10) {
					// Float division, truncated by the cast, so 512 of 2048 bytes reports 25.
					task.listener.onProgress((int) ((float) transferred
							/ fileLength * 100));
					this.task.progressCounter = 0;
				}
			}
		}
	}

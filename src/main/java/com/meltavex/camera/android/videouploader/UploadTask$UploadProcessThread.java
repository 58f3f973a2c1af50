/*
 * Runs one UploadTask off the caller's thread: it hashes the file, sends it, reports the outcome
 * to the listener and, on each branch, removes the task from the service registry.
 */
package com.meltavex.camera.android.videouploader;

import android.text.TextUtils;

	/**
	 * 上传线程
	 * 
	 */
	class UploadTask$UploadProcessThread extends Thread {
		private UploadTask task;
		public UploadTask$UploadProcessThread(UploadTask task) {
			this.task = task;
		}

		@Override
		public void run() {

			try {
				FileInfo fileInfo = task.getFileInfo();

				// Null means the file couldn't be read or hashed, so this is reported as a file
				// error rather than an upload error.
				if(fileInfo == null){
					final String error = "File:" + task.filePath + " can not get file info!";
					if (task.listener != null) {
						UploadError errorObject = new UploadError(UploadError.FILE_ERROR, error);
						task.listener.onFailed(errorObject);
					}
					UploadService service = UploadService.getInstance(task.mContext);
					service.removeTask(task.taskKey);
					return;
				}
				// Blocks until the POST ends. It returns the failure code when the server answered
				// 200 without success, and throws on other statuses, which lands in the catch
				// below.
				int result = task.uploadWithInfo(fileInfo);
				
				// 完成上传任务
				if (result == UploadTask.getFailureCode()) {
					UploadError error = new UploadError(UploadError.UPLOAD_ERROR, task.errorReason);
					if (task.listener != null) {
						task.listener.onFailed(error);
					}

					UploadService service = UploadService.getInstance(task.mContext);
					service.removeTask(task.taskKey);
				} else {
					if (task.listener != null) {
						// Video success needs a returned id. Without one, failure is reported only
						// if stop wasn't requested, so a stopped upload ends with no callback.
						if (task.uploadMode == Config$UploadMode.Video) {
							if (!TextUtils.isEmpty(task.mVideoId)) {
								task.listener.onSuccess(task.mVideoId);
								ValueStorage.getInstance(task.mContext).remove(task.taskKey);
							} else {
								if (!task.mStopFlag) {
									UploadError error = new UploadError(UploadError.UPLOAD_ERROR, "upload fail");
									task.listener.onFailed(error);
								}
							}
						} else if (task.uploadMode == Config$UploadMode.Log) {
							task.listener.onSuccess(null);
							ValueStorage.getInstance(task.mContext).remove(task.taskKey);
						} else if (task.uploadMode == Config$UploadMode.Image) {
							// In image mode this holds the returned URL, which uploadMultipart
							// stores in mVideoId.
							task.listener.onSuccess(task.mVideoId);
						}
					}
					UploadService service = UploadService.getInstance(task.mContext);
					service.removeTask(task.taskKey);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Covers the RuntimeExceptions thrown for non-200 replies and for bad responses,
				// using the exception's text as the message.
				UploadTask.notifyError(task, e, UploadError.UPLOAD_ERROR);
				UploadService service = UploadService.getInstance(task.mContext);
				service.removeTask(task.taskKey);
			}
		}
	}

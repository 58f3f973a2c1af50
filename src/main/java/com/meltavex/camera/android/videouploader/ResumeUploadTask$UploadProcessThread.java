/*
 * Runs one ResumeUploadTask on a background thread. It first fills the task's FileInfo with the
 * file's MD5, size and time, then uploads every block and reports the outcome to the task's
 * listener. All state lives on the task object, which this thread reads and writes directly. Every
 * path removes the task from UploadService at the end: missing file info, failed upload, success,
 * or an exception.
 */
package com.meltavex.camera.android.videouploader;

import android.text.TextUtils;

class ResumeUploadTask$UploadProcessThread extends Thread
{
   private ResumeUploadTask task;

   public ResumeUploadTask$UploadProcessThread(ResumeUploadTask task)
   {
      this.task = task;
   }

   public void run()
   {
	   
      try
      {
         int uploadResult = 0;
         if (this.task.fileInfo == null) {
            this.task.fileInfo = new FileInfo();
         }

        try {
         	this.task.fileInfo.md5 = ResumeUploadTask.computeMd5(this.task.file);

      // computeMd5 returns null for a path that is not a regular file or when a read fails.
      // Clearing fileInfo sends both cases to the FILE_ERROR branch below.
      if (this.task.fileInfo.md5 == null){
    	  this.task.fileInfo = null;
      } else {
      this.task.fileInfo.size = this.task.file.length();
      this.task.fileInfo.timestamp = System.currentTimeMillis();
      }
     
        }catch(Exception e) {
        	 e.printStackTrace();
        	 this.task.fileInfo = null;
        }


         if (this.task.fileInfo == null)
         {
            String errorMessage = "File:" + this.task.filePath + " can not get file info!";
            if (this.task.videoUploaderListener != null) {
               UploadError error = new UploadError(UploadError.FILE_ERROR, errorMessage);
               this.task.videoUploaderListener.onFailed(error);
            }
            UploadService.getInstance(this.task.mContext).removeTask(this.task.taskId);
            return;
         }
         // uploadBlock can throw from inside this call. Such an exception bypasses the result
         // check and lands in the outer catch, which reports UPLOAD_ERROR.
         uploadResult = this.task.uploadAllBlocks();
         if (uploadResult == ResumeUploadTask.FAILURE_CODE)
         {
            String errorMessage = "Upload file:" + this.task.filePath + " failed!";
            if (this.task.videoUploaderListener != null) {
               UploadError error = new UploadError(UploadError.UPLOAD_ERROR, errorMessage);
               this.task.videoUploaderListener.onFailed(error);
            }

            UploadService.getInstance(this.task.mContext).removeTask(this.task.taskId);
         } else {
        	 if (this.task.videoUploaderListener != null) {
        		 // A success code alone is not treated as success, because the video id comes only
        		 // from the final block's response. With no id, a failure is reported unless
        		 // stop() was called, in which case the listener hears nothing.
        		 if (!TextUtils.isEmpty(this.task.mVideoId)){ 
        			 this.task.videoUploaderListener.onSuccess(this.task.mVideoId);
        			 // Removes whatever is stored under this task id once a video id has been
        			 // delivered.
        			 ValueStorage.getInstance(this.task.mContext).remove(this.task.taskId);
        		 }else if(this.task.mStopFlag == false){
        			 UploadError error = new UploadError(UploadError.UPLOAD_ERROR, "upload fail");
        			 this.task.videoUploaderListener.onFailed(error);
        		 }
        	 }
            UploadService.getInstance(this.task.mContext).removeTask(this.task.taskId);
         }
      } catch (Exception e) {
         this.task.reportError(e, UploadError.UPLOAD_ERROR);


         UploadService.getInstance(this.task.mContext).removeTask(this.task.taskId);
      }
   }
}

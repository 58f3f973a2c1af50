/*
 * Callback that receives the cumulative number of request-body bytes sent so far.
 */
package com.meltavex.camera.android.videouploader;

public interface CustomMultipartEntity$ProgressListener {
   void onProgress(long transferred);
}

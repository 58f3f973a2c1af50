/*
 * Sends one file, chosen by system properties, to the server named by videoUploadServer and prints
 * each callback, blocking until success or failure arrives.
 */
package com.meltavex.camera.android.videouploader;

import static org.junit.Assert.assertTrue;

import com.meltavex.camera.android.video.FileUploader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uploads one file to the running server stand-in and prints what the listener hears:
 * mvn test -Dtest=UploadExample -Dupload.file=PATH -Dupload.appId=ID -Dupload.appKey=KEY
 * [-Dupload.type=0|1|2] [-Dupload.resumable=true] [-DvideoUploadServer=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

	@Test
	public void upload() throws InterruptedException {
		// Counted down by either final callback but never by progress, so the wait ends on the
		// outcome.
		final CountDownLatch done = new CountDownLatch(1);
		FileUploader.UploadListener listener = new FileUploader.UploadListener() {
			public void onSuccess(String message) {
				System.out.println("onSuccess: " + message);
				done.countDown();
			}

			public void onFailed(int code, String message) {
				System.out.println("onFailed: " + code + " " + message);
				done.countDown();
			}

			public void onProgress(int progress) {
				System.out.println("onProgress: " + progress);
			}
		};
		VideoUploader uploader = new VideoUploader();
		String file = System.getProperty("upload.file");
		String appId = System.getProperty("upload.appId");
		String appKey = System.getProperty("upload.appKey");
		// Boolean.getBoolean is true only when the value is true in any case; any other value
		// takes the typed path.
		if (Boolean.getBoolean("upload.resumable")) {
			uploader.upload(RuntimeEnvironment.getApplication(), appId, appKey, "user", "key", "token", file, true, listener);
		} else {
			// Integer.getInteger falls back to 0 when upload.type is unset or not a number.
			uploader.upload(RuntimeEnvironment.getApplication(), appId, appKey, "user", "key", "token", file, listener,
					Integer.getInteger("upload.type", 0));
		}
		// await returns false on timeout, which fails the test instead of hanging it.
		assertTrue("no result within 5 minutes", done.await(5, TimeUnit.MINUTES));
	}
}

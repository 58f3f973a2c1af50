/*
 * Runs the uploader end to end against a VideoUploadServer that starts on a free port before each
 * test, with its URL put in the videoUploadServer property. Each test writes a file of seeded
 * random bytes, starts an upload with a Result listener and waits on its latch. It then checks the
 * callback and the bytes the server stored. Config.blockSize is static and shared, so stopServer
 * puts it back after tests that shrink it.
 */
package com.meltavex.camera.android.videouploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltavex.camera.android.video.FileUploader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uploadserver.VideoUploadServer;

@RunWith(RobolectricTestRunner.class)
public class VideoUploaderTest {
	private static final String APP_ID = "app";
	private static final String APP_KEY = "key";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private VideoUploadServer server;
	private File stored;
	private final Context context = RuntimeEnvironment.getApplication();
	private final VideoUploader uploader = new VideoUploader();

	@Before
	public void startServer() throws IOException {
		stored = temp.newFolder("stored");
		// Port 0 lets the system choose a free port, which getUrl then reports.
		server = new VideoUploadServer(0, APP_ID, APP_KEY, stored);
		System.setProperty("videoUploadServer", server.getUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		// Restores 2 MiB so that a shrunken block size can't carry into tests that run later.
		Config.blockSize = 2 * 1024 * 1024;
	}

	/** The listener a caller hands in, remembering what it heard. */
	static class Result implements FileUploader.UploadListener {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Released by the first onProgress, so a test can act once sending has begun.
		 */
		final CountDownLatch progressed = new CountDownLatch(1);
		/**
		 * Written on the callback thread; the latch countdown makes these fields visible to the
		 * test after await returns.
		 */
		boolean succeeded;
		String message;
		int code;
		Thread thread; // the upload thread removes its task only after the result

		public void onSuccess(String message) {
			this.thread = Thread.currentThread();
			this.succeeded = true;
			this.message = message;
			done.countDown();
		}

		public void onFailed(int code, String message) {
			this.thread = Thread.currentThread();
			this.code = code;
			this.message = message;
			done.countDown();
		}

		public void onProgress(int progress) {
			progressed.countDown();
		}

		Result await() throws InterruptedException {
			assertTrue("no result", done.await(60, TimeUnit.SECONDS));
			return this;
		}
	}

	private File file(String name, int size) throws IOException {
		byte[] content = new byte[size];
		// Seeding with the size makes the bytes repeatable, and files of equal size get identical
		// content.
		new Random(size).nextBytes(content);
		File file = new File(temp.getRoot(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	private static String md5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		// Signum 1 reads the digest as unsigned and %032x keeps leading zeros, giving the same
		// lowercase hex as the server's md5.
		return String.format("%032x", new BigInteger(1, digest));
	}

	private void assertStored(File input) throws IOException {
		assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(new File(stored, input.getName()).toPath()));
	}

	private Result upload(File file, String appKey, boolean resumable) {
		Result result = new Result();
		uploader.upload(context, APP_ID, appKey, "user", "key", "token", file.getPath(), resumable, result);
		return result;
	}

	private Result upload(File file, int uploadType) {
		Result result = new Result();
		uploader.upload(context, APP_ID, APP_KEY, "user", "key", "token", file.getPath(), result, uploadType);
		return result;
	}

	@Test
	public void videoInOnePost() throws Exception {
		File video = file("clip.mp4", 300000);
		Result result = upload(video, APP_KEY, false).await();
		assertTrue(result.succeeded);
		assertEquals(md5(video), result.message);
		// Zero means onProgress ran at least once, even though the file goes in one post.
		assertEquals(0, result.progressed.getCount());
		assertStored(video);
	}

	@Test
	public void resumableVideoInBlocks() throws Exception {
		// 3 * 4096 + 100 bytes in 4096-byte blocks makes four blocks, the last only 100 bytes
		// long.
		Config.blockSize = 4096;
		File video = file("clip.mp4", 3 * 4096 + 100);
		Result result = upload(video, APP_KEY, true).await();
		assertTrue(result.succeeded);
		assertEquals(md5(video), result.message);
		assertStored(video);
	}

	@Test
	public void logUpload() throws Exception {
		File log = file("app.txt", 500);
		Result result = upload(log, 1).await();
		assertTrue(result.succeeded);
		assertNull(result.message);
		assertStored(log);
	}

	@Test
	public void imageUpload() throws Exception {
		File image = file("photo.jpg", 2000);
		Result result = upload(image, 2).await();
		assertTrue(result.succeeded);
		// The server builds this url reply only when no process_type is sent.
		assertEquals(server.getUrl() + "/photo.jpg", result.message);
		assertStored(image);
	}

	@Test
	public void closeStopsResumableUpload() throws Exception {
		Config.blockSize = 1024;
		// 400 KiB in 1 KiB blocks is 400 requests, so blocks are still unsent when close follows
		// the first progress report.
		File video = file("clip.mp4", 400 * 1024);
		Result result = upload(video, APP_KEY, true);
		assertTrue(result.progressed.await(60, TimeUnit.SECONDS));
		uploader.close(context, video.getPath());
		result.await();
		assertFalse(result.succeeded);
		// The server moves the part file to this name only once the received bytes equal
		// file_size.
		assertFalse(new File(stored, video.getName()).exists());
	}

	@Test
	public void refusesFilesItCannotUpload() throws Exception {
		Result missing = upload(new File(temp.getRoot(), "none.mp4"), APP_KEY, false);
		assertEquals(UploadError.FILE_ERROR, missing.await().code);

		// An existing, readable .jpg sent resumable is expected to fail with FILE_ERROR too.
		Result image = upload(file("photo.jpg", 2000), APP_KEY, true);
		assertEquals(UploadError.FILE_ERROR, image.await().code);

		// a file that exists but can't be read, even as root: the failure is the only report
		File unreadable = new File(temp.getRoot(), "unreadable.mp4");
		// Linux lists /proc/self/mem as existing, but reading it from offset 0 fails, so the test
		// assumes a Linux /proc.
		Files.createSymbolicLink(unreadable.toPath(), Paths.get("/proc/self/mem"));
		Result unread = upload(unreadable, APP_KEY, true).await();
		unread.thread.join();
		assertEquals(UploadError.FILE_ERROR, unread.code);
	}

	@Test
	public void resumableUploadFailsWhenFileShrinks() throws Exception {
		Config.blockSize = 1024;
		final File video = file("clip.mp4", 20 * 1024);
		Result result = new Result() {
			public void onProgress(int progress) {
				try (RandomAccessFile cut = new RandomAccessFile(video, "rw")) {
					// Cutting the file to 1 KiB at each progress report leaves the later blocks
					// unreadable; the expected code is UPLOAD_ERROR, not FILE_ERROR.
					cut.setLength(1024);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		uploader.upload(context, APP_ID, APP_KEY, "user", "key", "token", video.getPath(), true, result);
		assertEquals(UploadError.UPLOAD_ERROR, result.await().code);
	}

	@Test
	public void refusesSecondUploadOfSameFile() throws Exception {
		Config.blockSize = 1024;
		File video = file("clip.mp4", 20 * 1024);
		// 20 KiB in 1 KiB blocks takes 20 requests, so the first upload is busy when the second
		// starts on the same path.
		Result first = upload(video, APP_KEY, true);
		Result second = upload(video, APP_KEY, true).await();
		assertEquals(UploadError.UPLOAD_ERROR, second.code);
		assertEquals("file is uploading", second.message);
		assertTrue(first.await().succeeded);
	}

	@Test
	public void finishedUploadFreesFileWhileOtherModeRuns() throws Exception {
		File video = file("clip.mp4", 300000);
		Result onePost = upload(video, APP_KEY, false);
		Config.blockSize = 1024;
		Result resumable = upload(file("other.mp4", 20 * 1024), APP_KEY, true);
		// Joining the callback thread lets the finished upload free its file, so sending it again
		// must succeed while the resumable upload may still be running.
		onePost.await().thread.join();
		assertTrue(upload(video, APP_KEY, false).await().succeeded);
		assertTrue(resumable.await().succeeded);
	}

	@Test
	public void wrongAppKeyFailsAndFileCanBeSentAgain() throws Exception {
		File video = file("clip.mp4", 5000);
		Result onePost = upload(video, "wrong", false).await();
		// The server's reason for rejecting the signature is expected as the failure message.
		assertEquals(UploadError.UPLOAD_ERROR, onePost.code);
		assertEquals("signature mismatch", onePost.message);

		Result resumable = upload(video, "wrong", true).await();
		assertEquals(UploadError.UPLOAD_ERROR, resumable.code);
		// Joined so that the failed upload has released the file before it is sent again with the
		// right key.
		resumable.thread.join();
		assertTrue(upload(video, APP_KEY, true).await().succeeded);
	}
}

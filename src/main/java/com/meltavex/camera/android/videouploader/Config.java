/*
 * Holds process-wide static tuning values for the uploader: the connection limit per route, the
 * socket read timeout and the block size used to split files.
 */
package com.meltavex.camera.android.videouploader;

public class Config {
	private static String defaultHost;
	private static String defaultScheme;
	private static String defaultPath;
	private static String defaultAppIdKey;
	private static String defaultSecretKey;
	private static String defaultToken;
	private static String defaultCallback;
	public static int maxConnectionsPerRoute = 1;
	public static int socketTimeout = 120000;
	/**
	 * The block size is 2 * 1024 * 1024 = 2097152 bytes. ResumeUploadTask uses it both to read a
	 * block and to compute that block's offset, so both must see the same value during one upload.
	 */
	public static int blockSize = 2 * 1024*1024;
	private Config() {}
}

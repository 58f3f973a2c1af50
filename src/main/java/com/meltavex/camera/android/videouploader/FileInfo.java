/*
 * Plain holder for a file's MD5 hex string, its size in bytes and the time these were captured.
 */
package com.meltavex.camera.android.videouploader;

public class FileInfo {
	public String fileName;
	public String md5;
	public long timestamp;
	public long size;
}

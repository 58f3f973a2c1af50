/*
 * Represents one block of a file ready to upload: its name, its bytes, and metadata placing it in
 * the file. EMPTY is a shared marker for a failed read. Part has no equals override, so comparing
 * against it is by identity.
 */
package com.meltavex.camera.android.videouploader;

public class Part {
	public static final Part EMPTY = new Part();
	private byte[] content;
	private String name;
	public int totalBlocks;
	public String fileName;
	public long fileSize;
	public String md5;
	public String checksum;
	public long timestamp;
	public int index;
	public int blockLength;
	
	public Part() {
		this(null, null);
	}
	
	public Part(String name, byte[] content) {
		this.content = content;
		this.name = name;
	}
	
	public final byte[] getContent() {
		return content;
	}
	
	public final String getName() {
		return name;
	}
}

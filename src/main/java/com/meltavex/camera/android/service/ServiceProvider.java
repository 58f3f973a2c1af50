/*
 * Gives the upload server's base URL, read from a system property with a localhost default.
 */
package com.meltavex.camera.android.service;

public class ServiceProvider {

	/**
	 * Base URL of the video upload server, from the system property videoUploadServer.
	 */
	public static String getVideoUploadServer() {
		return System.getProperty("videoUploadServer", "http://localhost:8080");
	}
}

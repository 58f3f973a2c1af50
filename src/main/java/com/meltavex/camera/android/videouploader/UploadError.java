/*
 * Carries an error to UploaderListener.onFailed: a numeric code plus a text message. FILE_ERROR
 * (100) is used for local file problems and UPLOAD_ERROR (101) for transfer problems.
 */
package com.meltavex.camera.android.videouploader;

public class UploadError {
	public static int FILE_ERROR = 100;
	public static int UPLOAD_ERROR = 101;
	public int code;
	public String message;
	public UploadError(int code, String errorMessage) {
		this.code = code;
		this.message = errorMessage;
	}
}

/*
 * Enumerates three upload kinds: Video, Log and Image.
 */
package com.meltavex.camera.android.videouploader;

public enum Config$UploadMode {
   Video,
   Log,
   Image;
}

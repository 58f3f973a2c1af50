/*
 * Multipart request entity that reports upload progress. writeTo wraps the destination in a
 * counting stream, so every byte the base entity serializes passes through the counter and reaches
 * the listener. The listener is fixed at construction, and only the constructor taking a mode is
 * public.
 */
package com.meltavex.camera.android.videouploader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import repack.org.apache.http.entity.mime.HttpMultipartMode;
import repack.org.apache.http.entity.mime.MultipartEntity;

public class CustomMultipartEntity extends MultipartEntity
{
   private final CustomMultipartEntity$ProgressListener progressListener;

   private CustomMultipartEntity(CustomMultipartEntity$ProgressListener l) {
      this.progressListener = l;
   }

   public CustomMultipartEntity(HttpMultipartMode mode, CustomMultipartEntity$ProgressListener l) {
      super(mode);
      this.progressListener = l;
   }

   private CustomMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset, CustomMultipartEntity$ProgressListener l) {
      super(mode, boundary, charset);
      this.progressListener = l;
   }

   @Override
   public final void writeTo(OutputStream outstream) throws IOException {
      // A new counting stream is created on each call, so writing the entity again restarts the
      // count at zero.
      super.writeTo(new CustomMultipartEntity$CountingOutputStream(outstream, this.progressListener));
   }
}

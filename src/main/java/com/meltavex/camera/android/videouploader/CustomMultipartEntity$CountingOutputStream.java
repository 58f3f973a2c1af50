/*
 * Wraps the stream a multipart entity writes to, keeps a running total of bytes written, and hands
 * that total to a listener after every write. The count never resets, so one wrapper measures one
 * whole request body: headers, text fields and file bytes alike.
 */
package com.meltavex.camera.android.videouploader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CustomMultipartEntity$CountingOutputStream extends FilterOutputStream
{
   private final CustomMultipartEntity$ProgressListener progressListener;
   private long bytesWritten;

   public CustomMultipartEntity$CountingOutputStream(OutputStream out, CustomMultipartEntity$ProgressListener listener) {
      super(out);
      this.progressListener = listener;
      this.bytesWritten = 0L;
   }

   @Override
   public void write(int val) throws IOException {
      this.out.write(val);
      this.bytesWritten += 1L;
      this.progressListener.onProgress(this.bytesWritten);
   }

   @Override
   public void write(byte[] buffer, int offset, int length) throws IOException {
      // This override makes a bulk write add its length once and call the listener once. Without
      // it, FilterOutputStream's default would route the data through write(int) byte by byte.
      this.out.write(buffer, offset, length);
      this.bytesWritten += length;
      this.progressListener.onProgress(this.bytesWritten);
   }
}

package com.efs.sdk.net.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy used by the gunzipping stream.
 */
public final class i {
  private i() {}

  /** Copies everything from input to output through the given buffer; returns the byte count. */
  public static long a(InputStream input, OutputStream output, byte[] buffer) throws IOException {
    long total = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
      total += read;
    }
    return total;
  }
}

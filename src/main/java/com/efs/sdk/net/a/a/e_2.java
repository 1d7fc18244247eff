/*
 * Gunzips everything written to this stream on a background thread and writes the decompressed
 * bytes to the stream given to the factory. The factory joins a PipedOutputStream to a
 * PipedInputStream and submits a_2 to the shared pool: writes go into the pipe, and a_2 reads the
 * gzip data from the other end. close() closes the pipe and then waits for that task, so any
 * failure in the task surfaces to the caller.
 */
package com.efs.sdk.net.a.a;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

public final class e_2 extends FilterOutputStream {
  /**
   * One cached pool is shared by every instance, and each open stream holds one of its threads
   * until the task ends.
   */
  private static final ExecutorService b = Executors.newCachedThreadPool();

  private final Future<Void> a;

  public static final class a_2 implements Callable<Void> {
    private final InputStream a;
    private final OutputStream b;

    public a_2(InputStream input, OutputStream output) {
      this.a = input;
      this.b = output;
    }

    @Override
    public Void call() throws IOException {
      // The GZIPInputStream constructor reads the gzip header, so the task blocks here until the
      // writer has sent enough bytes.
      GZIPInputStream gzipInputStream = new GZIPInputStream(a);
      try {
        i.a(gzipInputStream, b, new byte[1024]);
        return null;
      } finally {
        gzipInputStream.close();
        b.close();
      }
    }
  }

  public static e_2 a(OutputStream output) {
    try {
      PipedInputStream input = new PipedInputStream();
      PipedOutputStream pipe = new PipedOutputStream(input);
      Future<Void> future = b.submit(new a_2(input, output));
      return new e_2(pipe, future);
    } catch (Throwable e) {
      // The piped stream constructor can throw a checked IOException, which rethrow passes on
      // without wrapping.
      throw rethrow(e);
    }
  }

  private e_2(OutputStream output, Future<Void> future) {
    super(output);
    this.a = future;
  }

  @Override
  public void close() throws IOException {
    try {
      // The pipe is closed first so the reading task sees end of stream. Waiting on the task
      // before this could block, because the reader would still be waiting for data.
      super.close();
    } catch (Throwable e) {
      try {
        a(a);
      } catch (IOException ignored) {
        // the failure of closing the stream itself is the one reported
      }
      throw e;
    }
    a(a);
  }

  /**
   * Waits for the task's result. An interrupt is swallowed and get() is called again.
   */
  private static <T> T a(Future<T> future) throws IOException {
    while (true) {
      try {
        return future.get();
      } catch (InterruptedException e) {

      } catch (ExecutionException e) {
        Throwable cause = e.getCause();

        d_2.a(cause, IOException.class);
        d_2.a(cause, Error.class);

        d_2.a(cause, RuntimeException.class);

        // Reached only when none of the d_2.a calls above has thrown.
        throw new RuntimeException(cause);
      }
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

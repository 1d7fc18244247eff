package com.efs.sdk.net.a.a;

/**
 * Rethrow helper used when a background task's failure is handed back to the caller.
 */
public final class d_2 {
  private d_2() {}

  /** Rethrows cause when it is an instance of type; otherwise returns normally. */
  public static <X extends Throwable> void a(Throwable cause, Class<X> type) throws X {
    if (cause != null && type.isInstance(cause)) {
      throw type.cast(cause);
    }
  }
}

package app.util;

import io.reactivex.disposables.CompositeDisposable;

public final class TimestampHolder {
  public long timestamp;

  public TimestampHolder() {
    new CompositeDisposable();
    // Starts at -1, distinct from any real millisecond timestamp.
    timestamp = -1L;
  }
}

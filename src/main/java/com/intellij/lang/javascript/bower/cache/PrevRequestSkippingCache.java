package com.intellij.lang.javascript.bower.cache;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * Fetches values one request at a time in the background and keeps the values fetched. A request that waits
 * while another one runs is dropped when a newer request comes, if it may be skipped: only the latest of the
 * requests the user has asked for in a row (by moving through a list, say) is fetched.
 */
public class PrevRequestSkippingCache<K, V> {
  private final Fetcher<K, V> myFetcher;
  private final Map<K, V> myValues = ContainerUtil.newConcurrentMap();
  private final Object myLock = new Object();
  private FetchCallback<K, V> myPendingCallback;
  private boolean myRunning;

  public PrevRequestSkippingCache(@NotNull Fetcher<K, V> fetcher) {
    myFetcher = fetcher;
  }

  /**
   * Gives the callback the value of its key: right away if it has been fetched, otherwise once it is fetched,
   * unless the request is skipped for a newer one.
   */
  public void fetch(@NotNull FetchCallback<K, V> callback) {
    // Read outside the lock; only non-null results are ever stored, so a key fetched as null is
    // fetched again next time.
    V value = myValues.get(callback.myKey);
    if (value != null) {
      // Runs on the caller's thread, while fetched values arrive on a pooled thread.
      callback.onSuccess(value);
      return;
    }
    synchronized (myLock) {
      if (myPendingCallback != null && !myPendingCallback.myCanBeSkipped) {
        // a waiting request that may not be skipped is fetched on its own
        FetchCallback<K, V> waiting = myPendingCallback;
        myPendingCallback = null;
        // Runs beside the loop, so two fetches of one key can overlap.
        ApplicationManager.getApplication().executeOnPooledThread(() -> run(waiting));
      }
      // a waiting request that may be skipped is dropped for this one: its callback is never called
      myPendingCallback = callback;
      // At most one runPending loop at a time.
      if (!myRunning) {
        myRunning = true;
        ApplicationManager.getApplication().executeOnPooledThread(this::runPending);
      }
    }
  }

  private void runPending() {
    while (true) {
      FetchCallback<K, V> callback;
      synchronized (myLock) {
        callback = myPendingCallback;
        myPendingCallback = null;
        // Cleared under the same lock that sees nothing pending, so a request set after this
        // starts a new loop rather than being stranded.
        if (callback == null) {
          myRunning = false;
          return;
        }
      }
      run(callback);
    }
  }

  private void run(@NotNull FetchCallback<K, V> callback) {
    // An earlier request for the same key may have filled the cache while this one waited.
    V value = myValues.get(callback.myKey);
    if (value == null) {
      try {
        value = myFetcher.fetch(callback.myKey);
      }
      catch (Exception e) {
        callback.onException(e);
        return;
      }
      if (value != null) {
        myValues.put(callback.myKey, value);
      }
    }
    callback.onSuccess(value);
  }

  public interface Fetcher<K, V> {
    @Nullable
    V fetch(@NotNull K key) throws Exception;
  }

  /**
   * A request for the value of a key: exactly one of its methods is called, unless the request is skipped.
   */
  public abstract static class FetchCallback<K, V> {
    private final K myKey;
    private final boolean myCanBeSkipped;

    public FetchCallback(@NotNull K key, boolean canBeSkipped) {
      myKey = key;
      myCanBeSkipped = canBeSkipped;
    }

    public abstract void onSuccess(@Nullable V result);

    public abstract void onException(@NotNull Exception e);
  }
}

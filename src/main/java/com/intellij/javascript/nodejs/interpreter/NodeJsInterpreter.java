package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * A Node.js interpreter of some {@link NodeJsInterpreterType}: a local executable, a WSL one, a remote one ...
 * It is referred to from settings by its reference name (see {@link NodeJsInterpreterRef}).
 */
public abstract class NodeJsInterpreter {

  @NotNull
  public abstract String getReferenceName();

  @NotNull
  public abstract String getPresentableName();

  /**
   * @return null if the version hasn't been fetched yet, a ref to null if it couldn't be determined
   */
  @Nullable
  public abstract Ref<SemVer> getCachedVersion();

  public abstract void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer);

  /**
   * @return an error message, or null if the interpreter is valid
   */
  @Nullable
  public abstract String validate(@Nullable Project project);

  @NotNull
  public abstract NodeJsInterpreterType<? extends NodeJsInterpreter> getType();

  /**
   * Like {@link #equals(Object)}, but also compares the state that doesn't take part in the identity.
   */
  public boolean deepEquals(@Nullable NodeJsInterpreter o) {
    // Subclasses with state outside their identity need to override this; by default both
    // comparisons are the same.
    return equals(o);
  }

  @NotNull
  public NodeJsInterpreterRef toRef() {
    return NodeJsInterpreterRef.create(this);
  }

  /**
   * Calls the consumer right away with the cached version if there is one, or once the version is fetched.
   */
  public void provideCachedVersionOrFetch(@NotNull NullableConsumer<? super SemVer> consumer) {
    // A cached Ref, even one holding null, ends the lookup: a version that couldn't be determined
    // isn't fetched again.
    Ref<SemVer> cachedVersion = getCachedVersion();
    if (cachedVersion != null) {
      // Here the consumer runs synchronously, on the caller's thread.
      consumer.consume(cachedVersion.get());
    }
    else {
      fetchVersion(consumer);
    }
  }

  @NotNull
  public Promise<SemVer> provideCachedVersionOrFetch() {
    Ref<SemVer> cachedVersion = getCachedVersion();
    if (cachedVersion != null) {
      return Promises.resolvedPromise(cachedVersion.get());
    }
    AsyncPromise<SemVer> promise = new AsyncPromise<>();
    // The promise resolves on whatever thread fetchVersion calls back on, and stays pending if it
    // never does.
    fetchVersion(version -> promise.setResult(version));
    return promise;
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.concurrency;

import java.util.concurrent.Future;

public interface CancellablePromise<T> extends Promise<T>, Future<T> {
}

/*
 * Caches language-service responses per PSI file, keyed by command, in a concurrent map that is
 * dropped whenever the project's PSI modification count changes. calculateWithCache looks in the
 * map first. On a miss it sends the command and stores a LoadingResponse placeholder holding the
 * future, so callers that find the placeholder wait on that future. The answer callback runs under
 * a read action and stores the processed result only if the file still has the same map it had
 * when the command was sent. returnResponseOrAwait turns either a finished map value or a future
 * into the result, waiting up to the timeout.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceFileCommandCache {
  /**
   * User-data key on the PsiFile under which the cached command-to-response map lives.
   */
  public static final Key<CachedValue<ConcurrentMap<JSLanguageServiceSimpleCommand, JSLanguageServiceResponse>>>
    KEY = Key.create("js.service.commands.file.cache");
  @NotNull private final JSLanguageServiceBase myService;

  public JSLanguageServiceFileCommandCache(@NotNull JSLanguageServiceBase service) {
    myService = service;
  }

  @NotNull
  public JSLanguageServiceBase getService() {
    return myService;
  }

  @Nullable
  public JSLanguageServiceResponse getCachedValue(@NotNull PsiFile psiFile, @NotNull JSLanguageServiceSimpleCommand command) {
    final ConcurrentMap<JSLanguageServiceSimpleCommand, JSLanguageServiceResponse> map = getCachedMap(psiFile);
    final JSLanguageServiceResponse response = map.get(command);
    // Pending placeholders are hidden, so null means either no entry or an answer that has not
    // arrived yet.
    return response instanceof LoadingResponse ? null : response;
  }

  @NotNull
  public ConcurrentMap<JSLanguageServiceSimpleCommand, JSLanguageServiceResponse> getCachedMap(@NotNull PsiFile psiFile) {
    // The map is created lazily per file and invalidated by any PSI change in the project, after
    // which the next call gets a fresh empty map.
    return CachedValuesManager.getCachedValue(psiFile, KEY,
                                              () -> CachedValueProvider.Result
                                                .create(ContainerUtil.newConcurrentMap(),
                                                        PsiModificationTracker.MODIFICATION_COUNT));
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public <T extends JSLanguageServiceResponse> T calculateWithCache(@NotNull PsiFile psiFile,
                                                                    @NotNull JSLanguageServiceSimpleCommand command,
                                                                    JSLanguageServiceCommandProcessor<T> processor,
                                                                    long timeoutMs) {
    // Returns null without touching the cache when the service can't be used or isn't created yet.
    if (!myService.checkCanUseService() || !myService.isServiceCreated()) {
      return null;
    }
    final ConcurrentMap<JSLanguageServiceSimpleCommand, JSLanguageServiceResponse> cachedMap = getCachedMap(psiFile);
    JSLanguageServiceResponse response = cachedMap.get(command);
    if (response != null) {
      // The hit may be a finished response or a LoadingResponse; passing no future makes the
      // helper take the placeholder's own future.
      return returnResponseOrAwait(null, response, timeoutMs);
    }
    final Project project = psiFile.getProject();
    Future<T> future = myService.sendCommand(command, (serviceObject, answer) -> ReadAction.compute(() -> {
      // Returns null when the file, project or service is gone, so nothing is processed or stored.
      if (!psiFile.isValid() || project.isDisposed() || !myService.isServiceCreated()) return null;

      T returnObject = processor.process(serviceObject, answer);
      ConcurrentMap<JSLanguageServiceSimpleCommand, JSLanguageServiceResponse> newMap = getCachedMap(psiFile);
      // A different map instance means the PSI changed after sending, so the result describes an
      // older file state and is not cached. If the answer arrives before the placeholder is
      // inserted, putIfAbsent later finds this stored result and returns it directly.
      if (newMap == cachedMap) {
        cachedMap.put(command, returnObject);
      }
      else {
        cachedMap.remove(command); // the map is stale, drop the pending entry
      }

      return returnObject;

    }));
    // No future means the command was not sent, so no placeholder is stored.
    if (future == null) {
      return null;
    }
    // putIfAbsent returns null when this call inserted the placeholder, so it waits on its own
    // future; otherwise it returns the value another caller stored first, and that value is used
    // instead.
    JSLanguageServiceResponse mapValue = cachedMap.putIfAbsent(command, new LoadingResponse<>(future));
    return returnResponseOrAwait(future, mapValue, timeoutMs);
  }

  @SuppressWarnings("unchecked")
  @Nullable
  private static <T extends JSLanguageServiceResponse> T returnResponseOrAwait(@Nullable Future<T> futureIn,
                                                                               @Nullable JSLanguageServiceResponse mapValue,
                                                                               long timeoutMs) {
    Future<T> future = futureIn;
    // Example: a finished response is returned as is, a LoadingResponse switches to its future,
    // and a null map value keeps the future passed in.
    if (mapValue != null) {
      if (!(mapValue instanceof LoadingResponse)) {
        return (T)mapValue;
      }
      future = ((LoadingResponse<T>)mapValue).myFuture;
    }
    // Waits on the chosen future for at most timeoutMs.
    return JSLanguageServiceUtil.awaitFuture(future, timeoutMs, 5L, null, false, null, true);
  }

  /**
   * Placeholder stored in the cache while the answer for a command is still pending.
   */
  private static class LoadingResponse<T> implements JSLanguageServiceResponse {
    /**
     * Future whose result replaces this placeholder; waiters reach it through
     * returnResponseOrAwait.
     */
    @NotNull private final Future<T> myFuture;

    LoadingResponse(@NotNull Future<T> future) {
      myFuture = future;
    }
  }
}

package com.intellij.lang.javascript.service.highlighting;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The requests for errors that highlighting passes of language services have sent and not used yet, per file, so
 * that the next pass may use the answer of a request sent for the same text.
 */
public class JSLanguageServiceHighlightingStateHolder {
  /**
   * Keys are weak, so a file's request goes away once the file is collected. The map takes
   * concurrent access.
   */
  private final Map<PsiFile, CalcState> myStates = ContainerUtil.createConcurrentWeakMap();
  /**
   * Volatile, so a read without locking sees a write made by another thread.
   */
  private volatile boolean myInitialized;

  /**
   * Whether a request has ever been sent through this holder.
   */
  public boolean isInitialized() {
    return myInitialized;
  }

  @Nullable
  public CalcState getState(@NotNull PsiFile file) {
    return myStates.get(file);
  }

  public void saveState(@NotNull PsiFile file, @NotNull CalcState state) {
    // Once set, this stays true; neither reset clears it.
    myInitialized = true;
    myStates.put(file, state);
  }

  public void reset(@NotNull PsiFile file) {
    myStates.remove(file);
  }

  /**
   * Drops the requests of all files.
   */
  public void reset() {
    myStates.clear();
  }

  /**
   * A request for the errors of a file, with the modification stamp of the document it was sent for.
   */
  public static class CalcState {
    @NotNull public final Future<List<JSAnnotationError>> future;
    /**
     * The stamp the future was sent for. The answer fits the document only while its stamp is
     * still this.
     */
    public final long stamp;

    public CalcState(@NotNull Future<List<JSAnnotationError>> future, long stamp) {
      this.future = future;
      this.stamp = stamp;
    }
  }
}

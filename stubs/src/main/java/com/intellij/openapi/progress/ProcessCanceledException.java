// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.ControlFlowException;
import org.jetbrains.annotations.Nullable;

public class ProcessCanceledException extends RuntimeException implements ControlFlowException {
  public ProcessCanceledException() {
  }

  public ProcessCanceledException(@Nullable Throwable cause) {
    super(cause);
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A stack trace the VM sent; the parent is the trace of the asynchronous call that led to it.
 */
public interface StackTraceValue {
  @NotNull
  List<CallFrameValue> callFrames();

  @Nullable
  String getDescription();

  @Nullable
  StackTraceValue getParent();
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.wip.protocol.runtime;

import org.jetbrains.annotations.NotNull;

/**
 * A frame of a stack trace the VM sent: where a function was running (line and column 0-based).
 */
public interface CallFrameValue {
  @NotNull
  String functionName();

  @NotNull
  String scriptId();

  @NotNull
  String url();

  int getLineNumber();

  int getColumnNumber();
}

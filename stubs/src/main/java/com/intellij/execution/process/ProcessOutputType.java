// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The kind of a chunk of process output: stdout, stderr or system text, possibly colored.
 */
public class ProcessOutputType extends Key<Object> {
  private final ProcessOutputType myStreamType;

  public ProcessOutputType(@NotNull String name) {
    super(name);
    myStreamType = null;
  }

  /**
   * A colored kind of output of the given stream.
   */
  public ProcessOutputType(@NotNull String name, @NotNull ProcessOutputType streamType) {
    super(name);
    myStreamType = streamType.getBaseOutputType();
  }

  @NotNull
  public ProcessOutputType getBaseOutputType() {
    return myStreamType != null ? myStreamType : this;
  }

  public boolean isStdout() {
    return getBaseOutputType() == ProcessOutputTypes.STDOUT;
  }

  public boolean isStderr() {
    return getBaseOutputType() == ProcessOutputTypes.STDERR;
  }

  public static boolean isStdout(@Nullable Key<?> key) {
    return key instanceof ProcessOutputType && ((ProcessOutputType)key).isStdout();
  }

  public static boolean isStderr(@Nullable Key<?> key) {
    return key instanceof ProcessOutputType && ((ProcessOutputType)key).isStderr();
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import java.util.EventObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessEvent extends EventObject {
  private final String myText;
  private final int myExitCode;

  public ProcessEvent(@NotNull ProcessHandler source) {
    this(source, null, 0);
  }

  public ProcessEvent(@NotNull ProcessHandler source, @Nullable String text) {
    this(source, text, 0);
  }

  public ProcessEvent(@NotNull ProcessHandler source, int exitCode) {
    this(source, null, exitCode);
  }

  private ProcessEvent(@NotNull ProcessHandler source, @Nullable String text, int exitCode) {
    super(source);
    myText = text;
    myExitCode = exitCode;
  }

  @NotNull
  public ProcessHandler getProcessHandler() {
    return (ProcessHandler)getSource();
  }

  public String getText() {
    return myText;
  }

  public int getExitCode() {
    return myExitCode;
  }
}

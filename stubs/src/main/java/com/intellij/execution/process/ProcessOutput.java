// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.process;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The collected output of a finished (or stopped) process.
 */
public class ProcessOutput {
  private final StringBuilder myStdoutBuilder = new StringBuilder();
  private final StringBuilder myStderrBuilder = new StringBuilder();
  private Integer myExitCode;
  private boolean myTimeout;
  private boolean myCancelled;

  public ProcessOutput() {
  }

  public synchronized void appendStdout(String text) {
    myStdoutBuilder.append(text);
  }

  public synchronized void appendStderr(String text) {
    myStderrBuilder.append(text);
  }

  @NotNull
  public synchronized String getStdout() {
    return myStdoutBuilder.toString();
  }

  @NotNull
  public synchronized String getStderr() {
    return myStderrBuilder.toString();
  }

  /**
   * Keeps empty lines, unlike the IDE's getStdoutLines(), which leaves them out.
   */
  @NotNull
  public List<String> getStdoutLines() {
    return splitLines(getStdout());
  }

  @NotNull
  public List<String> getStdoutLines(boolean excludeEmptyLines) {
    List<String> lines = splitLines(getStdout());
    if (excludeEmptyLines) {
      lines.removeIf(line -> line.trim().isEmpty());
    }
    return lines;
  }

  public void setExitCode(int exitCode) {
    myExitCode = exitCode;
  }

  public int getExitCode() {
    return myExitCode == null ? -1 : myExitCode;
  }

  public boolean isExitCodeSet() {
    return myExitCode != null;
  }

  public void setTimeout() {
    myTimeout = true;
  }

  public boolean isTimeout() {
    return myTimeout;
  }

  public void setCancelled() {
    myCancelled = true;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  @NotNull
  private static List<String> splitLines(@NotNull String text) {
    List<String> lines = new ArrayList<>();
    for (String line : text.split("\r\n|\r|\n")) {
      lines.add(line);
    }
    if (text.isEmpty()) {
      lines.clear();
    }
    return lines;
  }

  @Override
  public String toString() {
    return "{exitCode=" + myExitCode + ", timeout=" + myTimeout + ", cancelled=" + myCancelled +
           ", stdout=" + getStdout() + ", stderr=" + getStderr() + "}";
  }
}

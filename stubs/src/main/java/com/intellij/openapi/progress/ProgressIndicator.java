// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.Nullable;

public interface ProgressIndicator {
  void start();

  void stop();

  boolean isRunning();

  void cancel();

  boolean isCanceled();

  void setText(@Nullable String text);

  @Nullable
  String getText();

  void setText2(@Nullable String text);

  void setFraction(double fraction);

  void setIndeterminate(boolean indeterminate);

  void checkCanceled() throws ProcessCanceledException;
}

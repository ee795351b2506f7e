// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.progress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An indicator that shows nothing; it only remembers whether it runs and whether it was canceled.
 */
public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile boolean myRunning;
  private volatile boolean myCanceled;
  private volatile String myText;

  @NotNull
  public static ProgressIndicator notNullize(@Nullable ProgressIndicator indicator) {
    return indicator != null ? indicator : new EmptyProgressIndicator();
  }

  @Override
  public void start() {
    myRunning = true;
    myCanceled = false;
  }

  @Override
  public void stop() {
    myRunning = false;
  }

  @Override
  public boolean isRunning() {
    return myRunning;
  }

  @Override
  public void cancel() {
    myCanceled = true;
  }

  @Override
  public boolean isCanceled() {
    return myCanceled;
  }

  @Override
  public void setText(@Nullable String text) {
    myText = text;
  }

  @Nullable
  @Override
  public String getText() {
    return myText;
  }

  @Override
  public void setText2(@Nullable String text) {
  }

  @Override
  public void setFraction(double fraction) {
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
  }

  @Override
  public void checkCanceled() {
    if (myCanceled) throw new ProcessCanceledException();
  }
}

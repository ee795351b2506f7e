// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.awt.RelativePoint;

import org.jetbrains.annotations.NotNull;

/**
 * A "got it" balloon; it is never shown, so its callback is never run.
 */
public final class GotItMessage {
  private final String myTitle;
  private final String myMessage;
  private Runnable myCallback;
  private Disposable myDisposable;

  private GotItMessage(@NotNull String title, @NotNull String message) {
    myTitle = title;
    myMessage = message;
  }

  @NotNull
  public static GotItMessage createMessage(@NotNull String title, @NotNull String message) {
    return new GotItMessage(title, message);
  }

  @NotNull
  public GotItMessage setCallback(@NotNull Runnable callback) {
    myCallback = callback;
    return this;
  }

  @NotNull
  public GotItMessage setDisposable(@NotNull Disposable disposable) {
    myDisposable = disposable;
    return this;
  }

  public void show(@NotNull RelativePoint point, @NotNull Balloon.Position position) {
  }
}

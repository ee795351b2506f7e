// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public interface BalloonBuilder {
  @NotNull
  BalloonBuilder setFadeoutTime(long fadeoutTime);

  @NotNull
  Balloon createBalloon();
}

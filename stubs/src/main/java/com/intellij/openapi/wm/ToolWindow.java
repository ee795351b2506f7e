// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ToolWindow {
  boolean isActive();

  void activate(@Nullable Runnable runnable);

  void show(@Nullable Runnable runnable);

  void hide(@Nullable Runnable runnable);

  void setAvailable(boolean available, @Nullable Runnable runnable);

  void setIcon(@NotNull Icon icon);

  @Nullable
  Icon getIcon();

  void setStripeTitle(@NotNull String title);

  void setToHideOnEmptyContent(boolean hideOnEmpty);

  boolean isDisposed();

  @NotNull
  ContentManager getContentManager();
}

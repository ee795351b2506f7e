// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.ContentManager;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No window shows here: a registered tool window is an in-memory holder of its contents and state.
 */
public class ToolWindowManager {
  private static final Map<Project, ToolWindowManager> ourInstances = new WeakHashMap<>();

  private final Map<String, PlainToolWindow> myToolWindows = new ConcurrentHashMap<>();

  @NotNull
  public static ToolWindowManager getInstance(@NotNull Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, p -> new ToolWindowManager());
    }
  }

  @NotNull
  public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor,
                                       @NotNull Disposable parentDisposable, boolean canWorkInDumbMode) {
    return registerToolWindow(id, canCloseContent, anchor, parentDisposable, canWorkInDumbMode, false);
  }

  /**
   * Keeps only the id, ignoring the other arguments, and replaces any window already under it; the
   * IDE rejects a duplicate id.
   */
  @NotNull
  public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor,
                                       @NotNull Disposable parentDisposable, boolean canWorkInDumbMode, boolean secondary) {
    PlainToolWindow toolWindow = new PlainToolWindow();
    myToolWindows.put(id, toolWindow);
    return toolWindow;
  }

  public void unregisterToolWindow(@NotNull String id) {
    PlainToolWindow toolWindow = myToolWindows.remove(id);
    if (toolWindow != null) {
      toolWindow.myDisposed = true;
    }
  }

  @Nullable
  public ToolWindow getToolWindow(@Nullable String id) {
    return id == null ? null : myToolWindows.get(id);
  }

  private static final class PlainToolWindow implements ToolWindowEx {
    private final ContentManager myContentManager = new ContentManager();
    private Icon myIcon;
    private boolean myDisposed;

    @Override
    public boolean isActive() {
      // Never active, since nothing is shown; the IDE reports whether the window is active.
      return false;
    }

    @Override
    public void activate(@Nullable Runnable runnable) {
      run(runnable);
    }

    @Override
    public void show(@Nullable Runnable runnable) {
      run(runnable);
    }

    @Override
    public void hide(@Nullable Runnable runnable) {
      run(runnable);
    }

    @Override
    public void setAvailable(boolean available, @Nullable Runnable runnable) {
      run(runnable);
    }

    /**
     * Runs the callback at once on the calling thread; the IDE runs it once the window has
     * changed, maybe later.
     */
    private static void run(@Nullable Runnable runnable) {
      if (runnable != null) {
        runnable.run();
      }
    }

    @Override
    public void setIcon(@NotNull Icon icon) {
      myIcon = icon;
    }

    @Nullable
    @Override
    public Icon getIcon() {
      return myIcon;
    }

    @Override
    public void setStripeTitle(@NotNull String title) {
    }

    @Override
    public void setToHideOnEmptyContent(boolean hideOnEmpty) {
    }

    @Override
    public boolean isDisposed() {
      return myDisposed;
    }

    @NotNull
    @Override
    public ContentManager getContentManager() {
      return myContentManager;
    }

    @Override
    public void setTitleActions(AnAction... actions) {
    }

    @Override
    public void setAdditionalGearActions(@Nullable ActionGroup additionalGearActions) {
    }
  }
}

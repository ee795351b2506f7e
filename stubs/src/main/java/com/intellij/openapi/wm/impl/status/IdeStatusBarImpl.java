// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdeStatusBarImpl extends JPanel implements StatusBar {
  private final Project myProject;
  private final Map<String, StatusBarWidget> myWidgets = new LinkedHashMap<>();

  public IdeStatusBarImpl(@Nullable Project project) {
    myProject = project;
  }

  @Override
  public void addWidget(@NotNull StatusBarWidget widget) {
    myWidgets.put(widget.ID(), widget);
    widget.install(this);
  }

  @Nullable
  @Override
  public StatusBarWidget getWidget(@NotNull String id) {
    return myWidgets.get(id);
  }

  @Override
  public void removeWidget(@NotNull String id) {
    // Drops the widget without disposing it, unlike the IDE, which disposes it.
    myWidgets.remove(id);
  }

  @Override
  public void updateWidget(@NotNull String id) {
  }

  @Nullable
  @Override
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public JComponent getWidgetComponent(@NotNull String id) {
    // Always null; the IDE gives the widget's component.
    return null;
  }
}

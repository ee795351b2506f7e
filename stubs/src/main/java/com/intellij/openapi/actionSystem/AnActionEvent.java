// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnActionEvent {
  private final InputEvent myInputEvent;
  private final DataContext myDataContext;
  private final String myPlace;
  private final Presentation myPresentation;

  public AnActionEvent(@Nullable InputEvent inputEvent,
                       @NotNull DataContext dataContext,
                       @NotNull String place,
                       @NotNull Presentation presentation) {
    myInputEvent = inputEvent;
    myDataContext = dataContext;
    myPlace = place;
    myPresentation = presentation;
  }

  @Nullable
  public InputEvent getInputEvent() {
    return myInputEvent;
  }

  @NotNull
  public DataContext getDataContext() {
    return myDataContext;
  }

  @NotNull
  public String getPlace() {
    return myPlace;
  }

  @NotNull
  public Presentation getPresentation() {
    return myPresentation;
  }

  @Nullable
  public Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  @Nullable
  public <T> T getData(@NotNull DataKey<T> key) {
    return myDataContext.getData(key);
  }

  @NotNull
  public <T> T getRequiredData(@NotNull DataKey<T> key) {
    T data = getData(key);
    if (data == null) {
      throw new AssertionError("No " + key.getName() + " in the data context");
    }
    return data;
  }
}

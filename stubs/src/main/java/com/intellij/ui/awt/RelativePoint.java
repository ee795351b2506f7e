// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * A point given relative to a component.
 */
public class RelativePoint {
  private final Component myComponent;
  private final Point myPointOnComponent;

  public RelativePoint(@NotNull MouseEvent event) {
    this(event.getComponent(), event.getPoint());
  }

  public RelativePoint(@NotNull Component aComponent, @NotNull Point aPointOnComponent) {
    myComponent = aComponent;
    myPointOnComponent = aPointOnComponent;
  }

  /**
   * A point on the screen.
   */
  public RelativePoint(@NotNull Point screenPoint) {
    myComponent = null;
    myPointOnComponent = screenPoint;
  }

  @NotNull
  public static RelativePoint getSouthEastOf(@NotNull JComponent component) {
    return new RelativePoint(component, new Point(component.getWidth(), component.getHeight()));
  }

  public Component getComponent() {
    return myComponent;
  }

  @NotNull
  public Point getPoint() {
    return myPointOnComponent;
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.ObjectValue;

import javax.swing.Icon;

/**
 * The node of a variable in the variables view.
 */
public final class VariableView {
  private VariableView() {
  }

  /**
   * Shows the object with its description, as a node that can be expanded to its properties.
   */
  public static void setObjectPresentation(@NotNull ObjectValue value, @NotNull Icon icon, @NotNull XValueNode node) {
    String description = value.getValueString() != null ? value.getValueString() : value.getClassName() != null ? value.getClassName() : "Object";
    node.setPresentation(icon, new XValuePresentation() {
      @Override
      public void renderValue(@NotNull XValueTextRenderer renderer) {
        renderer.renderComment(description);
      }
    }, true);
  }
}

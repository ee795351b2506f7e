// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.Value;

import java.util.List;

/**
 * Shows an object as its class name followed by the chosen properties: {@code Point {x: 1, y: 2}}.
 */
public class CustomPropertiesValuePresentation extends XValuePresentation {
  private final ObjectValue myValue;
  private final List<Variable> myProperties;

  public CustomPropertiesValuePresentation(@NotNull ObjectValue value, @NotNull List<Variable> properties) {
    myValue = value;
    myProperties = properties;
  }

  @Override
  public void renderValue(@NotNull XValueTextRenderer renderer) {
    String className = myValue.getClassName();
    if (className != null) {
      renderer.renderComment(className + " ");
    }
    StringBuilder builder = new StringBuilder("{");
    for (int i = 0; i < myProperties.size(); i++) {
      Variable property = myProperties.get(i);
      if (i > 0) builder.append(", ");
      Value value = property.getValue();
      String valueString = value == null ? null : value.getValueString();
      builder.append(property.getName()).append(": ").append(valueString == null ? "..." : valueString);
    }
    renderer.renderValue(builder.append('}').toString());
  }
}

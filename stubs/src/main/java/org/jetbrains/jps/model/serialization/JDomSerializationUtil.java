// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.jps.model.serialization;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JDomSerializationUtil {
  private JDomSerializationUtil() {
  }

  /**
   * The {@code <component name="...">} child of the root element with the given name, or null.
   */
  @Nullable
  public static Element findComponent(@Nullable Element root, @NotNull String componentName) {
    if (root == null) {
      return null;
    }
    for (Object child : root.getChildren("component")) {
      Element element = (Element)child;
      if (componentName.equals(element.getAttributeValue("name"))) {
        return element;
      }
    }
    return null;
  }
}

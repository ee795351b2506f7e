// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.configuration;

import java.util.Map;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EnvironmentVariablesComponent {
  static final String ENVS = "envs";
  static final String ENV = "env";
  static final String NAME = "name";
  static final String VALUE = "value";

  private EnvironmentVariablesComponent() {
  }

  /**
   * Reads the {@code <envs><env name value/></envs>} child of the element into the map.
   */
  public static void readExternal(@NotNull Element element, @NotNull Map<String, String> envs) {
    Element envsElement = element.getChild(ENVS);
    if (envsElement == null) {
      return;
    }
    for (Object child : envsElement.getChildren(ENV)) {
      Element envElement = (Element)child;
      String name = envElement.getAttributeValue(NAME);
      String value = envElement.getAttributeValue(VALUE);
      if (name != null && value != null) {
        envs.put(name, value);
      }
    }
  }

  public static void writeExternal(@NotNull Element element, @Nullable Map<String, String> envs) {
    Element envsElement = new Element(ENVS);
    if (envs != null) {
      for (Map.Entry<String, String> entry : envs.entrySet()) {
        envsElement.addContent(new Element(ENV).setAttribute(NAME, entry.getKey()).setAttribute(VALUE, entry.getValue()));
      }
    }
    element.addContent(envsElement);
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes settings as XML: a custom field is {@code <name value="..."/>}, a field is
 * {@code <option name="..." value="..."/>}.
 */
public final class JDOMExternalizerUtil {
  private static final String VALUE = "value";

  private JDOMExternalizerUtil() {
  }

  @Nullable
  public static String readField(@NotNull Element parent, @NotNull String fieldName) {
    for (Object child : parent.getChildren("option")) {
      Element option = (Element)child;
      if (fieldName.equals(option.getAttributeValue("name"))) {
        return option.getAttributeValue(VALUE);
      }
    }
    return null;
  }

  public static void writeCustomField(@NotNull Element parent, @NotNull String tagName, @Nullable String value) {
    Element element = new Element(tagName);
    if (value != null) {
      element.setAttribute(VALUE, value);
    }
    parent.addContent(element);
  }

  @Nullable
  public static String readCustomField(@NotNull Element parent, @NotNull String tagName) {
    Element element = parent.getChild(tagName);
    return element == null ? null : element.getAttributeValue(VALUE);
  }

  public static void addChildrenWithValueAttribute(@NotNull Element parent, @NotNull String childTagName,
                                                   @NotNull Collection<String> attributeValues) {
    for (String value : attributeValues) {
      writeCustomField(parent, childTagName, value);
    }
  }

  @NotNull
  public static List<String> getChildrenValueAttributes(@NotNull Element parent, @NotNull String childTagName) {
    List<String> result = new ArrayList<>();
    for (Object child : parent.getChildren(childTagName)) {
      String value = ((Element)child).getAttributeValue(VALUE);
      if (value != null) result.add(value);
    }
    return result;
  }
}

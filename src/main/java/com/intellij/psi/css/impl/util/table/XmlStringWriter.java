/*
 * Builds XML text in one StringBuilder. Pending attributes gather in an insertion-ordered map
 * until the next tag starts, and a stack of open tag names both sets the indent and supplies the
 * name for each closing tag. Every printlnOpeningTag needs a matching printlnClosingTag; closing
 * with nothing open fails on the empty stack.
 */
package com.intellij.psi.css.impl.util.table;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Writes indented XML into a string. Attributes added with addAttribute go to the next tag printed.
 */
public class XmlStringWriter {
  @NonNls private static final String INDENT = "  ";

  private final StringBuilder myBuilder = new StringBuilder();
  /**
   * Keeps attributes in the order added; adding a name twice keeps its first position with the
   * last value.
   */
  private final Map<String, String> myAttributes = new LinkedHashMap<>();
  private final Deque<String> myOpenTags = new ArrayDeque<>();

  public void addAttribute(@NonNls @NotNull String name, @NotNull String value) {
    myAttributes.put(name, value);
  }

  public void addAttribute(@NonNls @NotNull String name, int value) {
    myAttributes.put(name, String.valueOf(value));
  }

  public void printlnOpeningTag(@NonNls @NotNull String name) {
    startTag(name);
    myBuilder.append(">\n");
    // Pushed after the tag is written, so the tag itself gets the outer indent and its content one
    // level deeper.
    myOpenTags.push(name);
  }

  public void printlnClosingTag() {
    // Popped before indenting, so the closing tag lines up with its opening tag.
    String name = myOpenTags.pop();
    indent();
    myBuilder.append("</").append(name).append(">\n");
  }

  public void printlnShortTag(@NonNls @NotNull String name) {
    startTag(name);
    myBuilder.append("/>\n");
  }

  public void printlnFullTag(@NonNls @NotNull String name, @NotNull String text) {
    startTag(name);
    // Text and attribute values are escaped; tag and attribute names are written as given.
    myBuilder.append('>').append(StringUtil.escapeXmlEntities(text)).append("</").append(name).append(">\n");
  }

  private void startTag(@NotNull String name) {
    indent();
    myBuilder.append('<').append(name);
    for (Map.Entry<String, String> attribute : myAttributes.entrySet()) {
      myBuilder.append(' ').append(attribute.getKey()).append("=\"").append(StringUtil.escapeXmlEntities(attribute.getValue())).append('"');
    }
    // Cleared here so each batch of attributes goes to one tag only.
    myAttributes.clear();
  }

  private void indent() {
    // Two spaces per open tag, e.g. two open tags give four spaces.
    myBuilder.append(StringUtil.repeat(INDENT, myOpenTags.size()));
  }

  @NotNull
  public String getText() {
    return myBuilder.toString();
  }

  @Override
  public String toString() {
    return getText();
  }
}

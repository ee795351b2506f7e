// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.fileTemplates;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A named text with ${NAME} placeholders that are filled from properties.
 */
public class FileTemplate {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

  private final String myName;
  private final String myExtension;
  private final String myText;

  public FileTemplate(@NotNull String name, @NotNull String extension, @NotNull String text) {
    myName = name;
    myExtension = extension;
    myText = text;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getExtension() {
    return myExtension;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  @NotNull
  public String getText(@NotNull Properties attributes) {
    Matcher matcher = VARIABLE.matcher(myText);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String value = attributes.getProperty(matcher.group(1));
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}

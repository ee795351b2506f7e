// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.fileTemplates;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * A named text with ${NAME} placeholders that are filled from properties, and lines kept or left out by
 * "#if ($NAME)", "#else" and "#end" lines.
 */
public class FileTemplate {
  /**
   * Only the braced form is filled; a bare $NAME stays as written, though Velocity fills it too.
   */
  private static final Pattern VARIABLE = Pattern.compile("\\$(!?)\\{(\\w+)}");
  private static final Pattern DIRECTIVE = Pattern.compile("#if\\s*\\(\\s*\\$(\\w+)\\s*\\)|#else|#end");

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

  /**
   * The text with each ${NAME} filled from the attributes (one that is missing stays as it is, but $!{NAME} is left
   * empty), of the lines between an "#if ($NAME)" line and its "#else" or "#end" line those that hold: the ones
   * before "#else" when NAME is given, the ones after it when not.
   */
  @NotNull
  public String getText(@NotNull Properties attributes) {
    StringBuilder result = new StringBuilder();
    // for each open #if: whether its lines are kept, and whether those after #else are
    Deque<boolean[]> branches = new ArrayDeque<>();
    for (String line : myText.split("(?<=\n)")) {
      Matcher directive = DIRECTIVE.matcher(line.trim());
      boolean kept = branches.isEmpty() || branches.peek()[0];
      if (!directive.matches()) {
        if (kept) {
          result.append(fill(line, attributes));
        }
      }
      else if (directive.group(1) != null) {
        boolean given = attributes.getProperty(directive.group(1)) != null;
        branches.push(new boolean[]{kept && given, kept && !given});
      }
      else if (!branches.isEmpty() && line.trim().equals("#else")) {
        boolean[] branch = branches.peek();
        branch[0] = branch[1];
      }
      else if (!branches.isEmpty()) {
        branches.pop();
      }
    }
    return result.toString();
  }

  @NotNull
  private static String fill(@NotNull String line, @NotNull Properties attributes) {
    Matcher matcher = VARIABLE.matcher(line);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String value = attributes.getProperty(matcher.group(2));
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group(1).isEmpty() ? matcher.group() : ""));
    }
    matcher.appendTail(result);
    return result.toString();
  }
}

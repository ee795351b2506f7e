/*
 * Parses gulp's tree-style task listing, drawn with box-drawing characters, into task names and
 * their children. A leading bracketed tag is stripped from each line. A line that starts with a
 * branch character opens a top-level task, and an indented branch line adds a child to it. Any
 * other non-empty line closes the current task. Results go into a LinkedHashMap, so order follows
 * first appearance, and a repeated name keeps its position but takes the later children.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.google.common.base.Splitter;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpPseudoGraphicTaskListParser implements GulpTaskListParser {
  public static final GulpPseudoGraphicTaskListParser INSTANCE = new GulpPseudoGraphicTaskListParser();

  private static final char BOX_DRAWINGS_VERTICAL = '\u2502';
  private static final char BOX_DRAWINGS_LIGHT_VERTICAL_AND_RIGHT = '\u251C';
  private static final char BOX_DRAWINGS_LIGHT_UP_AND_RIGHT = '\u2514';
  private static final char BOX_DRAWINGS_LIGHT_DOWN_AND_RIGHT = '\u250C';

  @NotNull
  @Override
  public List<Pair<String, List<String>>> parseTaskList(@NotNull String text) {
    Iterable<String> lines = Splitter.on('\n').split(text);
    LinkedHashMap<String, List<String>> res = new LinkedHashMap<String, List<String>>();
    String topLevelName = null;
    List<String> children = null;
    for (String line : lines) {
      // For example "[gulp] ├── build" becomes "├── build", from which the name "build" is read.
      line = trimPrefix(line);
      if (line.isEmpty()) {
        continue;
      }
      char firstChar = line.charAt(0);
      if (isPseudoTreeStartChar(firstChar)) {
        if (topLevelName != null) {
          // The previous task is stored before a new one starts; tasks without child lines get a
          // shared empty list.
          res.put(topLevelName, ObjectUtils.notNull(children, Collections.<String>emptyList()));
        }
        // A start line with no space gives a null name, so that task and its children are never
        // stored.
        topLevelName = getName(line, 0);
        children = null;
      }
      else if (line.length() >= 3 && (firstChar == BOX_DRAWINGS_VERTICAL || firstChar == ' ')
               && line.charAt(1) == ' ' && isPseudoTreeStartChar(line.charAt(2))) {
        String childName = getName(line, 3);
        if (children == null) {
          children = new ArrayList<String>();
        }
        children.add(childName);
      }
      else if (topLevelName != null) {
        // Any other non-empty line ends the current tree, so later indented lines cannot attach to
        // it.
        res.put(topLevelName, ObjectUtils.notNull(children, Collections.<String>emptyList()));
        topLevelName = null;
        children = null;
      }
    }
    if (topLevelName != null) {
      res.put(topLevelName, ObjectUtils.notNull(children, Collections.<String>emptyList()));
    }
    List<Pair<String, List<String>>> pairs = new ArrayList<Pair<String, List<String>>>(res.size());
    for (Map.Entry<String, List<String>> entry : res.entrySet()) {
      pairs.add(Pair.create(entry.getKey(), entry.getValue()));
    }
    return pairs;
  }

  @Nullable
  private static String getName(@NotNull String line, int fromInd) {
    int startInd = line.indexOf(' ', fromInd);
    if (startInd >= 0) {
      return line.substring(startInd + 1);
    }
    return null;
  }

  private static boolean isPseudoTreeStartChar(int ch) {
    return ch == BOX_DRAWINGS_LIGHT_VERTICAL_AND_RIGHT || ch == BOX_DRAWINGS_LIGHT_UP_AND_RIGHT || ch == BOX_DRAWINGS_LIGHT_DOWN_AND_RIGHT;
  }

  @NotNull
  private static String trimPrefix(@NotNull String line) {
    int endInd = line.indexOf(']');
    // A tag is removed only when the line begins with '[', along with one following space.
    if (endInd >= 0 && line.charAt(0) == '[') {
      if (endInd + 1 < line.length() && line.charAt(endInd + 1) == ' ') {
        endInd++;
      }
      return line.substring(endInd + 1);
    }
    return line;
  }
}

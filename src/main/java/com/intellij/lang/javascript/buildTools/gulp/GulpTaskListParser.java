package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Reads the tasks gulp lists: the names of the tasks with the names of the tasks each depends on.
 */
public interface GulpTaskListParser {
  /**
   * Each pair is a task name and the names of the tasks it depends on. Throws when the text cannot
   * be read as a task list.
   */
  @NotNull
  List<Pair<String, List<String>>> parseTaskList(@NotNull String text) throws GulpTaskListParseException;
}

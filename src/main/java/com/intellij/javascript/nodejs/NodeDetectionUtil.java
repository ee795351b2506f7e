/*
 * Deprecated holder whose only method always returns an empty list, whatever interpreters exist on
 * the system.
 */
package com.intellij.javascript.nodejs;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class NodeDetectionUtil {

  private NodeDetectionUtil() {
  }

  @Deprecated
  public static @NotNull List<File> listAllPossibleNodeInterpreters() {
    return Collections.emptyList();
  }

}

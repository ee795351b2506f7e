package com.intellij.lang.javascript.service;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * What a language service needs to highlight a file: the file and the state of the other files the IDE holds.
 */
public class JSFileHighlightingInfo {
  /**
   * Both fields are set once in the constructor and are never null. The class holds data only.
   */
  @NotNull public final VirtualFile file;
  @NotNull public final JSLanguageServiceUpdateContext updateContext;

  public JSFileHighlightingInfo(@NotNull VirtualFile file, @NotNull JSLanguageServiceUpdateContext updateContext) {
    this.file = file;
    this.updateContext = updateContext;
  }
}

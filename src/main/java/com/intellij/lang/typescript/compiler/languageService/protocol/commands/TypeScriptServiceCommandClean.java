package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.Nullable;

/**
 * Drops what the services know of the project of a compiler configuration, or of all projects: they read them
 * again.
 */
public class TypeScriptServiceCommandClean {
  /**
   * Kept as given: an empty string is not turned into null, so readers must test for both.
   */
  @Nullable private final String myCompilerId;

  public TypeScriptServiceCommandClean(@Nullable String compilerId) {
    myCompilerId = compilerId;
  }

  /**
   * @return the path of the configuration, or null (or "") for all projects
   */
  @Nullable
  public String getCompilerId() {
    return myCompilerId;
  }
}

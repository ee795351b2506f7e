package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the suggestions (hints that are not errors) for a file.
 */
public class SuggestionDiagnosticsSyncRequest extends DiagnosticsSyncRequestBase {
  public SuggestionDiagnosticsSyncRequest(@NotNull String path, @Nullable String projectFileName) {
    // projectFileName may be null; two requests are equal only when both paths match.
    super("suggestionDiagnosticsSync", path, projectFileName);
  }
}

/*
 * Requests the semantic errors of one file; the base class also compares by request class, so this
 * never matches a syntactic request.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the semantic errors of a file.
 */
public class SemanticDiagnosticsSyncRequest extends DiagnosticsSyncRequestBase {
  public SemanticDiagnosticsSyncRequest(@NotNull String path, @Nullable String projectFileName) {
    super("semanticDiagnosticsSync", path, projectFileName);
  }
}

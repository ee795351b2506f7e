/*
 * Requests the syntactic errors of one file; the base class also compares by request class, so
 * this never matches a semantic request.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the syntactic errors of a file.
 */
public class SyntacticDiagnosticsSyncRequest extends DiagnosticsSyncRequestBase {
  public SyntacticDiagnosticsSyncRequest(@NotNull String path, @Nullable String projectFileName) {
    super("syntacticDiagnosticsSync", path, projectFileName);
  }
}

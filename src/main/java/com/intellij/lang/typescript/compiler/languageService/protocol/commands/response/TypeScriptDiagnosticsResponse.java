/*
 * Diagnostics grouped by file. Each info pairs a file path with its diagnostics. A diagnostic has
 * an optional start and end, message text, category, numeric code, source and optional related
 * information that points at spans in other locations.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands.response;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceResponse;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;

import org.jetbrains.annotations.Nullable;

public class TypeScriptDiagnosticsResponse implements JSLanguageServiceResponse {
  public DiagnosticsResponseInfo[] infos;

  public static class DiagnosticsResponseInfo {
    public LocalFilePath file;
    public DiagnosticsResponseDiagnostics[] diagnostics;
  }

  public static class DiagnosticsResponseDiagnostics {
    @Nullable
    public DiagnosticsResponseDiagnosticsLineInfo start;
    @Nullable
    public DiagnosticsResponseDiagnosticsLineInfo end;
    public String text;

    public String category;
    /**
     * Stays -1 when nothing assigns it, which keeps it distinct from a real code of 0. The same
     * default applies to related information.
     */
    public int code = -1;

    public String source;
    @Nullable
    public DiagnosticRelatedInformation[] relatedInformation;
  }

  public static class DiagnosticRelatedInformation {
    @Nullable public String category;
    public int code = -1;
    @Nullable public TypeScriptResponseCommon.FileSpan span;
    @Nullable public String message;
  }

  /**
   * A position held as separate line and offset integers, with the same shape as
   * TypeScriptResponseCommon.Location.
   */
  public static class DiagnosticsResponseDiagnosticsLineInfo {
    public int line;
    public int offset;
  }
}

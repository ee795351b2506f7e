package com.intellij.lang.typescript.compiler.languageService;

import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnostics;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse.DiagnosticsResponseDiagnosticsLineInfo;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A diagnostic of the TypeScript server: besides the text and the place, the code of the error (-1 when it has
 * none) and the tool that reported it ("tslint" for the lint plug-in, none for the compiler).
 */
public class TypeScriptLanguageServiceAnnotationResult extends JSLanguageServiceAnnotationResult {
  /**
   * The category of the suggestions of the server: they are not shown as problems.
   */
  private static final String SUGGESTION_CATEGORY = "suggestion";
  private static final String HIDDEN_CATEGORY = "hide";

  private final int myErrorCode;
  @Nullable private final String mySource;

  /**
   * An error of the whole file, without a place in it.
   */
  public TypeScriptLanguageServiceAnnotationResult(@NotNull String errorText, @Nullable String fileAbsolutePath) {
    // Category "error", all positions 0, code -1 and no source: the result belongs to the whole
    // file, not to a range in it.
    this(errorText, null, fileAbsolutePath, "error", 0, 0, 0, 0, -1, null);
  }

  public TypeScriptLanguageServiceAnnotationResult(@NotNull String errorText,
                                                   @Nullable String tooltipText,
                                                   @Nullable String fileAbsolutePath,
                                                   @Nullable String category,
                                                   int line,
                                                   int column,
                                                   int lineEnd,
                                                   int columnEnd,
                                                   int errorCode,
                                                   @Nullable String source) {
    super(errorText, tooltipText, fileAbsolutePath, category, line, column, lineEnd, columnEnd);
    myErrorCode = errorCode;
    mySource = source;
  }

  /**
   * The annotation of a diagnostic the server reported for the file; the server counts lines and offsets from one.
   * The text gets the code of the error appended, e.g. "Cannot find name 'x'. (TS2304)"; suggestions are hidden.
   */
  @NotNull
  public static TypeScriptLanguageServiceAnnotationResult buildAnnotation(@Nullable String fileName,
                                                                          @NotNull DiagnosticsResponseDiagnostics diagnostic) {
    DiagnosticsResponseDiagnosticsLineInfo start = diagnostic.start;
    DiagnosticsResponseDiagnosticsLineInfo end = diagnostic.end;
    // A missing start puts the annotation at 0:0. A missing end gives an empty range at the start,
    // e.g. start 3:5 with no end gives 3:5 to 3:5.
    int line = start == null ? 0 : start.line;
    int column = start == null ? 0 : start.offset;
    int lineEnd = end == null ? line : end.line;
    int columnEnd = end == null ? column : end.offset;

    String text = StringUtil.notNullize(diagnostic.text);
    String source = diagnostic.source;
    String description = text;
    // Only diagnostics that have a code and are not from "tslint" get the code appended. A
    // "tslint" diagnostic, or one with another source and code -1, gets "source: text". Code 2304
    // with no source gives "text (TS2304)"; source "tslint" gives "tslint: text".
    if (diagnostic.code != -1 && !"tslint".equals(source)) {
      description = text + " (TS" + diagnostic.code + ")";
    }
    else if (!StringUtil.isEmpty(source)) {
      description = source + ": " + text;
    }
    // The category is compared ignoring case. Any other category, null included, is passed through
    // unchanged.
    String category = SUGGESTION_CATEGORY.equalsIgnoreCase(diagnostic.category) ? HIDDEN_CATEGORY : diagnostic.category;
    // The tooltip keeps the plain text, without the code or the source.
    return new TypeScriptLanguageServiceAnnotationResult(description, text, fileName, category, line, column, lineEnd, columnEnd,
                                                         diagnostic.code, source);
  }

  public int getErrorCode() {
    return myErrorCode;
  }

  @Nullable
  public String getSource() {
    return mySource;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    TypeScriptLanguageServiceAnnotationResult result = (TypeScriptLanguageServiceAnnotationResult)o;
    return myErrorCode == result.myErrorCode && Objects.equals(mySource, result.mySource);
  }

  @Override
  public int hashCode() {
    // Combines the same fields equals compares, so equal results hash equally.
    return 31 * super.hashCode() + Objects.hash(myErrorCode, mySource);
  }
}

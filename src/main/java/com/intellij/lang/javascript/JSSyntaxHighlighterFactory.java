/*
 * Supplies the syntax highlighter for a JavaScript file, picking the ES6 highlighter or the plain
 * JSHighlighter from the option holder of the file's detected dialect. When there is no project,
 * no file or no detected dialect, the E4X option holder is used instead.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6SyntaxHighlighterFactory;
import com.intellij.lang.javascript.highlighting.JSHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSyntaxHighlighterFactory extends SyntaxHighlighterFactory {

  @Override
  @NotNull
  public SyntaxHighlighter getSyntaxHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    final DialectOptionHolder optionHolder =
      ObjectUtils.coalesce(detectDialectFromVirtualFile(project, virtualFile), JavascriptLanguage.E4X_OPTION_HOLDER);
    // The holder's isECMA6 flag alone selects the highlighter class; both are built with the same
    // holder and false.
    return optionHolder.isECMA6
      ? new ECMA6SyntaxHighlighterFactory.ECMA6SyntaxHighlighter(optionHolder, false)
      : new JSHighlighter(optionHolder, false);
  }

  @Nullable
  protected static DialectOptionHolder detectDialectFromVirtualFile(@Nullable Project project, @Nullable VirtualFile virtualFile) {
    // Dialect detection needs both the file and the project; with either missing the caller falls
    // back to the default holder.
    if (virtualFile != null && project != null) {
      final JSLanguageDialect dialect = DialectDetector.getLanguageDialect(virtualFile, project);
      return dialect != null ? dialect.getOptionHolder() : null;
    }
    return null;
  }
}

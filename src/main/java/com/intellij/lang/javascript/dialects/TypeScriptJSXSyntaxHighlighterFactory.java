/*
 * Gives TypeScript JSX files their syntax highlighter, built with the TSX option holder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptJSXSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  public TypeScriptJSXSyntaxHighlighterFactory() {
  }

  @NotNull
  public SyntaxHighlighter getSyntaxHighlighter(@Nullable final Project project, @Nullable final VirtualFile virtualFile) {
    // Project and file are ignored, so every call returns a fresh highlighter with the same
    // settings, whether or not either argument is null.
    return new TypeScriptHighlighter(TypeScriptJSXLanguageDialect.DIALECT_OPTION_HOLDER, false);
  }
}

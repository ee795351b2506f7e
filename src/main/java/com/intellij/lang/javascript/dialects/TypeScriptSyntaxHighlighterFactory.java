/*
 * Gives plain TypeScript files their syntax highlighter, made with the single-flag constructor
 * instead of the TSX option holder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSyntaxHighlighterFactory extends SyntaxHighlighterFactory {
  public TypeScriptSyntaxHighlighterFactory() {
  }

  @NotNull
  public SyntaxHighlighter getSyntaxHighlighter(@Nullable final Project project, @Nullable final VirtualFile virtualFile) {
    // Project and file are not consulted, so each call returns a new highlighter configured the
    // same way for any file.
    return new TypeScriptHighlighter(false);
  }
}

/*
 * Chooses the syntax highlighter for a file by settling on a language in up to three steps. It
 * first asks DialectDetector for the file's dialect within its project. If that gives nothing, it
 * uses the language of the file's PSI, but only when it is JavaScript or a JavaScript dialect.
 * Otherwise it falls back to the language of the file type, and hands the result to
 * SyntaxHighlighterFactory.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.fileTypes.SyntaxHighlighterProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSyntaxHighlighterProvider implements SyntaxHighlighterProvider {
  public SyntaxHighlighter create(@NotNull FileType fileType, @Nullable final Project project, @Nullable final VirtualFile virtualFile) {
    Language lang = null;

    if (virtualFile != null) {
      // Dialect detection needs both a file and a project; with no project, lang stays null here.
      lang = project != null ? DialectDetector.getLanguageDialect(virtualFile, project) : null;
    }

    if (lang == null && project != null && virtualFile != null) {
      // The PSI lookup reads the PSI model, so it runs inside a read action.
      PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
      lang = psiFile != null ? psiFile.getLanguage() : null;
      // only JavaScript and its dialects are used; anything else falls back to the file type's language
      if (!(lang instanceof JSLanguageDialect) &&
          !(lang instanceof JavascriptLanguage)) {
        lang = null;
      }
    }
    if (lang == null) {
      // Reached when no earlier step found a language, including when the project or file is null;
      // the cast requires fileType to be a LanguageFileType.
      final LanguageFileType languageFileType = (LanguageFileType)fileType;
      lang = languageFileType.getLanguage();
    }
    return SyntaxHighlighterFactory.getSyntaxHighlighter(lang, project, virtualFile);
  }
}

/*
 * Marks CSS files as generated sources when their PSI is judged minified by
 * CssMinifiedFileChecker, so the platform's generated-source handling applies to them. In
 * unit-test mode the filter answers false unless a test has turned it on through
 * enableMinifiedFilesFilterInTests, which flips an instance flag and registers a disposable that
 * turns it back off.
 */
package com.intellij.psi.css;

import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.GeneratedSourcesFilter;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import org.jetbrains.annotations.NotNull;

public class CssMinifiedFilesFilter extends GeneratedSourcesFilter {

  /**
   * Only read in unit-test mode; it is set and reset only through
   * enableMinifiedFilesFilterInTests.
   */
  private boolean enableMinifiedFilesFilterInTests = false;

  @Override
  public boolean isGeneratedSource(@NotNull VirtualFile file, @NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode() && !enableMinifiedFilesFilterInTests) {
      return false;
    }
    // Directories and invalid files are never treated as generated, so no PSI lookup happens for
    // them.
    if(!file.isDirectory() && file.isValid()) {
      FileType fileType = file.getFileType();
      if (fileType instanceof LanguageFileType &&
          ((LanguageFileType)fileType).getLanguage().isKindOf(CSSLanguage.INSTANCE)) {
        // PSI lookup needs read access, so it is wrapped in a read action; a null result counts as
        // not generated.
        PsiFile psi = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(file));
        return psi != null && CssMinifiedFileChecker.isMinifiedFile(psi);
      }
    }
    return false;
  }

  public static void enableMinifiedFilesFilterInTests(@NotNull Disposable disposable) {
    // Changes only the registered extension instance; if none is registered, the call has no
    // effect.
    CssMinifiedFilesFilter instance = GeneratedSourcesFilter.EP_NAME.findExtension(CssMinifiedFilesFilter.class);
    if (instance != null) {
      instance.enableMinifiedFilesFilterInTests = true;
      Disposer.register(disposable, new Disposable() {
        @Override
        public void dispose() {
          instance.enableMinifiedFilesFilterInTests = false;
        }
      });
    }
  }
}

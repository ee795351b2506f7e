/*
 * Supplies resolve scopes for JavaScript-family code. A static set of file types decides which
 * files count as applicable. Files of those types get a project-and-libraries scope built from the
 * library manager's required files. JavaScript elements that sit outside such files get the
 * project scope with predefined libraries, widened by every ResolveScopeEnlarger extension.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6FileType;
import com.intellij.lang.ecmascript6.JSXHarmonyFileType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.FlowJSFileType;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.IndexedFileTypeProvider;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveScopeEnlarger;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import gnu.trove.THashSet;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptResolveScopeProvider extends JSResolveScopeProvider implements JSElementResolveScopeProvider {
  /**
   * Filled once in the static initializer, so extension providers are read only when the class
   * initializes.
   */
  private static final Set<FileType> myExpandedScopeFileTypes;

  static {
    // The capacity of 4 is only a sizing hint; five built-in types plus any extension types are
    // added.
    myExpandedScopeFileTypes = new THashSet<>(4);

    myExpandedScopeFileTypes.add(JavaScriptSupportLoader.JAVASCRIPT);
    myExpandedScopeFileTypes.add(ES6FileType.INSTANCE);
    myExpandedScopeFileTypes.add(FlowJSFileType.INSTANCE);
    myExpandedScopeFileTypes.add(HtmlFileType.INSTANCE);
    myExpandedScopeFileTypes.add(JSXHarmonyFileType.INSTANCE);

    // Each IndexedFileTypeProvider extension adds the file types it indexes, making them
    // applicable too.
    for (IndexedFileTypeProvider fileTypeProvider : IndexedFileTypeProvider.EP_NAME.getExtensionList()) {
      Collections.addAll(myExpandedScopeFileTypes, fileTypeProvider.getFileTypesToIndex());
    }
  }

  public GlobalSearchScope getResolveScope(@NotNull VirtualFile file, Project project) {
    // Null means this provider offers no scope for a file outside the applicable types.
    if (!isApplicable(file)) return null;
    return getProjectAndLibrariesScope(file, project);
  }

  @NotNull
  public GlobalSearchScope getProjectAndLibrariesScope(@NotNull VirtualFile file, Project project) {
    // The library manager's required library files are passed as the included files of the
    // combined scope.
    final Set<VirtualFile> includedFiles = JSLibraryManager.getInstance(project).getRequiredLibraryFilesForResolve();
    return getProjectAndLibrariesScope(file, project, includedFiles, Collections.<VirtualFile>emptySet());
  }


  @Override
  @Nullable
  public GlobalSearchScope getElementResolveScope(@NotNull PsiElement element) {
    final Language language = DialectDetector.languageOfElement(element);
    // Only plain JavaScript, or a dialect whose option holder reports JavaScript, gets a scope
    // here; any other language yields null.
    if (language != JavascriptLanguage.INSTANCE && (!(language instanceof JSLanguageDialect) || !((JSLanguageDialect)language).getOptionHolder().isJavaScript())) {
      return null;
    }
    final VirtualFile file = getFileForScopeEvaluation(element);
    // Elements in applicable files get null here, so only JavaScript elements in other files, or
    // with no file, reach the scope built below.
    if (file != null && isApplicable(file)) {
      return null;
    }
    final Project project = element.getProject();
    GlobalSearchScope result = getProjectScopeIncludingPredefines(project);
    if (file != null) {
      // Enlargers are consulted only when a file is known; each non-null extra scope is unioned
      // into the result.
      for (ResolveScopeEnlarger enlarger : ResolveScopeEnlarger.EP_NAME.getExtensions()) {
        final SearchScope extra = enlarger.getAdditionalResolveScope(file, project);
        if (extra != null) result = result.union(extra);
      }
    }
    return result;
  }

  protected static boolean isApplicable(@NotNull final VirtualFile file) {
    return myExpandedScopeFileTypes.contains(file.getFileType());
  }

  @Override
  protected boolean isApplicablePredefinedLibraryFile(@NotNull VirtualFile predefinedLibraryFile) {
    // Predefined library files also count when they are TypeScript files, not only when they are
    // of an applicable type.
    return isApplicable(predefinedLibraryFile) || TypeScriptUtil.TYPESCRIPT_FILE_TYPES.contains(predefinedLibraryFile.getFileType());
  }
}

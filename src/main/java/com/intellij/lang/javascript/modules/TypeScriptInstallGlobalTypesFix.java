/*
 * Makes TypeScript type definitions for a module available to the project. If a global library
 * named "@types/" plus the module name exists but is not yet linked to the project, it is linked
 * inside a write action. Otherwise the types are downloaded as a new library. In both cases
 * highlighting is restarted afterwards.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.download.TypeScriptAllStubsFile;
import com.intellij.lang.javascript.library.download.TypeScriptDefinitionFilesRootsProvider;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ui.download.DownloadableFileSetDescriptionWithUrl;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptInstallGlobalTypesFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  private final String myModuleName;

  public TypeScriptInstallGlobalTypesFix(@Nullable PsiElement element,
                                         @NotNull String moduleName) {
    super(element);
    myModuleName = moduleName;
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("npm.modules.install.global.types.fix.name");
  }

  @NotNull
  @Override
  public String getText() {
    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement element,
                     @NotNull PsiElement endElement) {

    // The element may have become invalid between offering the fix and running it; nothing is done
    // then.
    if (!element.isValid()) return;

    JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    final LibraryTable libraryTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);
    final ScriptingLibraryMappings libraryMappings = libraryManager.getLibraryMappings();

    final String foundLibName = "@types/" + myModuleName;
    Library globalTypeScriptDefs = libraryTable.getLibraryByName(foundLibName);
    // The quick path is taken only when the library already exists at the global level and is not
    // yet associated with this project; the association is committed and the file is
    // re-highlighted.
    if (globalTypeScriptDefs != null && !libraryMappings.isAssociatedWithProject(foundLibName)) {
      WriteAction.run(() -> {
        libraryMappings.associateWithProject(foundLibName);
        libraryManager.commitChanges();
        DaemonCodeAnalyzer.getInstance(project).restart(file);
      });
      return;
    }

    // Without a known downloadable description, nothing can be installed; the error hint is shown
    // only when an editor is available, otherwise the fix returns silently.
    DownloadableFileSetDescriptionWithUrl description = TypeScriptAllStubsFile.INSTANCE.getDownloadableFileSetDescription(myModuleName);
    if (description == null) {
      if (editor != null) {
        CommonRefactoringUtil.showErrorHint(project, editor, "Cannot find module @types/" + myModuleName, getName(), null);
      }
      return;
    }
    // The callback runs after the download, when the project may already be closed, so it checks
    // for that before restarting analysis.
    TypeScriptDefinitionFilesRootsProvider.LibraryCreator.downloadTypesLibrary(project, description, null, () -> {
      if (project.isDisposed()) return;
      if (!file.isValid()) {
        //the file is no longer valid, so restart analysis for the whole project
        DaemonCodeAnalyzer.getInstance(project).restart();
      }
      else {
        DaemonCodeAnalyzer.getInstance(project).restart(file);
      }
    });
  }

  /**
   * No write action around invoke, since the download path runs asynchronously; the association
   * path opens its own WriteAction.
   */
  @Override
  public boolean startInWriteAction() {
    return false;
  }
}

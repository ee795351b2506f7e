/*
 * Provides an action that writes an index file re-exporting the ES6 or TypeScript modules found
 * directly in chosen directories. update and actionPerformed both call getDirectories to pick
 * targets from the editor's file or from the selection. processDirectory sorts each directory's JS
 * files by dialect and picks the index name, then generateIndex creates that file, fills it with
 * one export-all statement per module whose path getModuleName can resolve, and opens it. Nothing
 * is overwritten: a directory that already has the chosen index file is left unchanged.
 */
package com.intellij.lang.ecmascript6.actions;

import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6GenerateIndexAction extends AnAction {
  public ES6GenerateIndexAction() {
    super(JSBundle.message("es6.generate.index.action"), JSBundle.message("es6.generate.index.action.description"), null);
  }

  /**
   * Returns null both when the context has no editor and when it has no PSI file, which lets
   * getDirectories fall back to the selection.
   */
  @Nullable
  private static VirtualFile getCurrentFileFromEditor(@NotNull final DataContext dataContext) {
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor == null) {
      return null;
    }
    final PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);

    return file != null ? file.getVirtualFile() : null;
  }

  @NotNull
  protected VirtualFile[] getDirectories(@Nullable DataContext dataContext) {
    if (dataContext == null) return VirtualFile.EMPTY_ARRAY;
    // the directory of the file open in the editor takes precedence over the selection
    final VirtualFile fileFromEditor = getCurrentFileFromEditor(dataContext);
    // Only the parent directory of the editor's file is used, even if several directories are also
    // selected.
    if (fileFromEditor != null) {
      return new VirtualFile[]{fileFromEditor.getParent()};
    }

    final VirtualFile[] directories = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    if (directories == null) return VirtualFile.EMPTY_ARRAY;
    // All-or-nothing: a single plain file among the selected entries yields an empty array, which
    // hides and disables the action in update.
    for (VirtualFile directory : directories) {
      if (!directory.isDirectory()) return VirtualFile.EMPTY_ARRAY;
    }
    return directories;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }
    VirtualFile[] directories = getDirectories(e.getDataContext());
    e.getPresentation().setEnabledAndVisible(directories.length > 0);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Must be called with read access; writes happen only inside the WriteAction and the write
    // command in generateIndex.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Targets are recomputed from this event's context rather than carried over from update.
    VirtualFile[] directories = getDirectories(e.getDataContext());
    if (directories.length == 0) {
      return;
    }

    Project project = e.getProject();
    if (project == null) return;

    PsiManager psiManager = PsiManager.getInstance(project);

    for (VirtualFile directory : directories) {
      processDirectory(directory, psiManager);
    }
  }

  protected void processDirectory(@NotNull VirtualFile directory, PsiManager psiManager) {
    boolean allTsDefinitions = true;
    Collection<JSFile> jsFiles = new ArrayList<JSFile>();
    Collection<JSFile> tsFiles = new ArrayList<JSFile>();

    // Only direct children are scanned, not subdirectories; files whose dialect cannot be
    // detected, or that are neither TypeScript nor ES6, are skipped.
    for (VirtualFile file : directory.getChildren()) {
      PsiFile currentPsiFile = psiManager.findFile(file);
      if (currentPsiFile instanceof JSFile) {
        JSFile jsFile = (JSFile)currentPsiFile;
        if (jsFile.isCommonJSModule()) {
          DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(currentPsiFile);

          if (dialectOptionHolder != null) {
            if (dialectOptionHolder.isTypeScript) {
              tsFiles.add(jsFile);
              // allTsDefinitions stays true only if every TypeScript file is a definition file:
              // a.d.ts and b.d.ts give index.d.ts, while adding c.ts gives index.ts.
              if (!TypeScriptUtil.isDefinitionFile(file)) {
                allTsDefinitions = false;
              }
            }
            else if (dialectOptionHolder.isECMA6) {
              jsFiles.add(jsFile);
            }
          }
        }
      }
    }

    final PsiDirectory psiDirectory = psiManager.findDirectory(directory);
    if (psiDirectory == null) return;

    // Any TypeScript file makes this a TypeScript index and the ES6 files are then left out; with
    // no matching files at all, an empty index.js is still created and opened.
    if (!tsFiles.isEmpty()) {
      generateIndex(psiDirectory, "index" + (allTsDefinitions ? ".d.ts" : ".ts"), tsFiles);
    } else {
      generateIndex(psiDirectory, "index.js", jsFiles);
    }
  }

  protected void generateIndex(@NotNull final PsiDirectory directory, @NotNull final String name, @NotNull final Collection<JSFile> files) {
    // The scan in processDirectory ran before this file existed, so the new index never exports
    // itself.
    PsiFile indexFile = directory.findFile(name);
    if (indexFile != null) return;
    final PsiFile indexFileCreated = WriteAction.compute(
      () -> directory.createFile(name));

    // If the created file is not a JSFile or cannot be made writable, the method returns with the
    // empty file left in place and not opened.
    if (!(indexFileCreated instanceof JSFile)) return;
    if (!CommonRefactoringUtil.checkReadOnlyStatus(indexFileCreated)) return;

    StringBuilder sb = new StringBuilder();
    Project project = directory.getProject();

    for (JSFile file : files) {
      String moduleName = getModuleName(indexFileCreated, file);
      if (moduleName == null) continue;
      // Each entry is "export * from " plus the resolved module path and the semicolon the code
      // style asks for, one statement per line.
      sb.append("export * from ").append(moduleName).append(JSCodeStyleSettings.getSemicolon(indexFileCreated)).append("\n");
    }

    if (sb.length() > 0) {
      JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(indexFileCreated);
      // The text is parsed as a separate file in the new index's dialect and reformatted before
      // insertion, so the index receives statements that are already formatted.
      PsiFile importStatementsFile = JSChangeUtil.createJSFileFromText(project, sb.toString(), dialect);
      CodeStyleManager.getInstance(project).reformat(importStatementsFile);

      // Wrapped in a named write command so the insertion is one undoable step under the action's
      // name.
      WriteCommandAction.writeCommandAction(project, indexFileCreated)
        .withName(JSBundle.message("es6.generate.index.action"))
        .run(() -> indexFileCreated.addRange(importStatementsFile.getFirstChild(), importStatementsFile.getLastChild()));
    }

    FileEditorManager.getInstance(project).openFile(indexFileCreated.getVirtualFile(), true);
  }

  @Nullable
  private static String getModuleName(@NotNull final PsiFile placePsiFile, @NotNull final JSFile jsFile) {
    final VirtualFile dstFile = jsFile.getVirtualFile();
    final JSModuleNameInfo exactExternalFileModuleName = ES6CreateImportUtil.getExactExternalFileModuleName(
      placePsiFile, dstFile);
    // A file whose module name cannot be resolved from the index's location yields null, and
    // generateIndex skips it.
    return exactExternalFileModuleName == null ? null : exactExternalFileModuleName.getPath();
  }
}

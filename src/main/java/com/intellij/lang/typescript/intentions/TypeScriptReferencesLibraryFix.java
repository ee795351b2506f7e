/*
 * Quick fix registered on a reference comment, offered when a JS or TypeScript file references
 * files outside the project. isAvailable asks the reference path validator whether such references
 * exist. applyFix fetches the actual files, finds the owning module of the file, and merges the
 * files into the shared project library named by LIBRARY_NAME through TypeScriptLibraryUtil in
 * non-strict mode. As a result, files added by earlier runs that still lie outside the project are
 * kept.
 */
package com.intellij.lang.typescript.intentions;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferencesLibraryFix extends FixAndIntentionAction implements HighPriorityAction {

  /**
   * Every run of the fix targets this one library name, so all runs add to the same library.
   */
  public static final String LIBRARY_NAME = "ts-external-references";

  public TypeScriptReferencesLibraryFix(final PsiElement comment) {
    registerElementRefForFix(comment, null);
  }

  @Override
  protected void applyFix(final Project project, final PsiElement psiElement, final PsiFile file, final Editor editor) {
    // A non-JS file makes the fix do nothing, matching the availability check.
    if (!(file instanceof JSFile)) return;
    final JSFile jsFile = (JSFile)file;
    final Collection<VirtualFile> files = getFilesForLibrary(jsFile);
    // The file list is fetched again here, and an empty list ends the fix without touching any
    // library.
    if(files.isEmpty()) return;

    // ContainerUtil.createMaybeSingletonList gives an empty list when the file has no virtual
    // file. The module set is then empty, and configureModules may associate the library with all
    // project modules.
    final Collection<Module> modules = TypeScriptLibraryUtil.getModules(project, ContainerUtil.createMaybeSingletonList(jsFile.getVirtualFile()));

    // Passing false merges the files with the library's existing external sources instead of
    // replacing them.
    TypeScriptLibraryUtil.updateLibrary(project, modules, LIBRARY_NAME, files, false);
  }

  @NotNull
  private static Collection<VirtualFile> getFilesForLibrary(final JSFile jsFile) {
    final Collection<VirtualFile> outOfProjectReferences =
      JSFixFactory.getInstance().typeScriptReferencePathValidator().getOutOfProjectReferences(jsFile);
    return outOfProjectReferences;
  }

  @Override
  protected boolean isAvailable(final Project project, final PsiElement element, final Editor editor, final PsiFile file) {
    if (!(file instanceof JSFile)) return false;
    final JSFile jsFile = (JSFile)file;
    return JSFixFactory.getInstance().typeScriptReferencePathValidator().hasOutOfProjectReferences(jsFile);
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
      return "Create library with files outside the project";
  }

  @Nullable
  @Override
  public PsiElement getElementToMakeWritable(@NotNull PsiFile file) {
    return null;
  }

  @Override
  public boolean startInWriteAction() {
    // applyFix therefore runs inside a write action, and it relies on updateLibrary's
    // dispatch-thread assertion holding there.
    return true;
  }
}

/*
 * Offers a high-priority action that runs the dependency install for one package.json, usable both
 * as an editor intention and as an inspection quick fix. Both entry points route to doInvoke,
 * which uses the project passed at call time, while the stored project only supplies the displayed
 * name.
 */
package com.intellij.javascript.nodejs;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.lang.javascript.modules.InstallNodeLocalDependenciesAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class NpmInstallQuickFix extends BaseIntentionAction implements LocalQuickFix, HighPriorityAction {
  private final VirtualFile myPackageJson;
  private final Project myProject;

  public NpmInstallQuickFix(@NotNull Project project, @NotNull VirtualFile packageJson) {
    myProject = project;
    myPackageJson = packageJson;
  }

  @Override
  @Nls
  @NotNull
  public String getName() {
    // The label text comes from the project's package manager, so it can differ from the fixed
    // family name.
    return "Run '" + NpmManager.getInstance(myProject).getNpmInstallPresentableText() + "'";
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return "Run 'npm install'";
  }

  @NotNull
  @Override
  public String getText() {
    return getName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // Always offered, since neither the editor nor the file is checked.
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    doInvoke(project);
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    doInvoke(project);
  }

  private void doInvoke(@NotNull Project project) {
    // Installs for the package.json given at construction, not for the file the fix was invoked
    // from.
    InstallNodeLocalDependenciesAction.runAndShowConsole(project, myPackageJson);
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.refactoring.BaseRefactoringProcessor;
import org.jetbrains.annotations.NotNull;

/**
 * The dialog of a refactoring: OK performs {@link #doAction()}, which usually runs a refactoring
 * processor.
 */
public abstract class RefactoringDialog extends DialogWrapper {
  @NotNull protected final Project myProject;

  protected RefactoringDialog(@NotNull Project project, boolean canBeParent) {
    super(project, canBeParent);
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  protected abstract void doAction();

  protected boolean hasPreviewButton() {
    return true;
  }

  protected boolean hasHelpAction() {
    return true;
  }

  public boolean isPreviewUsages() {
    return false;
  }

  @Override
  protected void doOKAction() {
    doAction();
  }

  protected void closeOKAction() {
    close(OK_EXIT_CODE);
  }

  /**
   * Runs the processor; the dialog closes once the processor has its usages ready.
   */
  protected void invokeRefactoring(@NotNull BaseRefactoringProcessor processor) {
    processor.setPrepareSuccessfulSwingThreadCallback(this::closeOKAction);
    processor.setPreviewUsages(isPreviewUsages());
    processor.run();
  }
}

// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the problems a refactoring found and asks whether to go on.
 */
public class ConflictsDialog extends DialogWrapper {
  protected String[] myConflictDescriptions;
  protected MultiMap<PsiElement, String> myElementConflictDescription;
  @Nullable private final Runnable myDoRefactoringRunnable;
  private boolean myShowConflicts;

  public ConflictsDialog(@NotNull Project project, @NotNull MultiMap<PsiElement, String> conflictDescriptions) {
    this(project, conflictDescriptions, null, true, true);
  }

  public ConflictsDialog(@NotNull Project project,
                         @NotNull MultiMap<PsiElement, String> conflictDescriptions,
                         @Nullable Runnable doRefactoringRunnable,
                         boolean alwaysShowOkButton,
                         boolean canShowConflictsInView) {
    super(project, true);
    myElementConflictDescription = conflictDescriptions;
    myConflictDescriptions = conflictDescriptions.values().toArray(new String[0]);
    myDoRefactoringRunnable = doRefactoringRunnable;
    setTitle("Problems Detected");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JScrollPane(new JList<>(myConflictDescriptions));
  }

  /**
   * Whether the user asked to see the conflicts in a view rather than go on.
   */
  public boolean isShowConflicts() {
    // Always false in this stub; IntelliJ sets it when the user chooses to show conflicts.
    return myShowConflicts;
  }
}

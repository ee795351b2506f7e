// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.listeners.RefactoringTransaction;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usages.UsageView;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A refactoring run in steps: find the usages, let the refactoring check them, then change the code
 * in a command. There is no usage view here: usages are never previewed.
 */
public abstract class BaseRefactoringProcessor {
  @NotNull protected final Project myProject;
  @Nullable protected Runnable myPrepareSuccessfulSwingThreadCallback;
  @NotNull protected SearchScope myRefactoringScope;
  private boolean myIsPreviewUsages;
  private RefactoringTransaction myTransaction;

  protected BaseRefactoringProcessor(@NotNull Project project) {
    this(project, null);
  }

  protected BaseRefactoringProcessor(@NotNull Project project, @Nullable Runnable prepareSuccessfulCallback) {
    myProject = project;
    myPrepareSuccessfulSwingThreadCallback = prepareSuccessfulCallback;
    myRefactoringScope = GlobalSearchScope.projectScope(project);
  }

  @NotNull
  protected abstract UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages);

  protected abstract UsageInfo @NotNull [] findUsages();

  protected abstract void performRefactoring(UsageInfo @NotNull [] usages);

  @NotNull
  protected abstract String getCommandName();

  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    return true;
  }

  protected boolean isPreviewUsages(UsageInfo @NotNull [] usages) {
    return myIsPreviewUsages;
  }

  public void setPrepareSuccessfulSwingThreadCallback(@Nullable Runnable prepareSuccessfulSwingThreadCallback) {
    myPrepareSuccessfulSwingThreadCallback = prepareSuccessfulSwingThreadCallback;
  }

  public void setPreviewUsages(boolean isPreviewUsages) {
    myIsPreviewUsages = isPreviewUsages;
  }

  protected void customizeUsagesView(@NotNull UsageViewDescriptor viewDescriptor, @NotNull UsageView usageView) {
  }

  @NotNull
  protected RefactoringTransaction getTransaction() {
    if (myTransaction == null) myTransaction = new RefactoringTransaction();
    return myTransaction;
  }

  public void run() {
    // Usages are found directly on the calling thread here, while the IDE finds them under a modal
    // progress indicator in a read action.
    Ref<UsageInfo[]> refUsages = Ref.create(findUsages());
    if (!preprocessUsages(refUsages)) return;
    if (myPrepareSuccessfulSwingThreadCallback != null) myPrepareSuccessfulSwingThreadCallback.run();
    execute(refUsages.get());
  }

  /**
   * Performs the refactoring on the usages in a write command named after the refactoring.
   */
  protected void execute(UsageInfo @NotNull [] usages) {
    // The command here holds only the write action, while the IDE also fires refactoring events
    // and commits documents around the change.
    CommandProcessor.getInstance().executeCommand(
      myProject, () -> ApplicationManager.getApplication().runWriteAction(() -> performRefactoring(usages)), getCommandName(), null);
  }

  @NotNull
  protected ConflictsDialog createConflictsDialog(@NotNull MultiMap<PsiElement, String> conflicts, UsageInfo @Nullable [] usages) {
    return new ConflictsDialog(myProject, conflicts, usages == null ? null : () -> execute(usages), false, true);
  }

  protected boolean showConflicts(@NotNull MultiMap<PsiElement, String> conflicts, UsageInfo @Nullable [] usages) {
    if (conflicts.isEmpty()) return true;
    // Conflicts are always thrown in tests here, while the IDE's version can be told to ignore
    // them in tests and go on.
    if (ApplicationManager.getApplication().isUnitTestMode()) throw new ConflictsInTestsException(conflicts.values());
    return createConflictsDialog(conflicts, usages).showAndGet();
  }

  /**
   * True when there are no conflicts; in tests the conflicts are thrown, otherwise the user is asked.
   */
  public static boolean processConflicts(@NotNull Project project, @NotNull MultiMap<PsiElement, String> conflicts) {
    if (conflicts.isEmpty()) return true;
    if (ApplicationManager.getApplication().isUnitTestMode()) throw new ConflictsInTestsException(conflicts.values());
    return new ConflictsDialog(project, conflicts).showAndGet();
  }

  public static class ConflictsInTestsException extends RuntimeException {
    private final List<String> myMessages;

    public ConflictsInTestsException(@NotNull Collection<? extends String> messages) {
      super(String.join("\n", messages));
      myMessages = new ArrayList<>(messages);
    }

    @NotNull
    public Collection<String> getMessages() {
      return myMessages;
    }
  }
}

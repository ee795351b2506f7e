// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the problems an inspection registers while it visits a file.
 */
public class ProblemsHolder {
  private final InspectionManager myManager;
  private final PsiFile myFile;
  private final boolean myOnTheFly;
  private final List<ProblemDescriptor> myProblems = new ArrayList<>();

  public ProblemsHolder(@NotNull InspectionManager manager, @NotNull PsiFile file, boolean onTheFly) {
    myManager = manager;
    myFile = file;
    myOnTheFly = onTheFly;
  }

  public void registerProblem(@NotNull PsiElement psiElement, @NotNull String descriptionTemplate, LocalQuickFix @Nullable ... fixes) {
    registerProblem(psiElement, descriptionTemplate, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, fixes);
  }

  public void registerProblem(@NotNull PsiElement psiElement,
                              @NotNull String descriptionTemplate,
                              @NotNull ProblemHighlightType highlightType,
                              LocalQuickFix @Nullable ... fixes) {
    // Builds the descriptor directly, whereas the real holder asks its InspectionManager to create
    // it.
    registerProblem(new ProblemDescriptorBase(psiElement, psiElement, descriptionTemplate, fixes, highlightType, false, null, myOnTheFly));
  }

  public void registerProblem(@NotNull PsiElement psiElement,
                              @NotNull String descriptionTemplate,
                              @NotNull ProblemHighlightType highlightType,
                              @Nullable TextRange rangeInElement,
                              LocalQuickFix @Nullable ... fixes) {
    registerProblem(new ProblemDescriptorBase(psiElement, psiElement, descriptionTemplate, fixes, highlightType, false, rangeInElement,
                                              myOnTheFly));
  }

  public void registerProblem(@NotNull PsiElement psiElement,
                              @Nullable TextRange rangeInElement,
                              @NotNull String message,
                              LocalQuickFix @Nullable ... fixes) {
    registerProblem(psiElement, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, rangeInElement, fixes);
  }

  public void registerProblem(@NotNull ProblemDescriptor problemDescriptor) {
    myProblems.add(problemDescriptor);
  }

  public void registerProblem(@NotNull PsiReference reference, @NotNull String descriptionTemplate, @NotNull ProblemHighlightType highlightType) {
    registerProblemForReference(reference, highlightType, descriptionTemplate);
  }

  public void registerProblemForReference(@NotNull PsiReference reference,
                                          @NotNull ProblemHighlightType highlightType,
                                          @NotNull String descriptionTemplate,
                                          LocalQuickFix @Nullable ... fixes) {
    LocalQuickFix[] allFixes = fixes;
    if (reference instanceof LocalQuickFixProvider) {
      LocalQuickFix[] providedFixes = ((LocalQuickFixProvider)reference).getQuickFixes();
      if (providedFixes != null && providedFixes.length > 0) {
        List<LocalQuickFix> list = new ArrayList<>();
        if (fixes != null) {
          Collections.addAll(list, fixes);
        }
        Collections.addAll(list, providedFixes);
        allFixes = list.toArray(LocalQuickFix.EMPTY_ARRAY);
      }
    }
    registerProblem(reference.getElement(), descriptionTemplate, highlightType, reference.getRangeInElement(), allFixes);
  }

  /**
   * "Cannot resolve symbol 'name'", or the message pattern of the reference filled with the referenced text.
   */
  @NotNull
  public static String unresolvedReferenceMessage(@NotNull PsiReference reference) {
    String text = reference.getCanonicalText();
    PsiElement element = reference.getElement();
    TextRange range = reference.getRangeInElement();
    String elementText = element.getText();
    if (elementText != null && range != null && range.getEndOffset() <= elementText.length()) {
      text = range.substring(elementText);
    }
    if (reference instanceof EmptyResolveMessageProvider) {
      String pattern = ((EmptyResolveMessageProvider)reference).getUnresolvedMessagePattern();
      try {
        return MessageFormat.format(pattern, text);
      }
      catch (IllegalArgumentException e) {
        return pattern;
      }
    }
    // Fixed English text here, while the real holder takes this default message from a localized
    // message bundle.
    return "Cannot resolve symbol '" + text + "'";
  }

  @NotNull
  public List<ProblemDescriptor> getResults() {
    return myProblems;
  }

  public int getResultCount() {
    return myProblems.size();
  }

  @NotNull
  public InspectionManager getManager() {
    return myManager;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }

  @NotNull
  public Project getProject() {
    return myManager.getProject();
  }

  public boolean isOnTheFly() {
    return myOnTheFly;
  }
}

/*
 * Turns validation problems found on PSI elements into editor annotations on one AnnotationHolder,
 * applying the project's inspection profile. The convenience overloads all funnel into the full
 * registerProblem. That method checks whether the session file should get inspection problems,
 * then resolves the inspection tool and whether it is enabled or suppressed. It then fills #ref
 * into the message, picks a severity, attaches suppress actions, and hands fixes and intentions to
 * registerIntentionAndFixes. The holder given to the constructor is the only state, so an instance
 * serves a single annotation session.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.EmptyIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptorUtil;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.codeInspection.SuppressIntentionActionFromFix;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.highlighting.IntentionAndInspectionFilter;
import com.intellij.lang.javascript.inspections.JSAnnotatorInspection;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.ProjectScope;
import com.intellij.testFramework.LightVirtualFile;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses can override getAnnotatorInspectionId to change which inspection problems with no
 * explicit inspection id are attributed to.
 */
public class JSAnnotatorProblemReporter {

  /**
   * Every annotation is created on this holder, and its current annotation session supplies the
   * file that shouldReportInspectionProblems checks.
   */
  private final AnnotationHolder myHolder;

  public JSAnnotatorProblemReporter(final AnnotationHolder holder) {
    myHolder = holder;
  }

  @Nullable
  public Annotation registerGenericError(final ASTNode nameIdentifier, final String message, IntentionAction... intentionActions) {
    // Passes the node's PSI element with no inspection id, so the problem is attributed to the
    // annotator inspection and goes through its profile checks.
    return registerProblem(nameIdentifier.getPsi(), message, ProblemHighlightType.GENERIC_ERROR, intentionActions);
  }

  @Nullable
  public Annotation registerGenericError(final PsiElement nameIdentifier, final String message, IntentionAction... intentionActions) {
    // With no inspection id, the problem is attributed to the annotator inspection, and any
    // profile lookups use that id.
    return registerProblem(nameIdentifier, message, ProblemHighlightType.GENERIC_ERROR, null, LocalQuickFix.EMPTY_ARRAY, intentionActions);
  }

  public Annotation registerProblem(final @Nullable PsiElement nameIdentifier, final String message) {
    // A null type skips the explicit severity branches, so the severity comes from the profile
    // level of the annotator inspection, or is a weak warning when that cannot be determined.
    return registerProblem(nameIdentifier, message, null, null, LocalQuickFix.EMPTY_ARRAY, IntentionAction.EMPTY_ARRAY);
  }

  @Nullable
  public Annotation registerProblem(final @Nullable PsiElement nameIdentifier, final String message, @Nullable ProblemHighlightType type,
                                          IntentionAction... intentionActions) {
    return registerProblem(nameIdentifier, message, type, null, LocalQuickFix.EMPTY_ARRAY, intentionActions);
  }

  @Nullable
  public Annotation registerProblem(PsiElement nameIdentifier, final String message, @Nullable ProblemHighlightType type,
                                          @Nullable String inspectionId, LocalQuickFix... fixes) {
    return registerProblem(nameIdentifier, message, type, inspectionId, fixes, IntentionAction.EMPTY_ARRAY);
  }

  @Nullable
  protected Annotation registerProblem(final @Nullable PsiElement nameIdentifier, final String message,
                                             @Nullable ProblemHighlightType type, @Nullable String inspectionId,
                                             @Nullable LocalQuickFix[] fixes, final @NotNull IntentionAction[] intentionActions) {
    // A null range makes the full overload take the element's own text range.
    return registerProblem(nameIdentifier, null, message, type, inspectionId, fixes, intentionActions);
  }

  @Nullable
  public Annotation registerProblem(final @Nullable PsiElement nameIdentifier,
                                    final @Nullable TextRange range,
                                    final String message, @Nullable ProblemHighlightType type,
                                    @Nullable String inspectionId, @Nullable LocalQuickFix[] fixes,
                                    final @NotNull IntentionAction[] intentionActions) {

    // Problems with an explicit inspection id are dropped for files outside project content or
    // inside libraries, while annotator problems with a null id are still reported there.
    if (inspectionId != null && !shouldReportInspectionProblems()) return null;

    // Only annotator problems get the suppress-action problem group further down, so this flag
    // must be taken before the id is replaced.
    boolean isAnnotatorInspection = inspectionId == null;
    // A subclass may return null here, in which case the profile, enablement and suppression
    // checks below are all skipped.
    inspectionId = isAnnotatorInspection ? getAnnotatorInspectionId() : inspectionId;

    // An explicit range wins over the element's range, and with neither available no annotation is
    // made.
    TextRange _range = range;
    if (_range == null && nameIdentifier != null) {
      _range = nameIdentifier.getTextRange();
    }
    if (_range == null) return null;

    PsiFile file = nameIdentifier != null ? nameIdentifier.getContainingFile() : null;

    LocalInspectionToolWrapper localInspectionToolWrapper = null;
    HighlightDisplayKey displayKey = null;
    InspectionProfile inspectionProfile = null;
    Set<InspectionSuppressor> suppressors = null;

    if (nameIdentifier != null && inspectionId != null) {
      inspectionProfile = getInspectionProfile(nameIdentifier);
      localInspectionToolWrapper = getInspectionToolWrapper(nameIdentifier, inspectionId, inspectionProfile);
      displayKey = HighlightDisplayKey.find(inspectionId);

      // A tool missing from the profile or disabled for this file suppresses the problem entirely;
      // inspectionProfile is non-null here because getInspectionProfile is declared NotNull.
      if (localInspectionToolWrapper == null ||
          !inspectionProfile.isToolEnabled(displayKey, file)
      ) {
        return null;
      }

      if (!IntentionAndInspectionFilter.isInspectionSupportedForElement(inspectionId, nameIdentifier)) {
        return null;
      }

      // Suppression is only checked for valid elements, so for an invalid element suppressors
      // stays null and no problem group is attached later.
      if (nameIdentifier.isValid()) {
        suppressors = InspectionProfileEntry.getSuppressors(nameIdentifier);
        for (InspectionSuppressor suppressor : suppressors) {
          if (suppressor.isSuppressedFor(nameIdentifier, inspectionId)) {
            return null;
          }
        }

        LocalInspectionTool tool = (LocalInspectionTool)localInspectionToolWrapper.getTool();
        // Also honours suppression recorded for the tool itself, beyond the per-id suppressor
        // check above.
        if (SuppressionUtil.inspectionResultSuppressed(nameIdentifier, tool)) {
          return null;
        }
      }
    }

    // " #loc" is removed first and "#ref" is then replaced by the highlighted text, so "Unused
    // variable #ref #loc" over the text foo becomes "Unused variable foo".
    String description = StringUtil.replace(message, " #loc", "");
    String highlightedText = nameIdentifier != null ? ProblemDescriptorUtil.extractHighlightedText(_range, nameIdentifier) : "";

    description = StringUtil.replace(description, "#ref", highlightedText);

    Annotation annotation = null;
    // errors in physical files outside the project scope are downgraded to warnings
    if ((type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) && file != null) {
      FileViewProvider viewProvider = file.getViewProvider();

      // Non-physical views, such as in-memory files, keep their error severity.
      if (viewProvider.isPhysical() &&
          !ProjectScope.getProjectScope(file.getProject()).contains(viewProvider.getVirtualFile())) {
        type = ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
      }
    }

    // Explicit severities map straight to a holder method, and setHighlightType keeps the exact
    // type, such as GENERIC_ERROR versus ERROR.
    if (type == ProblemHighlightType.ERROR || type == ProblemHighlightType.GENERIC_ERROR) {
      annotation = myHolder.createErrorAnnotation(_range, description);
      annotation.setHighlightType(type);
    }
    else if (type == ProblemHighlightType.GENERIC_ERROR_OR_WARNING) {
      annotation = myHolder.createWarningAnnotation(_range, description);
      annotation.setHighlightType(type);
    }
    else if (type == ProblemHighlightType.WEAK_WARNING) {
      annotation = myHolder.createWeakWarningAnnotation(_range, description);
      annotation.setHighlightType(type);
    }
    else if (type == ProblemHighlightType.INFORMATION) {
      annotation = myHolder.createInfoAnnotation(_range, description);
      annotation.setHighlightType(type);
    }
    else if (nameIdentifier != null) {
      if (localInspectionToolWrapper != null) {
        // HighlightDisplayKey.find found no key for the id, so no annotation is produced.
        if (displayKey == null) return null;

        HighlightDisplayLevel defaultLevel = inspectionProfile.getErrorLevel(displayKey, nameIdentifier);

        if (defaultLevel == HighlightDisplayLevel.ERROR) {
          // LIKE_UNKNOWN_SYMBOL is kept as ERROR so it still looks like an unresolved reference,
          // and any other type becomes GENERIC_ERROR.
          ProblemHighlightType _type = type == ProblemHighlightType.LIKE_UNKNOWN_SYMBOL ?
                          ProblemHighlightType.ERROR :
                          ProblemHighlightType.GENERIC_ERROR;
          annotation = createErrorAnnotation(_range, description, _type, myHolder);
        }
        else if (defaultLevel == HighlightDisplayLevel.WARNING) {
          annotation = myHolder.createWarningAnnotation(_range, description);
        }

        // Profile levels other than ERROR and WARNING, for example weak warning or info, end up as
        // a weak warning.
        if (annotation == null) {
          annotation = myHolder.createWeakWarningAnnotation(_range, description);
        }
      }
      else {
        // Reached when no profile lookup happened because the inspection id was null.
        annotation = myHolder.createWeakWarningAnnotation(_range, description);
      }
    }
    else {
      annotation = myHolder.createWeakWarningAnnotation(_range, description);
    }

    // Collects the suppress actions of every suppressor, converted from their batch form, so
    // annotator problems can be suppressed from the editor.
    if (isAnnotatorInspection && suppressors != null) {
      // Lambdas need an effectively final copy, and inspectionId was reassigned above.
      String finalInspectionId = inspectionId;
      SuppressIntentionAction[] actions = suppressors.stream().flatMap(
        suppressor -> Arrays.stream(suppressor.getSuppressActions(nameIdentifier, finalInspectionId))
      ).map(
        SuppressIntentionActionFromFix::convertBatchToSuppressIntentionAction
      ).toArray(SuppressIntentionAction[]::new);

      annotation.setProblemGroup(new JSAnnotatorProblemGroup(actions, finalInspectionId));
    }

    // Fixes need both an element and its file, so range-only problems carry no fixes.
    if (nameIdentifier != null && file != null) {
      registerIntentionAndFixes(nameIdentifier, fixes, intentionActions, annotation, file, displayKey);
    }

    return annotation;
  }

  private boolean shouldReportInspectionProblems() {
    // An injected fragment is judged by its host file, and files with no virtual file or with an
    // in-memory LightVirtualFile always report.
    PsiFile psiFile = myHolder.getCurrentAnnotationSession().getFile();
    VirtualFile virtualFile = psiFile.getVirtualFile();

    if (virtualFile instanceof VirtualFileWindow) virtualFile = ((VirtualFileWindow) virtualFile).getDelegate();
    if (virtualFile == null || virtualFile instanceof LightVirtualFile) return true;

    ProjectFileIndex fileIndex = ProjectFileIndex.SERVICE.getInstance(psiFile.getProject());
    return fileIndex.isInContent(virtualFile) && !fileIndex.isInLibrary(virtualFile);
  }

  /**
   * Returns inspection profile for the project
   */
  @NotNull
  private static InspectionProfile getInspectionProfile(@NotNull PsiElement nameIdentifier) {
    // Uses the current profile of the element's project, so the result follows the user's active
    // profile selection.
    return InspectionProjectProfileManager.getInstance(nameIdentifier.getProject()).getCurrentProfile();
  }


  /**
   * Returns inspection tool wrapper for inspectionId in the given inspection profile
   */
  private static LocalInspectionToolWrapper getInspectionToolWrapper(@NotNull PsiElement nameIdentifier,
                                                               @NotNull String inspectionId,
                                                               InspectionProfile inspectionProfile
  ) {
    // The result can be null when the profile has no tool for the id, and registerProblem treats
    // that as "do not report".
    return (LocalInspectionToolWrapper)(Object)inspectionProfile.getInspectionTool(inspectionId, nameIdentifier);
  }

  /**
   * Only quick fixes that are also IntentionActions are registered, and all are registered under
   * displayKey so they are grouped with the inspection.
   */
  public static void registerIntentionAndFixes(@NotNull final PsiElement nameIdentifier,
                                               @Nullable final LocalQuickFix[] fixes,
                                               @NotNull final IntentionAction[] intentionActions,
                                               @NotNull final Annotation annotation,
                                               @NotNull final PsiFile file,
                                               @Nullable final HighlightDisplayKey displayKey) {
    boolean fixRegistered = false;

    if (fixes != null) {
      SmartPsiElementPointer nameIdentifierPointer = null;
      for (LocalQuickFix l : fixes) {
        if (l instanceof IntentionAction) {
          annotation.registerFix((IntentionAction)l, null, displayKey);
          fixRegistered = true;
          if (l instanceof FixAndIntentionAction) {
            // The pointer returned by one FixAndIntentionAction call is passed to the next, so one
            // pointer to the element is shared across the fixes.
            nameIdentifierPointer = ((FixAndIntentionAction)l).registerElementRefForFix(nameIdentifier, nameIdentifierPointer);
          }
        }
      }
    }

    // Every intention counts as a registered fix, which keeps the empty placeholder action below
    // from being added.
    for (IntentionAction action : intentionActions) {
      fixRegistered = true;
      annotation.registerFix(action, null, displayKey);
    }

    // with no fixes registered, add an empty action named after the inspection
    if (!file.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4) && (displayKey != null) && !fixRegistered) {
      // If the key has no display name, nothing is added and the annotation has no actions.
      String displayName = HighlightDisplayKey.getDisplayNameByKey(displayKey);
      if (displayName != null) {
        annotation.registerFix(new EmptyIntentionAction(displayName), null, displayKey);
      }
    }
  }

  /**
   * Clips a multi-line range to the end of its first line: if offset 10 is on a line ending at 25
   * and offset 50 is two lines later, 10..50 becomes 10..25. With no document, the range is
   * returned unchanged.
   */
  public static TextRange shortenTextRange(final PsiElement place, final TextRange range) {
    final Document document = PsiDocumentManager.getInstance(place.getProject()).getDocument(place.getContainingFile());
    TextRange _range = range;
    if (document != null) {
      if (document.getLineNumber(_range.getStartOffset()) < document.getLineNumber(_range.getEndOffset())) {
        _range = new TextRange(_range.getStartOffset(), document.getLineEndOffset(document.getLineNumber(_range.getStartOffset())));
      }
    }

    return _range;
  }

  @Deprecated
  public static Annotation createErrorAnnotation(final PsiElement nameIdentifier, final String message,
                                                       final ProblemHighlightType type, @NotNull AnnotationHolder holder) {
    // Highlights the element's whole text range.
    return createErrorAnnotation(nameIdentifier.getTextRange(), message, type, holder);
  }

  private static Annotation createErrorAnnotation(final TextRange range, final String message, final ProblemHighlightType type, @NotNull AnnotationHolder holder) {
    // Shared by the profile ERROR path so the chosen highlight type replaces the holder's default
    // for error annotations.
    Annotation annotation = holder.createErrorAnnotation(range, message);
    annotation.setHighlightType(type);
    return annotation;
  }

  @Nullable
  protected String getAnnotatorInspectionId() {
    return JSAnnotatorInspection.SHORT_NAME;
  }
}
